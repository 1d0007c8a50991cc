/*
 * Keeps a local metadata table of family media items in step with server changes. Server items
 * arrive as MediaSyncItem objects and become tuples: common columns (media type, owner, posting
 * date) are written first, then type-specific columns through a TupleFiller chosen by media type.
 * Single changes go through addItem, updateItem and deleteItem, while applyChanges batches
 * inserts, updates and deletes into one bulk call on the table and then writes back assigned keys
 * and status. Both delete paths also remove the item's local thumbnail and preview files.
 * refreshItemMetadata fetches one item by guid from a freshly built remote retriever and rewrites
 * its row, and endSync walks the ordered view for per-item pending work.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.client.source.TupleFillerFactory;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.FileAdapter;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.ThumbnailsUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Sync source that exchanges no binaries and supports no labels; it only stores metadata received
 * from the server.
 */
public class FamilySyncSource extends BaseSyncSource implements ItemMetadataRefresher, SapiSyncSource {

    private static final String TAG_LOG = FamilySyncSource.class.getSimpleName();

    public static final String FAMILY_DATA_TAG = "family";
    private static final String PREVIEW_SUFFIX = "preview";

    /**
     * Size part of thumbnail file names, giving names such as "thumb_small_42_v4".
     */
    private static final String THUMBNAIL_SUFFIX = "small";

    /**
     * Table owned by familyItemsMetadata; applyChanges opens it before queuing operations and
     * closes it in a finally block.
     */
    private final Table metadataTable;
    private String tempDataDirectory;
    /**
     * Base directory for thumbnail paths built by composeThumbnailFullName, also handed to each
     * ItemPreviewDownloader with the temp directory.
     */
    private String thumbnailsDataDirectory;

    private final FamilyItemsMetadata familyItemsMetadata;
    private final TupleFillerFactory tupleFillerFactory;
    private final Configuration configuration;
    private final TaskExecutor taskExecutor;

    /**
     * Configuration and the network task executor are read from the controller once here; the
     * controller itself is not kept.
     */
    public FamilySyncSource(SourceConfig config, FamilyItemsMetadata familyItemsMetadata, TupleFillerFactory tupleFillerFactory,
            String thumbnailsDataDirectory, String tempDataDirectory, Controller controller) {
        super(config);
        this.familyItemsMetadata = familyItemsMetadata;

        this.metadataTable = familyItemsMetadata.getMetadataTable();
        this.tupleFillerFactory = tupleFillerFactory;
        this.configuration = controller.getConfiguration();
        this.taskExecutor = controller.getNetworkTaskExecutor();

        this.thumbnailsDataDirectory = thumbnailsDataDirectory;
        this.tempDataDirectory = tempDataDirectory;
    }

    /**
     * The four init hooks do nothing, so this source collects no local new, updated, deleted or
     * full item lists to send.
     */
    protected void initNewItems() throws SyncException {
    }

    protected void initUpdItems() throws SyncException {
    }

    protected void initAllItems() throws SyncException {
    }

    protected void initDelItems() throws SyncException {
    }

    /**
     * Add a new item. Called when an item is added on the server.
     * @param syncItem
     * @return the result of the operation
     * @throws SyncException
     */
    public int addItem(SyncItem syncItem) throws SyncException {

        // A fresh tuple is filled with update=false, stored, and reported; the result is always 0.
        Tuple tuple = familyItemsMetadata.createEmptyTuple();
        populateTupleWithMetadata(tuple, (MediaSyncItem) syncItem, false);

        familyItemsMetadata.addItem(tuple);

        itemReceived(tuple, 0);
        return 0;
    }

    /**
     * Updates a item. Called when an item is modified on the server.
     * @param syncItem
     * @return the result of the operation
     * @throws SyncException
     */
    public int updateItem(SyncItem syncItem) throws SyncException {
        // Returns 0 when the row was rewritten and 2 only when the internal update yields no
        // tuple.
        Tuple updateItemInternal = updateItemInternal(syncItem);
        int status = 0;
        if (updateItemInternal != null) {
            itemReceived(updateItemInternal, 0);
        } else {
            status = 2;
        }

        return status;
    }

    /**
     * Rewrites only the remote URL columns of an existing row, leaving other metadata untouched; a
     * non-numeric key becomes a NonBlockingSyncException with code 10.
     */
    private TranscodedVersion updateItemTemporaryMetadataInternal(SyncItem syncItem) throws SyncException {

        try {
            Long id = Long.parseLong(syncItem.getKey());
            Tuple tuple = familyItemsMetadata.getItem(id);

            populateTupleWithTemporaryMetadata(tuple, (MediaSyncItem) syncItem, true);

            familyItemsMetadata.updateItem(tuple);

            return TranscodedVersion.from((MediaSyncItem) syncItem);
        } catch (NumberFormatException nfe) {
            Log.error(TAG_LOG, "Invalid format for item key: " + syncItem.getKey(), nfe);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    private Tuple updateItemInternal(SyncItem syncItem) throws SyncException {
        // Single-item updates notify table observers by default.
        return updateItemInternal(syncItem, true);
    }

    /**
     * The item key is the local row id as text, e.g. "42" loads row 42; a key like "abc" throws
     * NumberFormatException, rethrown as a non-blocking code 10 error so the sync can go on.
     */
    private Tuple updateItemInternal(SyncItem syncItem, boolean notifyObservers) throws SyncException {
        try {
            Long id = Long.parseLong(syncItem.getKey());
            Tuple tuple = familyItemsMetadata.getItem(id);

            populateTupleWithMetadata(tuple, (MediaSyncItem) syncItem, true);

            familyItemsMetadata.updateItem(tuple, notifyObservers);

            return tuple;
        } catch (NumberFormatException nfe) {
            Log.error(TAG_LOG, "Invalid format for item key: " + syncItem.getKey(), nfe);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    /**
     * Delete an item. Called when an item is deleted on the server.
     * @param luid
     * @return the result of the operation
     * @throws SyncException
     */
    public int deleteItem(String luid) throws SyncException {
        try {
            // The row is read before it is deleted because the thumbnail and preview paths live in
            // it and are gone once the row is removed.
            Tuple item = familyItemsMetadata.getItem(Long.valueOf(luid));
            deleteLocalPreviewAndThumbnail(item);
            familyItemsMetadata.deleteItem(Long.valueOf(luid));

            return 0;
        } catch (NumberFormatException nfe) {
            Log.error(TAG_LOG, "Invalid format for item key: " + luid, nfe);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
    }

    /**
     * Apply the list of changes to the datastore. The array changeItems
     * contains all the pending changes from the server plus the new items
     * received from the server. It is the job of this method to apply these
     * changes in the appropriate way to the datastore.
     * @param syncItems the items with the pending changes and the new items
     * @throws SyncException
     */
    public void applyChanges(Vector syncItems) throws SyncException {
        // Non-numeric keys in this path are not rethrown: per-item failures are logged and the
        // item is skipped, and a failed bulk call leaves every item without a new key or status.
        try {
            // Prepare bulk operations
            metadataTable.open();
            // operations and opItems are parallel lists: index i in each refers to the same sync
            // item, which the loop below relies on.
            Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();
            Vector<SyncItem> opItems = new Vector<SyncItem>();
            SyncItem syncItem;
            for (int i = 0; i < syncItems.size(); i++) {
                syncItem = (SyncItem) syncItems.elementAt(i);
                int opCount = operations.size();

                try {
                    // 'N' queues an insert, 'U' an update, and any other state is treated as a
                    // delete.
                    if (syncItem.getState() == 'N') {
                        createAddOperation(syncItem, operations);
                    } else if (syncItem.getState() == 'U') {
                        createUpdateOperation(syncItem, operations);
                    } else {
                        createDeleteOperation(syncItem.getKey(), operations);
                        // Local files are removed as soon as the delete is queued, before the bulk
                        // call runs, so they go even if the bulk operation later fails.
                        Tuple item = familyItemsMetadata.getItem(Long.valueOf(syncItem.getKey()));
                        deleteLocalPreviewAndThumbnail(item);
                    }
                } catch (Exception e) {
                    // A failing item is logged and skipped; the size check below then keeps it out
                    // of opItems.
                    Log.error(TAG_LOG, "Non blocking exception while applying change", e);
                }
                // Pairs an item with its operation only if one was queued, e.g. for [N ok, U
                // fails, D ok] the count goes 0→1, 1→1, 1→2 and opItems becomes [first, third].
                if (operations.size() > opCount) {
                    opItems.addElement(syncItem);
                }
            }
            try {
                metadataTable.bulkOperations(operations);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to apply operations", ex);
                // Clearing the list makes the loop in finally process nothing, so no item is given
                // a key or status after a failed bulk call.
                operations.removeAllElements();
            } finally {

                // Update keys and status of the processed items
                for (int i = 0; i < operations.size(); i++) {
                    // Runs in finally so keys and status are set whenever the bulk call succeeded.
                    Table.BulkOperation op = operations.elementAt(i);
                    SyncItem curSynItem = opItems.elementAt(i);
                    Tuple itemTuple = op.getTuple();

                    // New items take the key assigned to the inserted tuple, as a string.
                    if (curSynItem.getState() == 'N') {
                        curSynItem.setKey(itemTuple.getKey().toString());
                    }
                    // TODO: check the status of the metadata operation
                    curSynItem.setSyncStatus(0);

                    // Only inserted and updated items are reported; deletes are not.
                    if (curSynItem.getState() == 'N' || curSynItem.getState() == 'U') {
                        itemReceived(itemTuple, curSynItem.getSyncStatus());
                    }
                }
            }

        } catch (IOException ioe) {
            // Reached when the table cannot be opened; nothing is applied and no item status is
            // changed.
            Log.error(TAG_LOG, "Cannot access metadata table", ioe);
        } finally {
            try {
                // Close is always attempted and any error from it is ignored.
                metadataTable.close();
            } catch (Exception e) {
                // Empty
            }
        }
    }

    /**
     * Builds the insert tuple with update=false, as addItem does.
     */
    private void createAddOperation(SyncItem syncItem, Vector<Table.BulkOperation> operations) {

        Tuple tuple = familyItemsMetadata.createEmptyTuple();
        populateTupleWithMetadata(tuple, (MediaSyncItem) syncItem, false);

        Table.BulkOperation op = metadataTable.new BulkOperation(Table.BulkOperation.INSERT, tuple);
        operations.addElement(op);
    }

    /**
     * Loads the existing row and overwrites its fields so the queued UPDATE carries the full
     * tuple; bad keys are rethrown as code 10 errors.
     */
    private void createUpdateOperation(SyncItem syncItem, Vector<Table.BulkOperation> operations) {
        try {
            Long id = Long.parseLong(syncItem.getKey());
            Tuple tuple = familyItemsMetadata.getItem(id);

            populateTupleWithMetadata(tuple, (MediaSyncItem) syncItem, true);

            Table.BulkOperation op = metadataTable.new BulkOperation(Table.BulkOperation.UPDATE, tuple);
            operations.addElement(op);

        } catch (NumberFormatException nfe) {
            Log.error(TAG_LOG, "Invalid format for item key: " + syncItem.getKey(), nfe);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

    }

    private void createDeleteOperation(String key, Vector<Table.BulkOperation> operations) {
        try {
            // Deletes are queued by key string without loading the row; a NumberFormatException
            // here is logged and nothing is queued.
            Table.BulkOperation op = metadataTable.new BulkOperation(Table.BulkOperation.DELETE, key);
            operations.addElement(op);
        } catch (NumberFormatException nfe) {
            Log.error(TAG_LOG, "Invalid format for item key: " + key, nfe);
        }
    }

    /**
     * Ends the sync and performs the pending operations on the stored items.
     * @throws SyncException
     */
    @Override
    public void endSync() throws SyncException {

        // The base end-of-sync work runs before the per-item pending operations.
        super.endSync();

        performPendingOperations();
    }

    /**
     * Does nothing; a running sync is not interrupted.
     */
    public void cancel() {
    }

    /**
     * Refresh metadata for the passed item
     * @param item
     */
    public Tuple refreshItemMetadata(Tuple item) {
        // Observers are notified by default.
        return refreshItemMetadata(item, true);
    }

    /**
     * Refresh metadata for the passed item
     * @param item
     * @param notifyObservers whether table observers need to be notified
     */
    public Tuple refreshItemMetadata(Tuple item, boolean notifyObservers) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemMetadata " + item.getKey());
        }
        // The remote item is looked up by the guid column; an undefined guid gives null.
        String remoteId = item.getStringFieldOrNullIfUndefined(metadataTable.getColIndexOrThrow("guid"));
        try {
            // A new handler and retriever are built on every call, so each refresh makes its own
            // remote request.
            SapiSyncHandler sapiSyncHandler = createSapiSyncHandler(configuration);
            SapiRemoteItemsRetriever sapiRemoteItemsRetriever = createSapiRemoteItemsRetriever(sapiSyncHandler);

            SapiRemoteItemsRetriever.RemoteItemInfo remoteItemInfo = sapiRemoteItemsRetriever.getItem(remoteId);
            // All three levels must be present; otherwise the item is returned unchanged.
            if (remoteItemInfo != null && remoteItemInfo.singleItem != null && remoteItemInfo.singleItem.item != null) {
                // The remote JSON is wrapped as an update keyed by the local row id, so
                // updateItemInternal rewrites that same row.
                SyncItem syncItem = createSyncItem(String.valueOf(item.getKey()), getType(), 'U', null,
                        remoteItemInfo.singleItem.item, remoteItemInfo.singleItem.serverUrl);
                item = updateItemInternal(syncItem, notifyObservers);
            }
        } catch (Exception e) {
            // Any failure, remote or local, is logged and the original tuple is returned.
            Log.error(TAG_LOG, "Failed to refresh metadata for guid: " + remoteId);
        }

        return item;
    }

    /**
     * Like refreshItemMetadata but only rewrites URL columns; returns null when the item is not
     * found remotely or any step fails.
     */
    public TranscodedVersion refreshItemTemporaryMetadata(Tuple item) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemMetadata " + item.getKey());
        }
        String itemGuid = item.getStringFieldOrNullIfUndefined(metadataTable.getColIndexOrThrow("guid"));

        TranscodedVersion xcoded = null;
        try {
            SapiSyncHandler sapiSyncHandler = createSapiSyncHandler(configuration);
            SapiRemoteItemsRetriever sapiRemoteItemsRetriever = createSapiRemoteItemsRetriever(sapiSyncHandler);

            SapiRemoteItemsRetriever.RemoteItemInfo remoteItemInfo = sapiRemoteItemsRetriever.getItem(itemGuid);
            if (remoteItemInfo != null && remoteItemInfo.singleItem != null && remoteItemInfo.singleItem.item != null) {
                MediaSyncItem syncItem = (MediaSyncItem) createSyncItem(String.valueOf(item.getKey()), getType(), 'U', null,
                        remoteItemInfo.singleItem.item, remoteItemInfo.singleItem.serverUrl);
                updateItemTemporaryMetadataInternal(syncItem);
                xcoded = TranscodedVersion.from(syncItem);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.error(TAG_LOG, "Failed to refresh metadata for guid: " + itemGuid);
        }

        return xcoded;
    }

    /**
     * Factory hook so subclasses can supply a different handler.
     */
    protected SapiSyncHandler createSapiSyncHandler(Configuration configuration) {
        return new SapiSyncHandler(configuration);
    }

    /**
     * Called for each item received from the server. Does nothing in this source.
     * @param itemTuple the received item
     * @param status the sync status of the item
     */
    private void itemReceived(Tuple itemTuple, int status) {
    }

    private void performPendingOperations() throws SyncException {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Perform pending operations");
        }

        QueryResult qr = null;
        try {
            // Only the _id column is requested from the ordered view, so column 0 of each result
            // is the row id.
            qr = (new FamilyOrderedView(familyItemsMetadata)).getItems(new String[] { "_id" });
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                Long itemId = item.getLongField(0);
                // The full row is loaded by id before the hook runs, since the query result holds
                // only the id.
                performPendingOperationsForItem(familyItemsMetadata.getItem(itemId));
            }
        } finally {
            if (qr != null) {
                // The query result is closed even if a hook throws.
                qr.close();
            }
        }
    }

    /**
     * Returns an ItemPreviewDownloader instance for the download of an item preview
     * to the local cache folder
     * @param item
     */
    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        // The downloader gets this source so it can call back into it for paths and metadata.
        return new ItemPreviewDownloader(item, this.metadataTable, tempDataDirectory, thumbnailsDataDirectory, this);
    }

    /**
     * Per-item hook run at end of sync; empty here.
     */
    protected void performPendingOperationsForItem(Tuple item) {
    }

    /**
     * @param tuple the tuple to populate
     * @param item the item to populate from
     */
    private void populateTupleWithMetadata(Tuple tuple, MediaSyncItem item, boolean update) {
        // Common columns are written before the typed filler, so any column the filler also sets
        // ends up with the filler's value.
        populateTupleWithFamilyMetadata(tuple, item, update);
        populateTupleWithTypedMetadata(tuple, item, update);
    }

    private void populateTupleWithTemporaryMetadata(Tuple tuple, MediaSyncItem item, boolean update) {
        MediaJSONObject mjo = item.getMediaJSONObject();
        // Index 0 of the extracted array is stored as the thumbnail URL and index 1 as the preview
        // URL.
        String [] t = ThumbnailsUtil.extractThumbnailsUrls(mjo);

        tuple.setField(tuple.getColIndexOrThrow("item_remote_url"), mjo.getUrl());
        tuple.setField(tuple.getColIndexOrThrow("thumbnail_remote_url"), t[0]);
        tuple.setField(tuple.getColIndexOrThrow("preview_remote_url"), t[1]);
    }

    private void populateTupleWithFamilyMetadata(Tuple tuple, MediaSyncItem item, boolean update) {
        MediaJSONObject mjo = item.getMediaJSONObject();

        tuple.setField(tuple.getColIndexOrThrow("media_type"), mjo.getMediaType());
        tuple.setField(tuple.getColIndexOrThrow("owner"), mjo.getOwner());
        tuple.setField(tuple.getColIndexOrThrow("posting_date"), mjo.getPostingDate());

    }

    private void populateTupleWithTypedMetadata(Tuple tuple, MediaSyncItem item, boolean update) {
        MediaJSONObject mjo = item.getMediaJSONObject();
        // The filler is chosen by the item's media type, so each type writes its own columns.
        TupleFiller filler = tupleFillerFactory.createTupleFiller(mjo.getMediaType());
        filler.populateTupleWithMetadata(tuple, item, update);
    }

    /**
     * Each path column is checked for undefined first; an item may have a thumbnail, a preview,
     * both or neither.
     */
    protected void deleteLocalPreviewAndThumbnail(Tuple itemTuple) {
        int columnIndex = itemTuple.getColIndexOrThrow("thumbnail_path");
        if (!itemTuple.isUndefined(columnIndex)) {
            String thumbURL = itemTuple.getStringField(columnIndex);
            deleteFile(thumbURL);
        }

        columnIndex = itemTuple.getColIndexOrThrow("preview_path");

        if (!itemTuple.isUndefined(columnIndex)) {
            String previewURL = itemTuple.getStringField(columnIndex);
            deleteFile(previewURL);
        }
    }

    /**
     * Deletes the file at the given path or file:// URL.
     *
     * @param fileName filename
     */
    private void deleteFile(String fileName) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "deleteFile: " + fileName);
        }
        String s = extractFileNameFromUrl(fileName);
        // A null path is skipped; a delete failure is only logged.
        if (s != null) {
            try {
                FileAdapter fa = new FileAdapter(s);
                fa.delete();
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Cannot remove file " + s, ioe);
            }
        }
    }

    private String extractFileNameFromUrl(String url) {
        String scheme = "file://";
        return url != null && url.startsWith(scheme) ? url.substring(scheme.length()) : url;
    }

    /**
     * Items already carry their content, so they are returned as-is.
     */
    protected SyncItem getItemContent(SyncItem syncItem) throws SyncException {
        return syncItem;
    }

    /**
     * Labels are not supported, so label setup is a no-op.
     */
    @Override
    public void initializeLabels(Map<Long, String> labelsWithNames, Map<Long, List<Long>> labelsToItems) {
    }

    @Override
    public void updateLabelSetId(Label label) {
        Log.error(TAG_LOG, "This sync source does not support labels");
    }

    /**
     * Every item built here is a MediaSyncItem, which the casts in the update and populate paths
     * rely on.
     */
    public SapiSyncItem createSyncItem(String key, String type, char state, String parent, JSONObject json, String serverUrl) throws JSONException {
        return new MediaSyncItem(key, type, state, parent, json, serverUrl);
    }

    /**
     * Returns the local row key for a guid, or null when no row has that guid.
     */
    public String getItemLuid(String guid) {
        Tuple tuple = familyItemsMetadata.getItemWithGuid(guid);
        return tuple != null ? String.valueOf(tuple.getKey()) : null;
    }

    @Override
    public String getDataTag() {
        return FAMILY_DATA_TAG;
    }

    @Override
    public boolean exchangesBinaries() {
        return false;
    }

    @Override
    public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler) {
        // The retriever is limited to the fixed origin list below plus the pending origins from
        // the base class.
        Vector<String> supportedOrigins = getSupportedOrigins();
        Vector<String> pendingOrigins = getPendingOrigins();
        return new FamilyRemoteItemsRetriever(sapiSyncHandler, supportedOrigins, pendingOrigins);
    }

    /**
     * A new vector is built on every call, so callers may change it freely.
     */
    public Vector<String> getSupportedOrigins() {
        Vector<String> supportedOrigins = new Vector<String>();
        supportedOrigins.add("omh");
        supportedOrigins.add("facebook");
        supportedOrigins.add("dropbox");
        return supportedOrigins;
    }

    /**
     * Path built from the row key, e.g. key 42 with directory "/thumbs" gives
     * "/thumbs/thumb_small_42_v4".
     */
    public String getThumbnailPathForItem(Tuple item) {
        return composeThumbnailFullName(item.getKey().toString());
    }

    /**
     * False for the "file" media type, and also false when the column is missing or unreadable,
     * e.g. a null media type throws inside the try and is caught.
     */
    public boolean supportsThumbnails(Tuple item) {
        try {
            String mediaType = item.getStringField(item.getColIndexOrThrow("media_type"));
            return !mediaType.equals("file");
        } catch (Exception e) {
            return false;
        }
    }

    private String composeThumbnailFullName(String key) {
        String fileName = composeThumbnailFileName(key);
        return composeFileFullName(fileName, thumbnailsDataDirectory);
    }

    public String composeThumbnailFileName(String key) {
        return composeThumbFileName(THUMBNAIL_SUFFIX, key);
    }

    /**
     * A slash is added only when the directory does not already end with one, e.g. "/a" and "/a/"
     * both give "/a/name".
     */
    public String composeFileFullName(String name, String directory) {
        StringBuffer fullname = new StringBuffer();
        fullname.append(directory);
        if (!directory.endsWith("/")) {
            fullname.append("/");
        }
        fullname.append(name);
        return fullname.toString();
    }

    /**
     * Builds "thumb_<size>_<key>_v4", e.g. size "small" and key 7 give "thumb_small_7_v4".
     */
    protected String composeThumbFileName(String thumbSize, Object key) {

        StringBuffer res = new StringBuffer();
        res.append("thumb_").append(thumbSize).append("_").append(key);
        res.append("_v").append("4");

        return res.toString();
    }

}
