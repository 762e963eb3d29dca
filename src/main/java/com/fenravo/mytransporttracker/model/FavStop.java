/*
 * Realm-persisted stop record keyed by its integer stop ID, with the same name, coordinate, code
 * and route fields as the other stop models and simple accessors for each.
 */
package com.fenravo.mytransporttracker.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class FavStop extends RealmObject {

    /**
     * Unlike the code-keyed stop model, uniqueness here rests on stopID, so two rows may share a
     * code but never an ID.
     */
    @PrimaryKey
    private int stopID;

    private String stopName;

    private double longitude;

    private double latitude;

    private String code;

    private int routeID;

    public FavStop() {
    }

    /**
     * Parameter order is longitude then latitude, the reverse of the otherwise matching stop
     * constructors; routeID stays 0 unless it is set afterwards.
     */
    public FavStop(int stopID, String stopName, double longitude, double latitude, String code) {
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
