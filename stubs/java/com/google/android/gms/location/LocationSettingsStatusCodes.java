// Stand-in for Google Play services' LocationSettingsStatusCodes, written for this project: the real
// settings check needs the Google Play services app.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
