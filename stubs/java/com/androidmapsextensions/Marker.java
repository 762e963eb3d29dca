// Stand-in for Android Maps Extensions' Marker, written for this project: the real library needs Google
// Play services and a renderer, which Robolectric lacks. Keeps what the app and tests read of the marker.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {
    private final GoogleMap map;
    private final Object data;
    private final String title;
    private final String snippet;
    private LatLng position;
    private float rotation;
    private boolean infoWindowShown;

    Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.data = options.data;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.rotation = options.rotation;
    }

    public void remove() {
        map.removeMarker(this);
    }

    public Object getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAnchor(float u, float v) {
    }

    // Nothing is animated here: the marker just takes the new position.
    public void animatePosition(LatLng target) {
        this.position = target;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
