/*
 * Declares paired realmGet$/realmSet$ accessors for six stop fields: integer stopID and routeID,
 * String code and stopName, and double latitude and longitude.
 */
package io.realm;

public interface AllStopRealmProxyInterface {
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
