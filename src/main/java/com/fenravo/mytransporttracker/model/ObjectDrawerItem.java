/*
 * Plain mutable holder of four public string fields, set together by the constructor or one by one
 * after the empty constructor.
 */
package com.fenravo.mytransporttracker.model;

public class ObjectDrawerItem {

    public String name;
    public String color;
    public String url;
    public String code;

    public ObjectDrawerItem() {}

    public ObjectDrawerItem(String name, String color, String url, String code) {
        this.name = name;
        this.color = color;
        this.url = url;
        this.code = code;
    }
}
