/*
 * Stand-in for Realm's RealmObject, written for this project (not Realm's code). Realm cannot run
 * on a JVM, so the app is built and tested against this small in-memory replacement.
 */
package io.realm;

/**
 * Base class of the stored models. An object is managed once the store holds it, and stays valid
 * until it is deleted from the store. The fields below are the store's bookkeeping; they are never
 * copied between objects.
 */
public abstract class RealmObject {

    /** Store holding this object, or null while it is unmanaged. */
    transient RealmStore realmStore;
    /** Primary key the store filed this object under. */
    transient Object realmKey;
    transient volatile boolean realmDeleted;

    /**
     * Returns true for unmanaged objects and for stored ones, false once the object has been
     * deleted from the store.
     */
    public boolean isValid() {
        return !realmDeleted;
    }
}
