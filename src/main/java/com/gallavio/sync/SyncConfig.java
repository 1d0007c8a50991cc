package com.gallavio.sync;

/**
 * Settings shared by every sync session. The client nonce is the last one the server gave for
 * the nonce authentication; the configuration saves it after each sync.
 */
public class SyncConfig {

    public String clientNonce;

    public SyncConfig() {
    }
}
