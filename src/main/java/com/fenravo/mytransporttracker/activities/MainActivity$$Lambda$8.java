package com.fenravo.mytransporttracker.activities;

import com.androidmapsextensions.GoogleMap;

/**
 * My-location button listener. It returns MainActivity._lambda$setUpMap$17's boolean unchanged,
 * which decides whether the click is consumed.
 */
final class MainActivity$$Lambda$8 implements GoogleMap.OnMyLocationButtonClickListener {
    private final MainActivity activity;

    private MainActivity$$Lambda$8(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public static GoogleMap.OnMyLocationButtonClickListener lambdaFactory$(MainActivity mainActivity) {
        return new MainActivity$$Lambda$8(mainActivity);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return MainActivity._lambda$setUpMap$17(this.activity);
    }
}
