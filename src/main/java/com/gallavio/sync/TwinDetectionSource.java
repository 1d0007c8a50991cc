package com.gallavio.sync;

/**
 * A source that can tell when an item coming from the server is already stored locally.
 */
public interface TwinDetectionSource {

    /**
     * Returns the item with its key set to the local twin's key, or null if there is no twin.
     */
    SyncItem findTwin(SyncItem item);
}
