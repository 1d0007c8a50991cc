package com.gallavio.sync.client;

import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncListener;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Common part of the sync sources. At beginSync the init methods of the sync mode fill the item
 * lists (all items for slow and refresh-from-client syncs, new, updated and deleted items for
 * incremental syncs); the getNext methods hand them out with their content. Received items are
 * applied one by one through addItem, updateItem and deleteItem.
 */
public abstract class BaseSyncSource implements SyncSource {

    private static final String TAG_LOG = BaseSyncSource.class.getSimpleName();

    /**
     * The listener is only stored here; SyncManager is what calls it.
     */
    protected SourceConfig config;
    protected SyncListener listener;
    protected int syncMode;

    /**
     * The init methods fill these lists at beginSync, and the getNext methods take from the front.
     * endSync empties them.
     */
    protected Vector<SyncItem> allItems = new Vector<SyncItem>();
    protected Vector<SyncItem> newItems = new Vector<SyncItem>();
    protected Vector<SyncItem> updItems = new Vector<SyncItem>();
    protected Vector<SyncItem> delItems = new Vector<SyncItem>();

    private Vector<String> pendingOrigins;
    /**
     * Volatile because cancel can be called from another thread while the sync runs.
     */
    private volatile boolean cancelled = false;

    public BaseSyncSource(SourceConfig config) {
        this.config = config;
    }

    public String getName() {
        return config.getName();
    }

    public String getSourceUri() {
        return config.getRemoteUri();
    }

    public String getType() {
        return config.getType();
    }

    public SourceConfig getConfig() {
        return config;
    }

    public int getSyncMode() {
        return config.getSyncMode();
    }

    public SyncAnchor getSyncAnchor() {
        return config.getSyncAnchor();
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    public SyncListener getListener() {
        return listener;
    }

    public Vector<String> getPendingOrigins() {
        return pendingOrigins;
    }

    public void setPendingOrigins(Vector<String> pendingOrigins) {
        this.pendingOrigins = pendingOrigins;
    }

    /**
     * A source without a context check allows every sync.
     */
    public boolean syncContextDeniesTheSync(SyncContext syncContext) {
        return false;
    }

    public void beginSync(int syncMode, boolean resume, SyncContext context) throws SyncException {
        this.syncMode = syncMode;
        // Cleared at every beginSync, so a cancel left over from the last sync does not stop this
        // one. A cancel made before beginSync is lost.
        cancelled = false;
        // Emptied so that items left by an interrupted sync are not sent again.
        allItems.removeAllElements();
        newItems.removeAllElements();
        updItems.removeAllElements();
        delItems.removeAllElements();
        // Slow (201) and refresh from client (203) send every item. Two-way (200) and one-way from
        // client (202) send only the changes.
        switch (syncMode) {
            case 201:
            case 203:
                initAllItems();
                break;
            case 200:
            case 202:
                initNewItems();
                initUpdItems();
                initDelItems();
                break;
            default:
                // One-way and refresh from the server: nothing is sent
                break;
        }
    }

    public void endSync() throws SyncException {
        allItems.removeAllElements();
        newItems.removeAllElements();
        updItems.removeAllElements();
        delItems.removeAllElements();
    }

    /**
     * Applies each item with addItem, updateItem or deleteItem according to its state. An item
     * that fails with a NonBlockingSyncException gets status 1 and the others go on; an item
     * still waiting on the server (code 419) stops the batch.
     */
    public void applyChanges(Vector<SyncItem> syncItems) throws SyncException {
        for (int i = 0; i < syncItems.size(); ++i) {
            SyncItem item = syncItems.elementAt(i);
            // Checked before each item, so a cancel stops between items. Items already applied
            // keep their status; the rest get none.
            cancelIfNeeded();
            int status;
            try {
                if (item.getState() == 'N') {
                    status = addItem(item);
                } else if (item.getState() == 'U') {
                    status = updateItem(item);
                } else {
                    // Any state other than N or U is taken as a delete, by key only.
                    status = deleteItem(item.getKey());
                }
            } catch (NonBlockingSyncException se) {
                // Code 419 stops the whole batch. The item gets status 4, and the items after it
                // are not applied and get no status.
                if (se.getCode() == 419) {
                    item.setSyncStatus(4);
                    throw se;
                }
                Log.error(TAG_LOG, "Cannot apply change for item " + item.getKey(), se);
                // Other non-blocking failures mark the item with status 1 and let the batch go on.
                // A plain SyncException stops the batch, and that item gets no status.
                status = 1;
            }
            item.setSyncStatus(status);
        }
    }

    /**
     * Nothing is tracked here, so the outcome of sent items needs no bookkeeping.
     */
    public void applyItemsStatus(Vector itemsStatus) throws SyncException {
    }

    public SyncItem getNextItem() throws SyncException {
        return nextWithContent(allItems);
    }

    public SyncItem getNextNewItem() throws SyncException {
        return nextWithContent(newItems);
    }

    public SyncItem getNextUpdatedItem() throws SyncException {
        return nextWithContent(updItems);
    }

    public SyncItem getNextDeletedItem() throws SyncException {
        cancelIfNeeded();
        if (delItems.isEmpty()) {
            return null;
        }
        // Deleted items are handed out as they are, with no getItemContent call.
        return delItems.remove(0);
    }

    private SyncItem nextWithContent(Vector<SyncItem> items) throws SyncException {
        cancelIfNeeded();
        if (items.isEmpty()) {
            return null;
        }
        // Content is loaded only when the item is handed out, so only one item's content is held
        // at a time.
        return getItemContent(items.remove(0));
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Throws the cancel exception (code 5) once cancel has been called during this sync.
     */
    protected void cancelIfNeeded() throws SyncException {
        if (cancelled) {
            throw new SyncException(5, "Sync cancelled");
        }
    }

    protected abstract void initAllItems() throws SyncException;

    protected abstract void initNewItems() throws SyncException;

    protected abstract void initUpdItems() throws SyncException;

    protected abstract void initDelItems() throws SyncException;

    /**
     * Fills the item (key and state only) with its content before it is sent.
     */
    protected abstract SyncItem getItemContent(SyncItem item) throws SyncException;

    protected abstract int addItem(SyncItem item) throws SyncException;

    protected abstract int updateItem(SyncItem item) throws SyncException;

    public abstract int deleteItem(String key) throws SyncException;
}
