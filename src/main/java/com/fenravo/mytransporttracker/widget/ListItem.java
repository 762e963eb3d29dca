/*
 * Mutable public-field holder for one row's number, end stop, time and id.
 */
package com.fenravo.mytransporttracker.widget;

public class ListItem {

    public String number;
    public String endStop;
    public String time;
    public int id;
}
