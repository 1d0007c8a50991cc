package com.gallavio.sync.client;

import com.gallavio.sync.SyncItem;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps track of the local changes of a TrackableSyncSource between syncs: which items are new,
 * updated or deleted since the last sync, and which of them the server has taken.
 */
public interface ChangesTracker {

    void setSyncSource(TrackableSyncSource source);

    /**
     * Computes the changes for a sync in the given mode.
     */
    void begin(int syncMode, boolean resuming) throws TrackerException;

    void end() throws TrackerException;

    /**
     * Keys of the new items, or null if none are tracked in this mode.
     */
    Enumeration getNewItems() throws TrackerException;

    Enumeration getUpdatedItems() throws TrackerException;

    Enumeration getDeletedItems() throws TrackerException;

    int getNewItemsCount() throws TrackerException;

    int getUpdatedItemsCount() throws TrackerException;

    int getDeletedItemsCount() throws TrackerException;

    /**
     * Takes the outcome (a vector of ItemStatus) of the items sent to the server.
     */
    void setItemsStatus(Vector itemsStatus) throws TrackerException;

    /**
     * Forgets the change of the given item, as it is now in sync.
     */
    boolean removeItem(SyncItem item) throws TrackerException;

    /**
     * Drops everything the tracker knows.
     */
    void empty() throws TrackerException;

    /**
     * Marks every item as in sync.
     */
    void reset() throws TrackerException;

    boolean hasChangedSinceLastSync(String key, long ts);

    boolean supportsResume();

    /**
     * Whether the item with the given key must be left out of the sync.
     */
    boolean filterItem(String key, boolean local);
}
