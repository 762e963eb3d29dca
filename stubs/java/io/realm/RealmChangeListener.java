/*
 * Stand-in for Realm's RealmChangeListener, written for this project (not Realm's code). Realm
 * cannot run on a JVM, so the app is built and tested against this small in-memory replacement.
 */
package io.realm;

/**
 * Called after a write transaction on the store has been committed.
 *
 * @param <T> the type passed to onChange; a Realm for listeners added to a Realm
 */
public interface RealmChangeListener<T> {

    void onChange(T element);
}
