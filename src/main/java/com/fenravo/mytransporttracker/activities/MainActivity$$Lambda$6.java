package com.fenravo.mytransporttracker.activities;

/**
 * Runnable that calls MainActivity._lambda$startStopsTimer$15 with the activity bound at creation.
 */
final class MainActivity$$Lambda$6 implements Runnable {
    private final MainActivity activity;

    private MainActivity$$Lambda$6(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public static Runnable lambdaFactory$(MainActivity mainActivity) {
        return new MainActivity$$Lambda$6(mainActivity);
    }

    @Override
    public void run() {
        MainActivity._lambda$startStopsTimer$15(this.activity);
    }
}
