package com.fenravo.mytransporttracker.activities;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * Location settings callback bound to an activity. It casts the Result to LocationSettingsResult,
 * so any other Result type throws ClassCastException.
 */
final class MainActivity$$Lambda$11 implements ResultCallback {
    private final MainActivity activity;

    private MainActivity$$Lambda$11(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public static ResultCallback lambdaFactory$(MainActivity mainActivity) {
        return new MainActivity$$Lambda$11(mainActivity);
    }

    @Override
    public void onResult(Result result) {
        MainActivity._lambda$check$20(this.activity, (LocationSettingsResult) result);
    }
}
