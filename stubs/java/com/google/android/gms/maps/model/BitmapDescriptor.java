// Stand-in for Google Maps' BitmapDescriptor, written for this project: the real maps library needs Google
// Play services and a renderer. Nothing is drawn here, so it only stands for a marker image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
