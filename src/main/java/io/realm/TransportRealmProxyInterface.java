/*
 * Declares paired realmGet$/realmSet$ accessors for fourteen fields: route and vehicle ids and
 * names, position, start and end points, iteration bounds, state, time to point, angle and color.
 */
package io.realm;

public interface TransportRealmProxyInterface {
    public int realmGet$routeID();
    public void realmSet$routeID(int value);
    public int realmGet$vehicleID();
    public void realmSet$vehicleID(int value);
    public String realmGet$vehicleName();
    public void realmSet$vehicleName(String value);
    public String realmGet$routeName();
    public void realmSet$routeName(String value);
    /**
     * These coordinates are float, unlike the double latitude and longitude in the stop
     * interfaces, so values copied across lose precision.
     */
    public float realmGet$latitude();
    public void realmSet$latitude(float value);
    public float realmGet$longitude();
    public void realmSet$longitude(float value);
    public String realmGet$startPoint();
    public void realmSet$startPoint(String value);
    public String realmGet$endPoint();
    public void realmSet$endPoint(String value);
    /**
     * The iteration bounds are Strings, so comparing them or computing with them needs parsing
     * first.
     */
    public String realmGet$iterationStart();
    public void realmSet$iterationStart(String value);
    public String realmGet$iterationEnd();
    public void realmSet$iterationEnd(String value);
    public int realmGet$state();
    public void realmSet$state(int value);
    public int realmGet$timeToPoint();
    public void realmSet$timeToPoint(int value);
    public float realmGet$angle();
    public void realmSet$angle(float value);
    public String realmGet$color();
    public void realmSet$color(String value);
}
