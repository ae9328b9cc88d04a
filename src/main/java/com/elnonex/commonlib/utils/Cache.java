/*
 * Keeps one process-wide instance that stores each object as a JSON string under its key in a
 * private preferences file. A read returns null for an absent key. Because the caller passes a
 * Type, generic collections can round-trip.
 */
package com.elnonex.commonlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Objects kept as Gson JSON in a SharedPreferences file.
 */
public class Cache {
    private static Cache instance;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private Cache(Context context) {
        preferences = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    public static synchronized Cache getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton keeps no activity alive. Later calls
            // ignore their context argument.
            instance = new Cache(context.getApplicationContext());
        }
        return instance;
    }

    public <T> T getObject(String key, Type type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.<T>fromJson(json, type);
    }

    public void putObject(String key, Object object, Type type) {
        // commit writes synchronously, so the value is on disk when the method returns, and the
        // calling thread blocks until then.
        preferences.edit().putString(key, gson.toJson(object, type)).commit();
    }
}
