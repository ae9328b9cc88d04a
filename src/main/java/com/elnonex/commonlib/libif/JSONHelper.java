/*
 * Parses JSON into an instance of the given class through one shared Gson; callers must cast the
 * returned Object.
 */
package com.elnonex.commonlib.libif;

import com.google.gson.Gson;

public class JSONHelper {
    private static final Gson gson = new Gson();

    public static Object toObject(String json, Class<?> cls) {
        return gson.fromJson(json, cls);
    }
}
