/*
 * Writes folder records received during a SAPI sync into the local folders table and maps server
 * GUIDs to local row keys. createSyncItem wraps each server JSON record as a FolderSyncItem.
 * addItem, updateItem and deleteItem each open the table, change one row and close the table in a
 * finally block. Any failure in them is reported as a NonBlockingSyncException with code 10. Each
 * written row is marked synchronized, and its parent_id is looked up from the parent GUID through
 * the Folders data source. After the base endSync, a ParentResolver pass fetches remote items to
 * fill in parents still unresolved. The local change-tracking hooks are empty, and labels,
 * thumbnails and twin detection are not supported.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiRemoteItemsAggressiveRetriever;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.TwinDetectionSource;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FolderSyncSource extends BaseSyncSource implements SapiSyncSource, TwinDetectionSource {

    /**
     * Data tag "folders", used both by the remote items retriever and by the parent resolver.
     */
    private static final String FOLDER_DATA_TAG = "folders";

    private static final String TAG_LOG = FolderSyncSource.class.getSimpleName();
    
    private final Folders folders;
    private final Table foldersTable;
    private final Controller controller;

    /**
     * Constructor of FolderSyncSource
     *
     * @param config the source config to get information about remote source
     *               like uri and name.
     *
     * @param folderDataSource the source of data owned by this sync source.
     */
    public FolderSyncSource(SourceConfig config,
                           Folders folderDataSource, Controller controller) {
        super(config);
        
        this.folders = folderDataSource;
        // The table is taken once from the data source, so every table operation here works on the
        // same Table instance that folders exposes.
        this.foldersTable = folderDataSource.getTable();
        this.controller = controller;
    }

    /**
     * A SyncItem that is not a FolderSyncItem fails the cast, and that is reported as a
     * NonBlockingSyncException. When the item has no folder, nothing is inserted, the item key
     * stays unchanged and 0 is still returned.
     */
    public int addItem(SyncItem item) throws SyncException {
        try {
            foldersTable.open();

            Tuple tuple = createTupleFromSyncItem((FolderSyncItem)item, false);
            if (tuple != null) {
                foldersTable.insert(tuple);
                // The new row key, as a decimal string, becomes the item key, which is the form
                // updateItem and deleteItem later parse with Long.valueOf.
                item.setKey(tuple.getKey().toString());
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update folders table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        } finally {
            try {
                foldersTable.close();
            } catch (IOException e) {
                // Swallow the exception
            }
        }

        return 0;
    }

    public int updateItem(SyncItem item) throws SyncException {
        try {
            foldersTable.open();

            // With update=true the row is built for the item's existing key; a non-numeric key
            // yields null, so nothing is updated and no exception is raised.
            Tuple tuple = createTupleFromSyncItem((FolderSyncItem)item, true);
            if (tuple != null) {
                foldersTable.update(tuple);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update folders table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        } finally {
            try {
                foldersTable.close();
            } catch (IOException e) {
                // Swallow the exception
            }
        }

        return 0;
    }

    public int deleteItem(String key) throws SyncException {
        try {
            foldersTable.open();
            // The key must parse as a long: "42" deletes row 42, while "abc" throws
            // NumberFormatException, which becomes the NonBlockingSyncException.
            foldersTable.delete(Long.valueOf(key));
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update folders table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        } finally {
            try {
                foldersTable.close();
            } catch (IOException e) {
                // Swallow the exception
            }
        }

        return 0;
    }

    /**
     * Returns null when the item has no folder, or when the key of an update is not numeric.
     * Otherwise it returns a row holding every folder column: with update and key "42", the row is
     * createNewRow(42L), filled from the folder.
     */
    private Tuple createTupleFromSyncItem(FolderSyncItem item, boolean update) {

        Tuple tuple = null;

        Folder folder = item.getFolder();
        if (folder == null) {
            Log.error(TAG_LOG, "Folder not set");
        } else {
            if (update) {
                try {
                    Long itemKey = Long.valueOf(item.getKey());
                    tuple = foldersTable.createNewRow(itemKey);
                } catch (NumberFormatException ex) {
                    Log.error(TAG_LOG, "Invalid format for item key: " + item.getKey(), ex);
                    return tuple;
                }
            } else {
                tuple = foldersTable.createNewRow();
            }

            if (tuple != null) {
                tuple.setField(tuple.getColIndexOrThrow("name"), folder.getName());
                tuple.setField(tuple.getColIndexOrThrow("device_name"), folder.getDeviceName());
                // Media types are stored as one value, joined by Folders.joinValues.
                tuple.setField(tuple.getColIndexOrThrow("media_types"), Folders.joinValues(folder.getMediaTypes()));
                tuple.setField(tuple.getColIndexOrThrow("status"), folder.getStatus());
                tuple.setField(tuple.getColIndexOrThrow("guid"), folder.getGuid());
                tuple.setField(tuple.getColIndexOrThrow("last_update"), folder.getLastUpdate());
                tuple.setField(tuple.getColIndexOrThrow("type"), folder.getType());
                
                // Rows written from server data are flagged synchronized=1, dirty=0 and deleted=0.
                tuple.setField(tuple.getColIndexOrThrow("synchronized"), 1L);
                tuple.setField(tuple.getColIndexOrThrow("dirty"), 0L);
                tuple.setField(tuple.getColIndexOrThrow("deleted"), 0L);

                // A null or empty parent GUID marks a root folder with FOLDER_ID_NONE; any other
                // value is mapped to a local id through folders.
                if (StringUtil.isNotNullNorEmpty(folder.getParentGuid())) {
                    tuple.setField(tuple.getColIndexOrThrow("parent_id"),
                            folders.retrieveFolderIdFromGuid(folder.getParentGuid()));
                } else {
                    // No parent: root folder
                    tuple.setField(tuple.getColIndexOrThrow("parent_id"), Folders.FOLDER_ID_NONE);
                }
            }
        }

        return tuple;

    }

    public void endSync() throws SyncException {
        // The base endSync runs first, and parent resolution follows it.
        super.endSync();

        resolveUnknownParents();
    }

    private void resolveUnknownParents() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resolveUnknownParents");
        }

        ParentResolver parentResolver = new ParentResolver(this.folders, this.controller);

        // The resolver gets the remote URI, the "folders" data tag, the JSON field names "id" and
        // "parentid", and an aggressive retriever built on a new SapiSyncHandler from the
        // controller's configuration.
        ParentResolver.ResolverInfo resolverInfo = new ParentResolver.ResolverInfo(
                this.getConfig().getRemoteUri(),
                this.getDataTag(),
                "id",
                "parentid",
                createSapiRemoteItemsRetriever(new SapiSyncHandler(this.controller.getConfiguration())));

        parentResolver.resolveUnknownParentsForChildren(this.folders, resolverInfo);
    }

    /**
     * This method will be invoked to initially fill the list of items already in
     * the client This is mandatory for the SyncSource to calculate the item
     * states during the normal syncmode.
     */
    protected void initAllItems() throws SyncException {}

    /**
     * This method will be invoked to initially fill the list of items already
     * changed in the client. This is mandatory for the SyncSource to calculate
     * the item states during the SendUpdate sync modes.
     */
    protected void initNewItems() throws SyncException {}
    
    /**
     * This method will be invoked to initially fill the list of items already
     * changed in the client. This is mandatory for the SyncSource to calculate
     * the item states during the SendUpdate sync modes.
     */
    protected void initUpdItems() throws SyncException {}

    /**
     * Empty, like the other init hooks, so no local items are collected for the sync.
     */
    protected void initDelItems() throws SyncException {}

    /**
     * Returns the given item unchanged.
     */
    protected SyncItem getItemContent(SyncItem syncItem) throws SyncException { return syncItem; }

    /**
     * This method is called when a sync must be aborted.
     *
     */
    public void cancel() {}

    /**
     * Labels are not supported; both label methods only log an error and change nothing.
     */
    public void initializeLabels(Map<Long,String> labelsWithNames, Map<Long, List<Long>> labelsToItems) {
        Log.error(TAG_LOG, "This sync source does not support labels");
    }

    public void updateLabelSetId(Label label) {
        Log.error(TAG_LOG, "This sync source does not support labels");
    }

    public SapiSyncItem createSyncItem(String key, String type, char state, String parent, JSONObject json, String serverUrl) throws JSONException {
        // Every item received from the server becomes a FolderSyncItem, which the add and update
        // methods rely on when they cast.
        return new FolderSyncItem(key, type, state, parent, json, serverUrl);
    }

    /**
     * Looks up the row whose guid equals the given value and returns its key as a string. Returns
     * null when no row matches or an IOException occurs; when several rows match, only the first
     * one is used.
     */
    public String getItemLuid(String guid) {

        String luid = null;
        QueryResult qr = null;
        try {
            foldersTable.open();

            QueryFilter qf = foldersTable.createQueryFilter();
            qf.setValueFilter(foldersTable.getColIndexOrThrow("guid"),
                    true, QueryFilter.EQUAL, guid);
            // Only _id and guid are projected, since only the row key is read.
            qf.setProjection(new String[]{"_id", "guid"});

            qr = foldersTable.query(qf);

            // Only one element is expected
            if (qr != null && qr.hasMoreElements()) {
                
                Tuple itemTuple = qr.nextElement();
                luid = String.valueOf(itemTuple.getKey());
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot retrieve item luid", ioe);
        } finally {

            // The query result is closed before the table, on the success and the failure path
            // alike.
            if (qr != null) {
                qr.close();
            }

            try {
                foldersTable.close();
            } catch (IOException ioe) {
                // Swallow the exception
            }
        }

        return luid;
    }

    public String getDataTag() {
        return FOLDER_DATA_TAG;
    }

    public boolean exchangesBinaries() {
        // Folders carry no binary content, only metadata.
        return false;
    }

    public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler sapiHandler) {
        // The aggressive retriever is built for this source's remote URI and data tag.
        return new SapiRemoteItemsAggressiveRetriever(sapiHandler, getConfig().getRemoteUri(), getDataTag());
    }

    public Vector<String> getSupportedOrigins() {
        // Returns null, not an empty vector, for the supported origins.
        return null;
    }

    public String getThumbnailPathForItem(Tuple item) {
        return null;
    }

    public boolean supportsThumbnails(Tuple item) {
        return false;
    }

    public SyncItem findTwin(SyncItem item) {
        // Twin detection always reports no match.
        return null;
    }
}
