/*
 * Realm-persisted favourite entry keyed by an integer id, carrying a name and a code that are read
 * and changed through getters and setters.
 */
package com.fenravo.mytransporttracker.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Favourite extends RealmObject {

    @PrimaryKey
    private int id;

    /**
     * No constructor parameter or accessor in this class writes type, so it stays null on objects
     * built through this class.
     */
    private String type;

    private String name;

    private String code;

    public Favourite() {
    }

    public Favourite(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
