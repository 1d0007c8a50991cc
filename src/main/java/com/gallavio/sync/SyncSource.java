package com.gallavio.sync;

import com.gallavio.client.source.Label;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One kind of data the sync manager exchanges with the server. The manager calls beginSync,
 * hands over the received items with applyChanges, takes the local changes with the getNext
 * methods, reports their outcome with applyItemsStatus and ends with endSync.
 */
public interface SyncSource {

    String getName();

    /**
     * The remote URI of the source, e.g. "picture".
     */
    String getSourceUri();

    /**
     * The mime type of the items.
     */
    String getType();

    SourceConfig getConfig();

    int getSyncMode();

    SyncAnchor getSyncAnchor();

    /**
     * SyncManager calls this listener's endSession after each sync that was not denied by its
     * context, whether the sync failed or not.
     */
    void setListener(SyncListener listener);

    SyncListener getListener();

    /**
     * The origins whose items must be fetched from the start at the next sync; null for none.
     */
    void setPendingOrigins(Vector<String> pendingOrigins);

    void updateLabelSetId(Label label);

    void initializeLabels(Map<Long, String> labelsWithNames, Map<Long, List<Long>> labelsToItems);

    /**
     * Whether the given context forbids this sync (for example the bandwidth saver).
     */
    boolean syncContextDeniesTheSync(SyncContext syncContext);

    /**
     * The mode given here can differ from getSyncMode. SyncManager passes the mode the server
     * answered with.
     */
    void beginSync(int syncMode, boolean resume, SyncContext context) throws SyncException;

    void endSync() throws SyncException;

    /**
     * Stores the items received from the server; each gets its sync status set.
     */
    void applyChanges(Vector<SyncItem> syncItems) throws SyncException;

    /**
     * Takes the outcome of the items sent to the server, a vector of ItemStatus.
     */
    void applyItemsStatus(Vector itemsStatus) throws SyncException;

    /**
     * Next item of a slow or refresh sync, null when there are no more.
     */
    SyncItem getNextItem() throws SyncException;

    /**
     * The next three return null when there are no more items. SyncManager calls them only in
     * two-way and one-way-from-client syncs.
     */
    SyncItem getNextNewItem() throws SyncException;

    SyncItem getNextUpdatedItem() throws SyncException;

    SyncItem getNextDeletedItem() throws SyncException;

    /**
     * Asks the source to stop the sync in progress.
     */
    void cancel();
}
