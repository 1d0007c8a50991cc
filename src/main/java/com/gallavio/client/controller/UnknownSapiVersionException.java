package com.gallavio.client.controller;

/**
 * Thrown when a feature check needs the server API version and the configuration does not know
 * it yet.
 */
public class UnknownSapiVersionException extends Exception {

    /**
     * Checked, so every caller must decide how a feature check ends without the version.
     */
    public UnknownSapiVersionException(String message) {
        super(message);
    }
}
