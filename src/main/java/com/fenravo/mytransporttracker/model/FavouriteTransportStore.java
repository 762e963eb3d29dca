/*
 * Stores favourite transports as a Gson-serialised JSON list of ShortTransportData under one
 * SharedPreferences key, reading and rewriting the whole list on each operation. addTransport
 * checks for duplicates with the list's contains, which relies on ShortTransportData's equals,
 * while removeTransport and the one-argument hasTransport match entries by getCode instead. Every
 * write goes through setTransports, which applies asynchronously.
 */
package com.fenravo.mytransporttracker.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class FavouriteTransportStore {
    private static String FAVOURITE_TRANSPORT = "favourite_transport";

    private SharedPreferences sharedPreferences;

    public FavouriteTransportStore(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public void clear() {
        sharedPreferences.edit().remove(FavouriteTransportStore.FAVOURITE_TRANSPORT).apply();
    }

    /**
     * Gives back defaultValue when the key is absent; otherwise it returns a freshly parsed list,
     * so edits to the result are not stored until setTransports is called.
     */
    public List<ShortTransportData> getTransports(List<ShortTransportData> defaultValue) {
        List<ShortTransportData> value = defaultValue;
        if (sharedPreferences.contains(FAVOURITE_TRANSPORT)) {
            Type listType = new TypeToken<List<ShortTransportData>>() {}.getType();
            value = new Gson().fromJson(sharedPreferences.getString(FAVOURITE_TRANSPORT, ""), listType);
        }
        return value;
    }

    public void setTransports(List<ShortTransportData> transports) {
        String transportsJson = new Gson().toJson(transports);
        sharedPreferences.edit().putString(FAVOURITE_TRANSPORT, transportsJson).apply();
    }

    /**
     * When the key is missing the entry is saved as a one-element list; otherwise the stored list
     * is rewritten whether or not the entry was added.
     */
    public void addTransport(ShortTransportData newTransport) {
        if (sharedPreferences.contains(FAVOURITE_TRANSPORT)) {
            Type listType = new TypeToken<List<ShortTransportData>>() {}.getType();
            List<ShortTransportData> transports = new Gson().fromJson(sharedPreferences.getString(FAVOURITE_TRANSPORT, ""), listType);
            if (!transports.contains(newTransport)) {
                transports.add(newTransport);
            }
            setTransports(transports);
        } else {
            setTransports(Collections.singletonList(newTransport));
        }
    }

    /**
     * Only the first entry whose code equals data's code is dropped; the break right after the
     * removal is needed because continuing a for-each over a list changed inside the loop would
     * throw ConcurrentModificationException.
     */
    public void removeTransport(ShortTransportData data){
        Type listType = new TypeToken<List<ShortTransportData>>() {}.getType();
        List<ShortTransportData> transports = new Gson().fromJson(sharedPreferences.getString(FAVOURITE_TRANSPORT, ""), listType);
        for (ShortTransportData transport : transports) {
            if (transport.getCode().equals(data.getCode())) {
                transports.remove(transport);
                setTransports(transports);
                break;
            }
        }
    }

    public boolean hasTransport() {
        return sharedPreferences.contains(FAVOURITE_TRANSPORT);
    }

    /**
     * Matches by code alone, so a stored entry with the same code but different other fields still
     * counts as present.
     */
    public boolean hasTransport(ShortTransportData data) {
        boolean inList  = false;
        if (sharedPreferences.contains(FAVOURITE_TRANSPORT)) {
            Type listType = new TypeToken<List<ShortTransportData>>() {}.getType();
            List<ShortTransportData> transports = new Gson().fromJson(sharedPreferences.getString(FAVOURITE_TRANSPORT, ""), listType);
            for (ShortTransportData transport: transports) {
                if (transport.getCode().equals(data.getCode())) {
                    inList = true;
                    break;
                }
            }
        }
        return inList;
    }
}
