/*
 * Keeps favourite stop codes as one JSON string under a single SharedPreferences key, using Gson
 * to convert between the list and the string. Every read parses the whole stored string afresh,
 * and every change rewrites it through setStopCodes with apply, which updates memory at once and
 * disk asynchronously. hasStops reports whether the key exists, not whether the list has entries.
 */
package com.fenravo.mytransporttracker.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class FavouriteStopStore {
    private static String FAVOURITE_STOPS = "favourite_stops";

    private SharedPreferences sharedPreferences;

    public FavouriteStopStore(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public void clear() {
        sharedPreferences.edit().remove(FavouriteStopStore.FAVOURITE_STOPS).apply();
    }

    /**
     * Returns defaultValue untouched when the key was never written or was cleared; otherwise it
     * returns a newly parsed list, so changing the result does not change what is stored.
     */
    public List<String> getStopCodes(List<String> defaultValue) {
        List<String> value = defaultValue;
        if (sharedPreferences.contains(FAVOURITE_STOPS)) {
            Type listType = new TypeToken<List<String>>() {}.getType();
            value = new Gson().fromJson(sharedPreferences.getString(FAVOURITE_STOPS, ""), listType);
        }
        return value;
    }

    public void setStopCodes(List<String> stopCodes) {
        String stopsJson = new Gson().toJson(stopCodes);
        sharedPreferences.edit().putString(FAVOURITE_STOPS, stopsJson).apply();
    }

    /**
     * Example: with ["A","B"] stored, adding "B" rewrites the same list and adding "C" stores
     * ["A","B","C"]; when no key exists yet, a one-element list is written.
     */
    public void addStopCode(String stopCode) {
        if (sharedPreferences.contains(FAVOURITE_STOPS)) {
            Type listType = new TypeToken<List<String>>() {}.getType();
            List<String> stops = new Gson().fromJson(sharedPreferences.getString(FAVOURITE_STOPS, ""), listType);
            if (!stops.contains(stopCode)) {
                stops.add(stopCode);
            }
            setStopCodes(stops);
        } else {
            setStopCodes(Collections.singletonList(stopCode));
        }
    }

    public void removeStopCode(final String stopCode){
        Type listType = new TypeToken<List<String>>() {}.getType();
        List<String> stops = new Gson().fromJson(sharedPreferences.getString(FAVOURITE_STOPS, ""), listType);
        if (stops.contains(stopCode)) {
            stops.remove(stopCode);
            setStopCodes(stops);
        }
    }

    /**
     * After removeStopCode takes out the last code, "[]" is still stored, so this still returns
     * true; only clear removes the key.
     */
    public boolean hasStops() {
        return sharedPreferences.contains(FAVOURITE_STOPS);
    }

    public boolean hasStopCode(String stopCode) {
        boolean hasStopCode  = false;
        if (sharedPreferences.contains(FAVOURITE_STOPS)) {
            Type listType = new TypeToken<List<String>>() {}.getType();
            List<String> stops = new Gson().fromJson(sharedPreferences.getString(FAVOURITE_STOPS, ""), listType);
            hasStopCode = stops.contains(stopCode);
        }
        return hasStopCode;
    }
}
