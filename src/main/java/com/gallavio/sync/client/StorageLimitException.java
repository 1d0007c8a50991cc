package com.gallavio.sync.client;

/**
 * Storing an item of the given size would go past the storage limit of the device.
 */
public class StorageLimitException extends Exception {

    /**
     * SyncReport.setError finds this anywhere in the cause chain of a sync error and reports
     * status 154.
     */
    private final long size;
    private final StorageLimit limit;

    public StorageLimitException(long size, StorageLimit limit) {
        super("Not enough storage for " + size + " bytes");
        this.size = size;
        this.limit = limit;
    }

    public long getSize() {
        return size;
    }

    public StorageLimit getLimit() {
        return limit;
    }
}
