/*
 * Declares realmGet$/realmSet$ pairs for String code, String Name and int Id, keeping their
 * capitalised names.
 */
package io.realm;

public interface TransportListRealmProxyInterface {
    public String realmGet$code();
    public void realmSet$code(String value);
    public String realmGet$Name();
    public void realmSet$Name(String value);
    public int realmGet$Id();
    public void realmSet$Id(int value);
}
