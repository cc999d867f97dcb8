/*
 * A single process-wide holder of the latest server settings: update swaps in a whole new object,
 * and get reads one key with a type check.
 */
package com.tapsdk.tapad.internal.config;

import org.json.JSONObject;

/**
 * Holds the settings object that the SDK's server sends. Until one arrives every key reads as its
 * default.
 */
public class RemoteConfig {
    private static final RemoteConfig INSTANCE = new RemoteConfig();

    /**
     * Volatile so that other threads see the object swapped in by update, which replaces the
     * reference rather than editing it.
     */
    private volatile JSONObject settings = new JSONObject();

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }

    public void update(JSONObject newSettings) {
        settings = newSettings == null ? new JSONObject() : newSettings;
    }

    /**
     * Returns the value under key when it is a cls, else defaultValue.
     */
    public <T> T get(String key, Class<T> cls, T defaultValue) {
        Object value = settings.opt(key);
        // A missing key gives null, which isInstance rejects, so a missing key and a wrong type
        // both return defaultValue.
        return cls.isInstance(value) ? cls.cast(value) : defaultValue;
    }
}
