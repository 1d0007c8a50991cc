package com.gallavio.sapisync;

import java.io.IOException;

/**
 * The server does not offer the call (HTTP 404 or 501).
 */
public class NotSupportedCallException extends IOException {

    public NotSupportedCallException() {
        // It is an IOException, so any catch of IOException also takes it.
        super();
    }

    public NotSupportedCallException(String msg) {
        super(msg);
    }
}
