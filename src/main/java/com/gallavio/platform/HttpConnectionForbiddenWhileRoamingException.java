package com.gallavio.platform;

import java.io.IOException;

/**
 * Thrown instead of making a connection while the device is roaming and the user has forbidden
 * data traffic in roaming.
 */
public class HttpConnectionForbiddenWhileRoamingException extends IOException {

    /**
     * Extends IOException, so callers that already handle I/O failures also catch it.
     */
    public HttpConnectionForbiddenWhileRoamingException() {
        super("HTTP connections are forbidden while roaming");
    }
}
