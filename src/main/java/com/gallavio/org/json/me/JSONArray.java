package com.gallavio.org.json.me;

/**
 * An ordered sequence of JSON values, the array counterpart of JSONObject and
 * backed the same way by the platform's org.json. The put methods append and
 * never fail; the getX methods throw JSONException on a missing index, a null
 * value or a value of the wrong type.
 */
public class JSONArray {

    /**
     * The backing org.json array. It is package-private so that JSONObject.unwrap can store it
     * directly; a wrapper made from it writes through to it.
     */
    final org.json.JSONArray json;

    public JSONArray() {
        json = new org.json.JSONArray();
    }

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    /**
     * @return the value at the index; objects and arrays come back as
     * JSONObject and JSONArray, whole numbers as Integer or Long
     */
    public Object get(int index) throws JSONException {
        try {
            // wrap turns nested org.json objects and arrays into this package's types. Other
            // values pass through unchanged.
            return JSONObject.wrap(json.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String getString(int index) throws JSONException {
        // isNull is true both for an index out of range and for a JSON null, so both fail here
        // before any conversion.
        if (json.isNull(index)) {
            throw new JSONException("JSONArray[" + index + "] is missing or null");
        }
        try {
            return json.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            // A new wrapper over the same nested array element, so changes made through it show in
            // this array.
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * @return the value as text, or "" if the index is out of range
     */
    public String optString(int index) {
        return json.optString(index);
    }

    /**
     * @return the object at the index, or null if there is none
     */
    public JSONObject optJSONObject(int index) {
        org.json.JSONObject value = json.optJSONObject(index);
        return value == null ? null : new JSONObject(value);
    }

    public JSONArray put(int value) {
        json.put(value);
        return this;
    }

    public JSONArray put(long value) {
        json.put(value);
        return this;
    }

    public JSONArray put(Object value) {
        // unwrap stores the backing org.json value itself, so later changes to that JSONObject or
        // JSONArray show here.
        json.put(JSONObject.unwrap(value));
        return this;
    }

    /**
     * @return the compact JSON text of this array
     */
    @Override
    public String toString() {
        return json.toString();
    }
}
