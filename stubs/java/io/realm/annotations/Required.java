/*
 * Stand-in for Realm's @Required annotation, written for this project (not Realm's code).
 * Realm cannot run on a JVM, so the app is built and tested against this small in-memory
 * replacement.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that may not be null (not checked by the in-memory store).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
}
