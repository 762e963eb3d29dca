/*
 * Stand-in for Realm's RealmConfiguration, written for this project (not Realm's code). Realm
 * cannot run on a JVM, so the app is built and tested against this small in-memory replacement.
 */
package io.realm;

/**
 * Identifies one in-memory store. Every configuration object owns its own store, so two
 * configurations built with the same name still hold separate data.
 */
public class RealmConfiguration {

    private final String name;
    final RealmStore store = new RealmStore();

    private RealmConfiguration(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "RealmConfiguration[" + name + "]";
    }

    public static class Builder {

        private String name = "default.realm";

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
