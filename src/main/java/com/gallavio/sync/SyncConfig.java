package com.gallavio.sync;

/**
 * Settings shared by every sync session: the sync URL and the account's credentials that the
 * SyncML sessions use, and the client nonce, the last one the server gave for the nonce
 * authentication; the configuration saves it after each sync.
 */
public class SyncConfig {

    public String syncUrl;
    public String userName;
    public String password;
    /**
     * A public, mutable field: each sync replaces the nonce, and the configuration saves it.
     */
    public String clientNonce;

    public SyncConfig() {
    }
}
