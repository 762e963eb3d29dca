/*
 * Part of a stand-in for Realm, written for this project (not Realm's code). Realm cannot run on a
 * JVM, so the app is built and tested against this small in-memory replacement.
 */
package io.realm;

import android.os.Handler;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The in-memory data of one RealmConfiguration: stored objects per model class in insertion order,
 * the open Realm instance of each thread, and the registered change listeners. All of it is
 * guarded by this object's monitor. The write lock lets one transaction run at a time across
 * threads; it is a semaphore so a transaction may be committed from another thread than the one
 * that began it.
 */
final class RealmStore {

    private final Semaphore writeLock = new Semaphore(1);
    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables =
            new HashMap<Class<?>, LinkedHashMap<Object, RealmObject>>();
    private final Map<Thread, Realm> instances = new HashMap<Thread, Realm>();
    private final List<Registration> registrations = new ArrayList<Registration>();

    /**
     * Returns the calling thread's open instance with its count raised by one, or a new instance
     * with a count of one if the thread has none open.
     */
    synchronized Realm openInstance(RealmConfiguration configuration) {
        Thread thread = Thread.currentThread();
        Realm realm = instances.get(thread);
        if (realm == null || !realm.retain()) {
            realm = new Realm(configuration);
            instances.put(thread, realm);
        }
        return realm;
    }

    void lockForWrite() {
        writeLock.acquireUninterruptibly();
    }

    void unlockForWrite() {
        writeLock.release();
    }

    /**
     * Stores a copy of source, or copies source's fields into the stored object with the same
     * primary key. Returns the stored object.
     */
    synchronized <E extends RealmObject> E upsert(E source) {
        @SuppressWarnings("unchecked")
        Class<E> type = (Class<E>) source.getClass();
        List<Field> fields = modelFields(type);
        Field keyField = null;
        for (Field field : fields) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                keyField = field;
            }
        }
        if (keyField == null) {
            throw new IllegalArgumentException(type.getSimpleName()
                    + " has no @PrimaryKey field, so it cannot be copied with copyToRealmOrUpdate");
        }
        Object key = read(keyField, source);
        LinkedHashMap<Object, RealmObject> table = tables.get(type);
        if (table == null) {
            table = new LinkedHashMap<Object, RealmObject>();
            tables.put(type, table);
        }
        E target = type.cast(table.get(key));
        if (target == null) {
            target = newInstance(type);
            target.realmStore = this;
            target.realmKey = key;
            table.put(key, target);
        }
        for (Field field : fields) {
            write(field, target, read(field, source));
        }
        return target;
    }

    /** Removes a stored object and marks it invalid. Does nothing for objects not stored here. */
    synchronized void delete(RealmObject object) {
        if (object.realmStore != this || object.realmDeleted) {
            return;
        }
        LinkedHashMap<Object, RealmObject> table = tables.get(object.getClass());
        if (table != null && table.get(object.realmKey) == object) {
            table.remove(object.realmKey);
        }
        object.realmDeleted = true;
    }

    /** Returns the stored objects of the class that match the query, in insertion order. */
    synchronized <E extends RealmObject> List<E> select(Class<E> type, RealmQuery<E> query) {
        List<E> result = new ArrayList<E>();
        LinkedHashMap<Object, RealmObject> table = tables.get(type);
        if (table != null) {
            for (RealmObject row : table.values()) {
                if (query.matches(row)) {
                    result.add(type.cast(row));
                }
            }
        }
        return result;
    }

    synchronized void addListener(Realm realm, RealmChangeListener<Realm> listener,
            Handler handler) {
        for (Registration registration : registrations) {
            if (registration.realm == realm && registration.listener.equals(listener)) {
                return;
            }
        }
        registrations.add(new Registration(realm, listener, handler));
    }

    synchronized void removeListener(Realm realm, RealmChangeListener<Realm> listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.realm == realm && registration.listener.equals(listener)) {
                registrations.remove(i);
            }
        }
    }

    synchronized void removeListeners(Realm realm) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).realm == realm) {
                registrations.remove(i);
            }
        }
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }

    /**
     * Posts a call to every registered listener on the handler of the thread it was added on. A
     * listener removed before its post runs is not called.
     */
    void notifyListeners() {
        List<Registration> current;
        synchronized (this) {
            current = new ArrayList<Registration>(registrations);
        }
        for (final Registration registration : current) {
            registration.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRegistered(registration)) {
                        registration.listener.onChange(registration.realm);
                    }
                }
            });
        }
    }

    /** Non-static fields declared by the model class itself, made accessible. */
    private static List<Field> modelFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field '" + field.getName() + "'", e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot write field '" + field.getName() + "'", e);
        }
    }

    private static <E> E newInstance(Class<E> type) {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName()
                    + " needs a public no-argument constructor to be stored", e);
        }
    }

    private static final class Registration {

        final Realm realm;
        final RealmChangeListener<Realm> listener;
        final Handler handler;

        Registration(Realm realm, RealmChangeListener<Realm> listener, Handler handler) {
            this.realm = realm;
            this.listener = listener;
            this.handler = handler;
        }
    }
}
