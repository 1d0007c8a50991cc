package com.gallavio.sync;

/**
 * Gives the address of the server in use; the server API lives under its scheme, host and port.
 */
public interface ServerUrlProvider {

    /**
     * The full URL; callers use only its scheme, host and port.
     */
    String getSyncUrl();
}
