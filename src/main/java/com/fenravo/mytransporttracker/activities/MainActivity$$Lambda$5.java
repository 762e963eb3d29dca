package com.fenravo.mytransporttracker.activities;

import android.view.View;

/**
 * Click listener that forwards the clicked view and bound activity to
 * MainActivity._lambda$onCreate$14.
 */
final class MainActivity$$Lambda$5 implements View.OnClickListener {
    private final MainActivity activity;

    private MainActivity$$Lambda$5(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public static View.OnClickListener lambdaFactory$(MainActivity mainActivity) {
        return new MainActivity$$Lambda$5(mainActivity);
    }

    @Override
    public void onClick(View view) {
        MainActivity._lambda$onCreate$14(this.activity, view);
    }
}
