package com.fenravo.mytransporttracker.activities;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Realm transaction that carries a RealmResults captured at creation. It hands the activity, those
 * results and the transaction's Realm to MainActivity._lambda$null$13.
 */
final class MainActivity$$Lambda$13 implements Realm.Transaction {
    private final MainActivity activity;
    private final RealmResults results;

    private MainActivity$$Lambda$13(MainActivity mainActivity, RealmResults realmResults) {
        this.activity = mainActivity;
        this.results = realmResults;
    }

    public static Realm.Transaction lambdaFactory$(MainActivity mainActivity, RealmResults realmResults) {
        return new MainActivity$$Lambda$13(mainActivity, realmResults);
    }

    @Override
    public void execute(Realm realm) {
        MainActivity._lambda$null$13(this.activity, this.results, realm);
    }
}
