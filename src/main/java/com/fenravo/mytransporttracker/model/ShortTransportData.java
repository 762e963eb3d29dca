package com.fenravo.mytransporttracker.model;

/**
 * A favourite route as FavouriteTransportStore keeps it. Equal when code and name are equal, so
 * the store's List.contains finds a route already kept.
 */
public class ShortTransportData {

    private String code;
    private String name;

    public ShortTransportData(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShortTransportData)) {
            return false;
        }
        ShortTransportData other = (ShortTransportData) o;
        return (code == null ? other.code == null : code.equals(other.code))
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return (code == null ? 0 : code.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
    }
}
