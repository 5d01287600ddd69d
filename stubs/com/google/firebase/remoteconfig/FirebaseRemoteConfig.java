package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

import tasks.RemoteTask;

/**
 * Stand-in for Firebase Remote Config, whose server cannot be reached here: every value comes
 * from the defaults, which are empty unless they are set.
 */
public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized void setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            defaults.put(value.getKey(), String.valueOf(value.getValue()));
        }
    }

    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    /** Fetch and activate: there is no server to fetch from, so the task just completes. */
    public RemoteTask g() {
        return new RemoteTask();
    }
}
