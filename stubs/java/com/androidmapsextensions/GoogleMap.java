// Stand-in for Android Maps Extensions' GoogleMap, written for this project: the real map needs Google Play
// services and a renderer, which Robolectric lacks. Keeps what it is given in memory.
package com.androidmapsextensions;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    /**
     * Nothing in this stub ever adds to this list: it has no addCircle, unlike the library's map,
     * so getCircles always gives an empty list.
     */
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0f).build();
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    // A new list each call: the app removes markers while going through it.
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    /**
     * The update's own position replaces the camera, and the current one is never read, whereas
     * Google Maps applies relative updates, such as a zoom step, to the current camera.
     */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
    }

    // Nothing is animated here: the camera goes straight to the new position.
    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    // Nothing is clustered here.
    public void setClustering(ClusteringSettings settings) {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    // With my-location on, the most recent last known location of the device's providers.
    public Location getMyLocation() {
        // With my-location off this stub gives null, whereas Google Maps throws
        // IllegalStateException.
        return myLocationEnabled ? FusedLocationProviderApi.lastKnownLocation(context) : null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public OnMyLocationButtonClickListener getOnMyLocationButtonClickListener() {
        return onMyLocationButtonClickListener;
    }

    void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    void removeCircle(Circle circle) {
        circles.remove(circle);
    }
}
