package com.gallavio.util;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;

import java.io.IOException;

/**
 * Hands out opened HTTP connections. The connections come from the
 * HttpConnectionFactory set at start up, or straight from the platform when
 * none is set.
 */
public class ConnectionManager {

    /**
     * Created on first use; getInstance is synchronized, so two threads can't each create one.
     */
    private static ConnectionManager instance = null;

    private volatile HttpConnectionFactory httpConnectionFactory = null;

    private ConnectionManager() {
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Passing null goes back to the platform connections for later calls.
     */
    public void setHttpConnectionFactory(HttpConnectionFactory httpConnectionFactory) {
        this.httpConnectionFactory = httpConnectionFactory;
    }

    /**
     * Creates a connection and opens it on the given url; the caller sets the
     * method and headers, executes it and closes it.
     */
    public HttpConnectionAdapter openHttpConnection(String url) throws IOException {
        // Reads the volatile field once, so a concurrent setHttpConnectionFactory can't change it
        // between the null check and the call.
        HttpConnectionFactory factory = httpConnectionFactory;
        HttpConnectionAdapter connection = factory != null ? factory.createHttpConnection()
                : PlatformFactory.createHttpConnectionAdapter();
        connection.open(url);
        return connection;
    }
}
