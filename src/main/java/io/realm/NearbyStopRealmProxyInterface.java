/*
 * Declares getter and setter pairs, prefixed realmGet$ and realmSet$, for int stopID, int routeID,
 * String code, String stopName, double latitude and double longitude.
 */
package io.realm;

public interface NearbyStopRealmProxyInterface {
    public int realmGet$stopID();
    public void realmSet$stopID(int value);
    public int realmGet$routeID();
    public void realmSet$routeID(int value);
    public String realmGet$code();
    public void realmSet$code(String value);
    public String realmGet$stopName();
    public void realmSet$stopName(String value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
}
