package com.fenravo.mytransporttracker.activities;

import com.fenravo.mytransporttracker.model.AllStop;

import io.realm.Realm;

/**
 * Realm transaction bound to one AllStop. It passes that stop and the transaction's Realm to
 * MainActivity._lambda$refreshNearbyStops$19.
 */
final class MainActivity$$Lambda$10 implements Realm.Transaction {
    private final AllStop stop;

    private MainActivity$$Lambda$10(AllStop allStop) {
        this.stop = allStop;
    }

    public static Realm.Transaction lambdaFactory$(AllStop allStop) {
        return new MainActivity$$Lambda$10(allStop);
    }

    @Override
    public void execute(Realm realm) {
        MainActivity._lambda$refreshNearbyStops$19(this.stop, realm);
    }
}
