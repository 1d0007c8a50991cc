package com.gallavio.sapisync;

import java.io.IOException;

/**
 * The server refused the session (HTTP 401) and logging in again did not help.
 */
public class NotAuthorizedCallException extends IOException {

    public NotAuthorizedCallException() {
        // This is a checked exception, unlike SapiException, so callers must declare or handle it.
        super();
    }

    public NotAuthorizedCallException(String msg) {
        super(msg);
    }
}
