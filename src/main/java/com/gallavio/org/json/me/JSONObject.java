package com.gallavio.org.json.me;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An unordered set of name/value pairs, parsed from or printed to JSON text.
 * Values are String, Boolean, Integer, Long, Double, JSONObject, JSONArray or
 * the JSON null. It is backed by the platform's org.json; nested objects and
 * arrays come back as the classes of this package.
 * <p>
 * The getX methods throw JSONException when the key is missing, when its
 * value is null or when it cannot be converted; the optX methods return a
 * default instead.
 */
public class JSONObject {

    /**
     * The backing org.json object. It is package-private so that JSONArray and unwrap can reach
     * it; wrappers share it.
     */
    final org.json.JSONObject json;

    public JSONObject() {
        json = new org.json.JSONObject();
    }

    /**
     * Parses a JSON object text.
     *
     * @throws JSONException if the text is not a JSON object
     */
    public JSONObject(String source) throws JSONException {
        // A null text is rejected before org.json is called, so every failure comes back as this
        // package's JSONException.
        if (source == null) {
            throw new JSONException("No JSON text");
        }
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /**
     * Wraps values read from org.json into the types of this package.
     */
    static Object wrap(Object value) {
        // Every value read from org.json goes through here, so callers never see org.json types.
        // Other values, including the org.json null marker, are returned unchanged.
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    /**
     * Unwraps values of this package before they are stored in org.json.
     */
    static Object unwrap(Object value) {
        // The backing object itself is returned, not a copy. A JSONObject stored in two places is
        // therefore shared by both.
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).json;
        }
        return value;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    /**
     * @return the names of the keys, as Strings
     */
    public Enumeration keys() {
        // Each element handed out is one of the iterator's String keys.
        final Iterator<String> it = json.keys();
        return new Enumeration() {
            @Override
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            @Override
            public Object nextElement() {
                return it.next();
            }
        };
    }

    /**
     * @return the value as text; numbers and booleans are converted
     * @throws JSONException if the key is missing or its value is null
     */
    public String getString(String key) throws JSONException {
        // isNull is true for a missing key and for a JSON null, so both are rejected here, before
        // conversion.
        if (json.isNull(key)) {
            throw new JSONException("JSONObject[" + key + "] is missing or null");
        }
        try {
            return json.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public int getInt(String key) throws JSONException {
        // Unlike getString, the numeric, boolean, object and array getters leave the missing, null
        // and type checks to org.json and only translate its exception.
        try {
            return json.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public long getLong(String key) throws JSONException {
        try {
            return json.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            return json.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            // Each call makes a new wrapper over the same nested object, so changes made through
            // it show in this object.
            return new JSONObject(json.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * @return the value as text, or "" if the key is missing
     */
    public String optString(String key) {
        return json.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public int optInt(String key) {
        return json.optInt(key);
    }

    public long optLong(String key) {
        return json.optLong(key);
    }

    public long optLong(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    public boolean optBoolean(String key) {
        return json.optBoolean(key);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    /**
     * @return the object, or null if the key is missing or not an object
     */
    public JSONObject optJSONObject(String key) {
        org.json.JSONObject value = json.optJSONObject(key);
        return value == null ? null : new JSONObject(value);
    }

    /**
     * @return the array, or null if the key is missing or not an array
     */
    public JSONArray optJSONArray(String key) {
        org.json.JSONArray value = json.optJSONArray(key);
        return value == null ? null : new JSONArray(value);
    }

    public JSONObject put(String key, long value) throws JSONException {
        try {
            json.put(key, value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    /**
     * Stores the value under the key; a null value removes the key.
     *
     * @throws JSONException if the key is null or the value is a number that
     * JSON cannot hold (NaN, infinite)
     */
    public JSONObject put(String key, Object value) throws JSONException {
        try {
            // The value is unwrapped so that org.json holds its own types. Later changes to a
            // stored JSONObject or JSONArray show here.
            json.put(key, unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    /**
     * @return the compact JSON text of this object
     */
    @Override
    public String toString() {
        return json.toString();
    }
}
