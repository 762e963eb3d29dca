/*
 * Realm-persisted record of one stop keyed by its string code, holding a numeric stop ID, a name,
 * coordinates and a route ID, each exposed through a plain getter and setter.
 */
package com.fenravo.mytransporttracker.model;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class AllStop extends RealmObject {

    @PrimaryKey
    @Required
    @Index
    private String code;

    private int stopID;

    private String stopName;

    private double longitude;

    private double latitude;

    private int routeID;

    public AllStop() {
    }

    /**
     * Takes latitude before longitude and leaves routeID at 0 until setRouteID is called; the
     * empty constructor above is the one Realm uses when it builds objects itself.
     */
    public AllStop(int stopID, String stopName, double latitude, double longitude, String code) {
        this.stopID = stopID;
        this.stopName = stopName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.code = code;
    }

    public int getStopID() {
        return stopID;
    }

    public void setStopID(int stopID) {
        this.stopID = stopID;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getRouteID() {
        return routeID;
    }

    public void setRouteID(int routeID) {
        this.routeID = routeID;
    }
}
