/*
 * Stand-in for Realm's Realm class, written for this project (not Realm's code). Realm cannot run
 * on a JVM, so the app is built and tested against this small in-memory replacement.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

/**
 * A handle on the in-memory store of one RealmConfiguration. Each thread gets one instance per
 * configuration, counted: getInstance on the same thread returns the same instance and close()
 * undoes one getInstance. Once the count reaches zero the instance is closed and unusable, and the
 * next getInstance on that thread returns a new one. Thread confinement is not enforced.
 */
public class Realm {

    private static volatile RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private int referenceCount = 1;
    private volatile boolean inTransaction;

    Realm(RealmConfiguration configuration) {
        this.store = configuration.store;
    }

    /** Work run inside a write transaction by executeTransaction. */
    public interface Transaction {

        void execute(Realm realm);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return configuration.store.openInstance(configuration);
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** Raises the count of an open instance. Returns false if the instance is already closed. */
    synchronized boolean retain() {
        if (referenceCount == 0) {
            return false;
        }
        referenceCount++;
        return true;
    }

    /**
     * Undoes one getInstance. The last close ends an open transaction without notifying and drops
     * this instance's listeners. Closing a closed instance does nothing.
     */
    public void close() {
        synchronized (this) {
            if (referenceCount == 0) {
                return;
            }
            referenceCount--;
            if (referenceCount > 0) {
                return;
            }
        }
        if (inTransaction) {
            endTransaction();
        }
        store.removeListeners(this);
    }

    public synchronized boolean isClosed() {
        return referenceCount == 0;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<E>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.lockForWrite();
        inTransaction = true;
    }

    /** Ends the write transaction and posts a change notification to every listener. */
    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException(
                    "Changes cannot be committed outside of a write transaction");
        }
        endTransaction();
        store.notifyListeners();
    }

    /**
     * Runs the transaction inside a write transaction and commits it. If it throws, the
     * transaction is ended without notifying (changes already made stay) and the exception is
     * rethrown.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (inTransaction) {
                endTransaction();
            }
            throw e;
        }
        commitTransaction();
    }

    /**
     * Stores a copy of object, or, if an object of the same class with an equal @PrimaryKey is
     * stored, copies object's fields into it. Returns the stored object. An object already stored
     * here is returned as it is.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (!object.isValid()) {
            throw new IllegalArgumentException("A deleted object cannot be copied into Realm");
        }
        if (object.realmStore == store) {
            return object;
        }
        return store.upsert(object);
    }

    /**
     * Registers a listener called after each commit on this store, posted to the looper of the
     * calling thread, or to the main looper if the thread has none.
     */
    public void addChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        store.addListener(this, listener, new Handler(looper));
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        store.removeListener(this, listener);
    }

    RealmStore store() {
        return store;
    }

    void checkOpen() {
        if (isClosed()) {
            throw new IllegalStateException(
                    "This Realm instance has already been closed, making it unusable");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction");
        }
    }

    private void endTransaction() {
        inTransaction = false;
        store.unlockForWrite();
    }
}
