/*
 * Public-field record of one vehicle's arrival data; PeriodicTaskReceiver reads RouteId, RouteName
 * and TimeToPoint, and treats TimeToPoint as seconds.
 */
package com.fenravo.mytransporttracker.model;

public class TransportRK {

    public int RouteId;
    public int TimeToPoint;
    public int VehicleId;
    public int State;

    public String EndPoint;
    public String StartPoint;
    public String IterationEnd;
    public String IterationStart;
    public String RouteName;
    public String VehicleName;

    public float X;
    public float Y;
    public float Angle;

    public TransportRK() {
    }
}
