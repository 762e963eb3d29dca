/*
 * Realm-stored entry keyed by a unique integer Id, carrying a name and a code string.
 */
package com.fenravo.mytransporttracker.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TransportList extends RealmObject {

    @PrimaryKey
    private int Id;

    private String Name;
    private String code;

    public TransportList() {
    }

    /**
     * The arguments come in the order id, code, name, which is not the field order, so callers
     * must pass code before name.
     */
    public TransportList(int id, String code, String name) {
        Id = id;
        Name = name;
        this.code = code;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
