// Stand-in for Google Maps' CameraUpdate, written for this project: the real maps library needs Google Play
// services and a renderer. Holds the camera position to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    // Not part of the real API: the stand-in map reads the target position through it.
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
