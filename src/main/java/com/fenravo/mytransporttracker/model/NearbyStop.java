/*
 * Realm-persisted stop record keyed by its integer stop ID, with name, coordinates, code and route
 * ID fields exposed through plain getters and setters.
 */
package com.fenravo.mytransporttracker.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class NearbyStop extends RealmObject {

    /**
     * Stop ID is the primary key, so this table can hold at most one row for each stop ID.
     */
    @PrimaryKey
    private int stopID;

    private String stopName;

    private double longitude;

    private double latitude;

    private String code;

    private int routeID;

    public NearbyStop() {
    }

    /**
     * Takes latitude before longitude, like the code-keyed stop model, and leaves routeID at 0
     * until setRouteID is called; Realm relies on the separate empty constructor.
     */
    public NearbyStop(int stopID, String stopName, double latitude, double longitude, String code) {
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
