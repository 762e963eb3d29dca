/*
 * Realm-persisted stop record keyed by integer stop ID. Unlike the other stop models, it takes the
 * route ID in its constructor, and it has accessors for every field.
 */
package com.fenravo.mytransporttracker.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Stop extends RealmObject {

    /**
     * The primary key on stopID allows only one row per stop ID, so the same stop ID cannot be
     * stored under two routes in this table.
     */
    @PrimaryKey
    private int stopID;

    private String stopName;

    private double longitude;

    private double latitude;

    private String code;

    private int routeID;

    public Stop() {
    }

    /**
     * Argument order is stopID, routeID, name, longitude, latitude, code, so longitude comes
     * before latitude here.
     */
    public Stop(int stopID, int routeID, String stopName, double longitude, double latitude, String code) {
        this.stopID = stopID;
        this.routeID = routeID;
        this.stopName = stopName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.code = code;
    }

    public int getStopID() {
        return stopID;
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

    public double getLatitude() {
        return latitude;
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

    public void setStopID(int id) {
        this.stopID = id;
    }

    public void setRouteID(int routeID) {
        this.routeID = routeID;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
