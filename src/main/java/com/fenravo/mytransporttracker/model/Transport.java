/*
 * Realm-stored snapshot of one vehicle on a route: its IDs and names, map position, angle, colour
 * string and state code, plus start and end points, time to a point and iteration strings for stop
 * queries. Stored rows are keyed by vehicle ID. The two full constructors fill different sets of
 * fields, and anything they skip stays at the Java default (0 or null) until a setter assigns it.
 */
package com.fenravo.mytransporttracker.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Transport extends RealmObject {

    private float angle;
    private int routeID;
    private String routeName;

    /**
     * Realm primary key, so vehicleID must be unique among stored Transport objects, and Realm
     * identifies the row by it.
     */
    @PrimaryKey
    private int vehicleID;
    private String vehicleName;
    private float longitude;
    private float latitude;
    private String color;
    private int state;
    private String startPoint;
    private String endPoint;
    private int timeToPoint;
    /**
     * Neither constructor assigns these two strings, so they stay null unless their setters are
     * called.
     */
    private String iterationStart;
    private String iterationEnd;

    /**
     * Realm needs a public no-argument constructor to build instances when it reads rows; every
     * field starts at 0 or null.
     */
    public Transport() {
    }

    /**
     * Sets state but leaves startPoint, endPoint, timeToPoint and the iteration strings at null or
     * 0.
     */
    public Transport(float angle, int routeID, String routeName, int vehicleID, String vehicleName, float longitude, float latitude, String color, int state) {
        this.angle = angle;
        this.routeID = routeID;
        this.routeName = routeName;
        this.vehicleID = vehicleID;
        this.vehicleName = vehicleName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.color = color;
        this.state = state;
    }

    /**
     * Fills startPoint, endPoint and timeToPoint but not state, which stays 0.
     */
    public Transport(float angle, int routeID, String routeName, int vehicleID, String vehicleName, float longitude, float latitude, String color, String startPoint, String endPoint, int timeToPoint) {
        this.angle = angle;
        this.routeID = routeID;
        this.routeName = routeName;
        this.vehicleID = vehicleID;
        this.vehicleName = vehicleName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.color = color;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.timeToPoint = timeToPoint;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public int getRouteID() {
        return routeID;
    }

    public void setRouteID(int routeID) {
        this.routeID = routeID;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public int getVehicleID() {
        return vehicleID;
    }

    public void setVehicleID(int vehicleID) {
        this.vehicleID = vehicleID;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public int getTimeToPoint() {
        return timeToPoint;
    }

    public void setTimeToPoint(int timeToPoint) {
        this.timeToPoint = timeToPoint;
    }

    public String getIterationStart() {
        return iterationStart;
    }

    public void setIterationStart(String iterationStart) {
        this.iterationStart = iterationStart;
    }

    public String getIterationEnd() {
        return iterationEnd;
    }

    public void setIterationEnd(String iterationEnd) {
        this.iterationEnd = iterationEnd;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
