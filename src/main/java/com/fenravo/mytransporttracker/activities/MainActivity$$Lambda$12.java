package com.fenravo.mytransporttracker.activities;

import io.realm.Realm;

/**
 * Realm transaction that passes the bound activity and the transaction's Realm to
 * MainActivity._lambda$null$12.
 */
final class MainActivity$$Lambda$12 implements Realm.Transaction {
    private final MainActivity activity;

    private MainActivity$$Lambda$12(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public static Realm.Transaction lambdaFactory$(MainActivity mainActivity) {
        return new MainActivity$$Lambda$12(mainActivity);
    }

    @Override
    public void execute(Realm realm) {
        MainActivity._lambda$null$12(this.activity, realm);
    }
}
