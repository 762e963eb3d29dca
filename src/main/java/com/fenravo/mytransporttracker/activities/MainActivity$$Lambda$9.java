package com.fenravo.mytransporttracker.activities;

import com.fenravo.mytransporttracker.model.AllStop;

import io.realm.Realm;

/**
 * Realm transaction bound to one AllStop. It passes that stop and the transaction's Realm to
 * MainActivity._lambda$refreshNearbyStops$18.
 */
final class MainActivity$$Lambda$9 implements Realm.Transaction {
    private final AllStop stop;

    private MainActivity$$Lambda$9(AllStop allStop) {
        this.stop = allStop;
    }

    public static Realm.Transaction lambdaFactory$(AllStop allStop) {
        return new MainActivity$$Lambda$9(allStop);
    }

    @Override
    public void execute(Realm realm) {
        MainActivity._lambda$refreshNearbyStops$18(this.stop, realm);
    }
}
