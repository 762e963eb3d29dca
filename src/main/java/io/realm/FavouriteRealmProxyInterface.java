/*
 * Declares paired realmGet$/realmSet$ accessors for four fields: String type, name and code, and
 * an int id.
 */
package io.realm;

public interface FavouriteRealmProxyInterface {
    public String realmGet$type();
    public void realmSet$type(String value);
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$code();
    public void realmSet$code(String value);
}
