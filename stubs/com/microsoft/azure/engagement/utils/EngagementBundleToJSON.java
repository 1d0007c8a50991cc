package com.microsoft.azure.engagement.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's bundle serializer (the SDK is not served by any package
 * registry): writes a Bundle as a JSON object, nested bundles as nested objects.
 */
public final class EngagementBundleToJSON {

    private EngagementBundleToJSON() {
    }

    public static String toString(Bundle bundle) {
        return toJSON(bundle).toString();
    }

    private static JSONObject toJSON(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            try {
                if (value instanceof Bundle) {
                    json.put(key, toJSON((Bundle) value));
                } else {
                    // wrap gives JSON arrays for arrays and collections, and NULL for null
                    Object wrapped = JSONObject.wrap(value);
                    json.put(key, wrapped == null ? String.valueOf(value) : wrapped);
                }
            } catch (JSONException e) {
                // only a NaN or infinite number is refused: it is written as text
                try {
                    json.put(key, String.valueOf(value));
                } catch (JSONException ignored) {
                    // a string is always accepted
                }
            }
        }
        return json;
    }
}
