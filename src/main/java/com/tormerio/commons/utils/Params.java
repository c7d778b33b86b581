package com.tormerio.commons.utils;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Params stores stuff to pass along. There are two storage:
 * Bundle and Extras. Strings and booleans go into the Bundle,
 * any other object goes into extras.
 */

public class Params {

    /**
     * Strings and booleans live in the bundle; other objects live in extras, so a value must be
     * read back from the store it was put in.
     */
    private final Bundle bundle;

    private final Map<String, Object> extras;

    public Params() {
        bundle = new Bundle();
        extras = new ArrayMap<String, Object>();
    }

    /**
     * Goes into extras, not the bundle, so getBoolean never sees it.
     */
    public void put(String key, Object obj) {
        extras.put(key, obj);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    /**
     * Reads only values put with putBoolean; returns defValue otherwise.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return bundle.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }
}
