/*
 * Stand-in for Realm's RealmQuery, written for this project (not Realm's code). Realm cannot run
 * on a JVM, so the app is built and tested against this small in-memory replacement.
 */
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A mutable query over one model class. Every condition is recorded on this object, which is also
 * returned for chaining. Conditions are ANDed; or() starts a new group, and an object matches if
 * it satisfies every condition of at least one group. Field names are the model's declared field
 * names; an unknown name throws IllegalArgumentException.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<List<Condition>>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(field(fieldName), Kind.EQUAL, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(field(fieldName), Kind.EQUAL, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(field(fieldName), Kind.NOT_EQUAL, value);
    }

    /** Matches values from from to to, both included. */
    public RealmQuery<E> between(String fieldName, double from, double to) {
        Field field = field(fieldName);
        currentGroup().add(new Condition(field, Kind.BETWEEN, null, from, to));
        return this;
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    /** Returns a snapshot of the matching stored objects, in insertion order. */
    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<E>(realm, realm.store().select(clazz, this));
    }

    /** Returns the first matching stored object, or null if none matches. */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    boolean matches(RealmObject row) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition condition : group) {
                if (!condition.matches(row)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private RealmQuery<E> add(Field field, Kind kind, Object value) {
        currentGroup().add(new Condition(field, kind, value, 0, 0));
        return this;
    }

    private List<Condition> currentGroup() {
        return groups.get(groups.size() - 1);
    }

    private Field field(String fieldName) {
        Field field;
        try {
            field = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            field = null;
        }
        if (field == null || Modifier.isStatic(field.getModifiers())) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in "
                    + clazz.getSimpleName());
        }
        field.setAccessible(true);
        return field;
    }

    private enum Kind {
        EQUAL, NOT_EQUAL, BETWEEN
    }

    private static final class Condition {

        final Field field;
        final Kind kind;
        final Object value;
        final double from;
        final double to;

        Condition(Field field, Kind kind, Object value, double from, double to) {
            this.field = field;
            this.kind = kind;
            this.value = value;
            this.from = from;
            this.to = to;
        }

        boolean matches(RealmObject row) {
            Object actual = RealmStore.read(field, row);
            switch (kind) {
                case EQUAL:
                    return same(actual, value);
                case NOT_EQUAL:
                    return !same(actual, value);
                default:
                    if (actual == null) {
                        return false;
                    }
                    double number = ((Number) actual).doubleValue();
                    return number >= from && number <= to;
            }
        }

        /** Strings compare with equals, integers of any width by their long value. */
        private static boolean same(Object actual, Object expected) {
            if (actual == null || expected == null) {
                return actual == expected;
            }
            if (actual instanceof Number && expected instanceof Number) {
                return ((Number) actual).longValue() == ((Number) expected).longValue();
            }
            return actual.equals(expected);
        }
    }
}
