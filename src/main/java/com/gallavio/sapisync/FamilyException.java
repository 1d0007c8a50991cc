package com.gallavio.sapisync;

/**
 * A server API error of the family calls.
 */
public class FamilyException extends SapiException {

    public FamilyException(String code, String message) {
        // Adds nothing to SapiException, so catching it selects only errors from the family calls.
        super(code, message);
    }
}
