// Stand-in for Google Play services' FusedLocationProviderApi, written for this project: the real fused
// provider needs the Google Play services app. Answers from the device's android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] LAST_LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};
    private static final String[] UPDATE_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    // For each client, the app's listeners and the android listeners forwarding to them.
    private final Map<GoogleApiClient, Map<LocationListener, android.location.LocationListener>> registrations =
            new HashMap<>();

    FusedLocationProviderApi() {
    }

    // The most recent of the providers' last known locations; null when there is none or no permission.
    public Location getLastLocation(GoogleApiClient client) {
        return lastKnownLocation(client.getContext());
    }

    // Not part of the real API: the map's my-location layer answers from it too.
    public static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location latest = null;
        try {
            for (String provider : LAST_LOCATION_PROVIDERS) {
                Location location;
                try {
                    location = manager.getLastKnownLocation(provider);
                } catch (IllegalArgumentException e) {
                    // This device has no such provider.
                    continue;
                }
                if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                    latest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return latest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        LocationManager manager = locationManager(client);
        for (String provider : UPDATE_PROVIDERS) {
            try {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, Looper.getMainLooper());
            } catch (IllegalArgumentException | SecurityException e) {
                // No such provider, or no permission for it: the other provider may still report.
            }
        }
        Map<LocationListener, android.location.LocationListener> listeners = registrations.get(client);
        if (listeners == null) {
            listeners = new HashMap<>();
            registrations.put(client, listeners);
        }
        listeners.put(listener, forwarder);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Map<LocationListener, android.location.LocationListener> listeners = registrations.get(client);
        if (listeners == null) {
            return;
        }
        android.location.LocationListener forwarder = listeners.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
        if (listeners.isEmpty()) {
            registrations.remove(client);
        }
    }

    // Not part of the real API: GoogleApiClient.disconnect() calls it to drop the client's listeners.
    public void removeAllLocationUpdates(GoogleApiClient client) {
        Map<LocationListener, android.location.LocationListener> listeners = registrations.remove(client);
        if (listeners == null) {
            return;
        }
        LocationManager manager = locationManager(client);
        for (android.location.LocationListener forwarder : listeners.values()) {
            manager.removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
