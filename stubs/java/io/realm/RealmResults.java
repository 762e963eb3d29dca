/*
 * Stand-in for Realm's RealmResults, written for this project (not Realm's code). Realm cannot run
 * on a JVM, so the app is built and tested against this small in-memory replacement.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * The objects a query matched when findAll ran. Unlike Realm's live results this is a snapshot:
 * later writes do not add or remove entries, except deletions made through this list.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> objects;

    RealmResults(Realm realm, List<E> objects) {
        this.realm = realm;
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /**
     * Deletes every object of this list from the store and empties the list. Returns false if the
     * list was already empty. Needs a write transaction on the Realm that ran the query.
     */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        if (objects.isEmpty()) {
            return false;
        }
        for (E object : objects) {
            realm.store().delete(object);
        }
        objects.clear();
        return true;
    }

    /**
     * Deletes the object at location from the store and removes it from this list. Needs a write
     * transaction on the Realm that ran the query.
     */
    public void deleteFromRealm(int location) {
        realm.checkInTransaction();
        realm.store().delete(objects.remove(location));
    }
}
