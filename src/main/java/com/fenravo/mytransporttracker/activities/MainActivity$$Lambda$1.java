package com.fenravo.mytransporttracker.activities;

import io.realm.RealmChangeListener;

/**
 * Realm change listener that forwards each change to MainActivity._lambda$onCreate$8 with the
 * bound activity.
 */
final class MainActivity$$Lambda$1 implements RealmChangeListener {
    private final MainActivity activity;

    private MainActivity$$Lambda$1(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public static RealmChangeListener lambdaFactory$(MainActivity mainActivity) {
        return new MainActivity$$Lambda$1(mainActivity);
    }

    @Override
    public void onChange(Object obj) {
        MainActivity._lambda$onCreate$8(this.activity, obj);
    }
}
