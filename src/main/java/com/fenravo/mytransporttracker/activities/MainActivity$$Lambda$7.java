package com.fenravo.mytransporttracker.activities;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.OnMapReadyCallback;

/**
 * Map-ready callback that hands the bound activity and the ready GoogleMap to
 * MainActivity._lambda$setUpMapIfNeeded$16.
 */
final class MainActivity$$Lambda$7 implements OnMapReadyCallback {
    private final MainActivity activity;

    private MainActivity$$Lambda$7(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public static OnMapReadyCallback lambdaFactory$(MainActivity mainActivity) {
        return new MainActivity$$Lambda$7(mainActivity);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MainActivity._lambda$setUpMapIfNeeded$16(this.activity, googleMap);
    }
}
