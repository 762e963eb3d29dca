// Stand-in for Android Maps Extensions' OnMapReadyCallback, written for this project: the real library
// needs Google Play services and a renderer, which Robolectric lacks.
package com.androidmapsextensions;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
