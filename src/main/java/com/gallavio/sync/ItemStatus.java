package com.gallavio.sync;

/**
 * The outcome of sending one item to the server: its local key and a status, 0 for success.
 */
public class ItemStatus {

    private final String key;
    private final int status;

    /**
     * Status 0 means success; any other value is a failure for this key only.
     */
    public ItemStatus(String key, int status) {
        this.key = key;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public int getStatus() {
        return status;
    }
}
