package com.gallavio.util;

import com.gallavio.platform.HttpConnectionAdapter;

/**
 * Creates the HTTP connections the ConnectionManager hands out, set up as the
 * application needs (user agent, SSL options, headers).
 */
public interface HttpConnectionFactory {

    /**
     * @return a new connection, not yet opened
     */
    HttpConnectionAdapter createHttpConnection();
}
