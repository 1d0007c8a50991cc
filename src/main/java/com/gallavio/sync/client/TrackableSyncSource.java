package com.gallavio.sync.client;

import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A sync source whose local changes come from a ChangesTracker: the tracker gives the keys of
 * the new, updated and deleted items, the source builds their content, and the tracker is told
 * what the server took.
 */
public abstract class TrackableSyncSource extends BaseSyncSource {

    private static final String TAG_LOG = TrackableSyncSource.class.getSimpleName();

    protected ChangesTracker tracker;

    private Enumeration allKeys;
    private Enumeration newKeys;
    private Enumeration updKeys;
    private Enumeration delKeys;

    public TrackableSyncSource(SourceConfig config, ChangesTracker tracker) {
        super(config);
        this.tracker = tracker;
        // Registers the source with the tracker, so the tracker can reach it.
        if (tracker != null) {
            tracker.setSyncSource(this);
        }
    }

    public ChangesTracker getTracker() {
        return tracker;
    }

    /**
     * The tracker computes the changes first; then the keys of the mode are taken. A refresh
     * from the server first removes the local items when the source allows it.
     */
    public void beginSync(int syncMode, boolean resume, SyncContext context) throws SyncException {
        // Cleared first, so a failing tracker.begin leaves no keys from the previous sync.
        allKeys = null;
        newKeys = null;
        updKeys = null;
        delKeys = null;
        // Must come before super.beginSync, because the init methods it calls read the tracker's
        // enumerations.
        tracker.begin(syncMode, resume);
        // In a refresh from the server (205), local items are deleted before any received item is
        // applied, and only when the source allows it.
        if (syncMode == 205 && isDeleteAllItemsAllowed()) {
            deleteAllItems();
        }
        super.beginSync(syncMode, resume, context);
    }

    public void endSync() throws SyncException {
        super.endSync();
        allKeys = null;
        newKeys = null;
        updKeys = null;
        delKeys = null;
        // The tracker ends after the lists and keys of the sync are dropped.
        tracker.end();
    }

    protected void initAllItems() throws SyncException {
        allKeys = getAllItemsKeys();
    }

    protected void initNewItems() throws SyncException {
        newKeys = tracker.getNewItems();
    }

    protected void initUpdItems() throws SyncException {
        updKeys = tracker.getUpdatedItems();
    }

    protected void initDelItems() throws SyncException {
        delKeys = tracker.getDeletedItems();
    }

    public SyncItem getNextItem() throws SyncException {
        // Every item of a slow or refresh sync is sent with state N.
        return nextItem(allKeys, 'N');
    }

    public SyncItem getNextNewItem() throws SyncException {
        return nextItem(newKeys, 'N');
    }

    public SyncItem getNextUpdatedItem() throws SyncException {
        return nextItem(updKeys, 'U');
    }

    public SyncItem getNextDeletedItem() throws SyncException {
        cancelIfNeeded();
        // delKeys is null in modes that send no changes, so the loop returns null at once.
        while (delKeys != null && delKeys.hasMoreElements()) {
            String key = (String) delKeys.nextElement();
            if (!filterOutgoingItem(key, true)) {
                // A deleted item carries only its key and type, with no content.
                return new SyncItem(key, getType(), 'D', null);
            }
        }
        return null;
    }

    private SyncItem nextItem(Enumeration keys, char state) throws SyncException {
        cancelIfNeeded();
        while (keys != null && keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Filtered keys are skipped; content is built only for the keys that are sent.
            if (!filterOutgoingItem(key, false)) {
                return getItemContent(new SyncItem(key, getType(), state, null));
            }
        }
        return null;
    }

    /**
     * Returns true if the item with the given key must not be sent to the server.
     */
    public boolean filterOutgoingItem(String key, boolean removed) {
        return tracker.filterItem(key, removed);
    }

    /**
     * The item was received and stored: the tracker must not see it as a local change.
     */
    protected int updateTracker(SyncItem item) throws SyncException {
        try {
            tracker.removeItem(item);
        } catch (TrackerException te) {
            Log.error(TAG_LOG, "Cannot update tracker for item " + item.getKey(), te);
            // Any tracker failure becomes code 10, which SyncReport reports as status 158.
            throw new SyncException(10, "Cannot update tracker");
        }
        return 0;
    }

    public int deleteItem(String key) throws SyncException {
        // Here a delete only tells the tracker and always returns status 0.
        return updateTracker(new SyncItem(key, getType(), 'D', null));
    }

    public void applyItemsStatus(Vector itemsStatus) throws SyncException {
        tracker.setItemsStatus(itemsStatus);
    }

    public abstract int getAllItemsCount() throws SyncException;

    public abstract Enumeration getAllItemsKeys() throws SyncException;

    protected abstract void deleteAllItems();

    protected abstract boolean isDeleteAllItemsAllowed();
}
