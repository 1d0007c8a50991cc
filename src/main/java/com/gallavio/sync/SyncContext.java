package com.gallavio.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * Options given to a sync session, kept as named values.
 */
public class SyncContext {

    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Synchronized so sessions on other threads share one view of the map. A missing key gives
     * null.
     */
    public synchronized Object getValue(String key) {
        return values.get(key);
    }

    public synchronized void setValue(String key, Object value) {
        values.put(key, value);
    }
}
