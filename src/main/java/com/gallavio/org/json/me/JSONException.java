package com.gallavio.org.json.me;

/**
 * Thrown when a JSON text cannot be parsed, or when a value is missing or of
 * the wrong type for the getter used to read it.
 */
public class JSONException extends Exception {

    /**
     * Only the message of the org.json exception is carried over; no cause is kept.
     */
    public JSONException(String message) {
        super(message);
    }
}
