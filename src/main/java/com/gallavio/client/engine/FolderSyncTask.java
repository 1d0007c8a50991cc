/*
 * Runs one sync of the folders source and reports the outcome as a status code plus a detailed
 * error code. sync() first checks the server's capabilities and stops with
 * ERROR_CODE_NOT_SUPPORTED if folder sync is known to be unsupported. It then runs a fresh
 * SapiSyncManager, passing the context set by setSyncContext, which is null if that was never
 * called. If this was the first download and any folders arrived, it resets the parent folder id
 * of every row in every media metadata table. cancel() only reaches a manager created by an
 * earlier or running sync(). Failures are mapped to ERROR_CODE_* values that getLastErrorCode
 * returns until the next sync().
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a task that synchronizes all folders available for a given
 * user.
 */
public class FolderSyncTask {

    private static final String TAG_LOG = FolderSyncTask.class.getSimpleName();
    
    /**
     * Returned by sync(). The reason for a failure is given separately by getLastErrorCode.
     */
    public static final int STATUS_CODE_SUCCESS = 0;
    public static final int STATUS_CODE_FAILURE = -1;
    
    public static final int ERROR_CODE_NONE              = -1;
    public static final int ERROR_CODE_GENERIC           = 1000;
    public static final int ERROR_CODE_NETWORK           = 1001;
    public static final int ERROR_CODE_PAYMENT_REQUIRED  = 1002;
    public static final int ERROR_CODE_NOT_SUPPORTED     = 1003;
    public static final int ERROR_CODE_CANCELLED         = 1004;
    public static final int ERROR_CODE_FORBIDDEN         = 1005;

    private final FoldersPlugin foldersPlugin;
    /**
     * Replaced on every sync() call. It is kept in a field so that cancel() can reach the running
     * manager.
     */
    private SapiSyncManager syncManager;
    private SyncContext syncContext;

    /**
     * Contains the error code (one of ERROR_CODE_*).
     */
    private int lastErrorCode = ERROR_CODE_NONE;
    
    private final Controller controller;

    public FolderSyncTask(FoldersPlugin foldersPlugin, Controller controller) {
        this.foldersPlugin = foldersPlugin;
        this.controller = controller;
    }

    /**
     * Cancels the task.
     */
    public void cancel() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "cancel");
        }
        // Before the first sync() there is no manager, so cancel() does nothing.
        if (syncManager != null) {
            syncManager.cancel();
        }
    }

    /**
     * Executes the folders sync.
     *
     * @return STATUS_CODE_SUCCESS or STATUS_CODE_FAILURE
     */
    public int sync() {
        // The result stays at failure unless the sync manager completes without throwing.
        int res = STATUS_CODE_FAILURE;
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sync");
        }
        lastErrorCode = ERROR_CODE_NONE;
        try {
            
            ServerCaps serverCaps = ServerCaps.from(controller.getConfiguration());
            // If the feature is reported as unsupported, sync() returns before the try block, so
            // the plugin config is not saved on that path.
            if(serverCaps.isSupported(ServerCaps.Feature.FOLDER_SYNC)) {
                // supported by the server, we can't avoid trying
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "API version " + controller.getConfiguration().getSapiVersion()
                                       + " supports folder sync, proceeding");
                }
            } else {
                // not supported, let's return immediately
                Log.info(TAG_LOG, "API version " + controller.getConfiguration().getSapiVersion()
                                  + " does not support folder sync, returning not supported error code");
                lastErrorCode = ERROR_CODE_NOT_SUPPORTED;
                return res;
            }
        } catch(UnknownSapiVersionException ex) {
            // we cannot know if it's supported, let's not prevent it and try anyway
            Log.debug(TAG_LOG, "configuration does not know the server API version," +
                               " trying anyway to proceed with folder sync");
        }

        boolean callInitParentIds = false;
        try {
            SyncSource foldersSyncSource = foldersPlugin.getSyncSource();

            SapiSyncAnchor anchor = (SapiSyncAnchor)foldersSyncSource.getConfig().getSyncAnchor();
            // A download anchor of 0 means no download has been recorded yet, so this sync counts
            // as the first one.
            callInitParentIds = anchor.getDownloadAnchor() == 0;

            syncManager = createSapiSyncManager();
            syncManager.sync(foldersSyncSource, foldersSyncSource.getSyncMode(), false, syncContext);

            // Example: the anchor is 0 before the sync and greater than 0 after, so the first
            // download succeeded and parent ids are initialized.
            if (callInitParentIds && anchor.getDownloadAnchor() > 0) {
                // In this case a first sync has been performed correctly and
                // its associated parent ids must be initialized
                initParentIdsAfterFirstSync();
            }
            res = STATUS_CODE_SUCCESS;

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Exception caught during folders synchronization", ex);

            // Generic is the default, and the checks below refine it by exception type and code.
            lastErrorCode = ERROR_CODE_GENERIC;

            if (ex instanceof SyncException) {
                SyncException sex = (SyncException)ex;
                // SyncException codes map as follows: 5 to CANCELLED, 6 to NOT_SUPPORTED, 402 to
                // PAYMENT_REQUIRED, 406 to NETWORK and 403 to FORBIDDEN. Any other code keeps
                // GENERIC.
                if (sex.getCode() == 5) {
                    res = STATUS_CODE_FAILURE;
                    lastErrorCode = ERROR_CODE_CANCELLED;
                    return res;
                } else if (sex.getCode() == 6) {
                    res = STATUS_CODE_FAILURE;
                    lastErrorCode = ERROR_CODE_NOT_SUPPORTED;
                    return res;
                } else if (sex.getCode() == 402) {
                    res = STATUS_CODE_FAILURE;
                    lastErrorCode = ERROR_CODE_PAYMENT_REQUIRED;
                    return res;
                } else if (sex.getCode() == 406) {
                    res = STATUS_CODE_FAILURE;
                    lastErrorCode = ERROR_CODE_NETWORK;
                    return res;
                } else if (sex.getCode() == 403) {
                    res = STATUS_CODE_FAILURE;
                    lastErrorCode = ERROR_CODE_FORBIDDEN;
                    return res;
                }
                res = STATUS_CODE_FAILURE;
                return res;
            } else if (ex instanceof IOException) {
                // An IOException is reported as a network error. Every other exception keeps
                // GENERIC.
                lastErrorCode = ERROR_CODE_NETWORK;
            }
            res = STATUS_CODE_FAILURE;
            return res;
        } finally {
            // Runs after success and after every failure return from the sync attempt, so the
            // plugin config is saved either way.
            foldersPlugin.saveFoldersPluginConfig();
        }

        return res;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public void setSyncContext(SyncContext syncContext) {
        this.syncContext = syncContext;
    }

    /**
     * A protected factory, so the manager can be replaced by overriding. It is built from the
     * configuration's sync config and device config.
     */
    protected SapiSyncManager createSapiSyncManager() {
        Configuration configuration = controller.getConfiguration();
        return new SapiSyncManager(configuration.getSyncConfig(), configuration.getDeviceConfig(), configuration);
    }

    /*
     * Called after the first folders sync. If some folders were received, the
     * parent ids of the items in every media metadata table are set to -2, so
     * that the previously downloaded items are consistent with the downloaded
     * folders.
     */
    private void initParentIdsAfterFirstSync() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initParentIdsAfterFirstSync");
        }
        Table foldersTable = foldersPlugin.getFoldersTable();
        QueryResult qr = null;
        try {
            // If the first query returns some rows it means that on the server
            // there are some folders
            foldersTable.open();
            // Only "_id" is projected, because the query only checks whether any folder row
            // exists.
            QueryFilter qf = foldersTable.createQueryFilter();
            qf.setProjection(new String[] {"_id"});
            qr = foldersTable.query(qf);

            if (qr.hasMoreElements()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Some folders have been received in the first sync," +
                                       " resetting parent ids for all media sources");
                }
                SourcePluginManager sManager = controller.getSourcePluginManager();
                Enumeration<SourcePlugin> sources = sManager.getRegisteredSources();
                while (sources.hasMoreElements()) {
                    SourcePlugin source = sources.nextElement();
                    // Only media sources that have a metadata table are reset. Other registered
                    // sources are skipped.
                    if (source.isMedia() && source.getMetadataTable() != null) {
                        resetParentIdsInMetadataTable(source.getMetadataTable());
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so a failed reset does not change the success
            // result of sync().
            Log.error(TAG_LOG, "Failed to init parent ids", ex);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                foldersTable.close();
            } catch (Exception ex) {
                // We cannot do anything
            }
        }
    }

    /**
     * Queues one UPDATE per row, each carrying only the row key and the parent folder id set to
     * Folders.FOLDER_ID_UNKNOWN, then applies them all in one bulkOperations call. For example, a
     * table with 3 rows gets 3 updates, and an empty table gets no call.
     */
    private void resetParentIdsInMetadataTable(Table table) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetParentIdsInMetadataTable: " + table.getName());
        }
        QueryResult queryResult = null;
        try {

            table.open();
            queryResult = table.query();
            // If the column is missing, this throws before any update is queued, so the table is
            // left unchanged and the error is only logged.
            int parentIdIdx = table.getColIndexOrThrow("parent_folder_id");

            Vector<Table.BulkOperation> bulkOperations = new Vector<Table.BulkOperation>();
            while (queryResult.hasMoreElements()) {
                Tuple tuple = queryResult.nextElement();
                // Create a new row with the item key that only carries the
                // updated parent folder id
                Tuple updated = table.createNewRow(tuple.getKey());
                // updated is a new row built from the item key, so only the parent folder id field
                // is set for the update.
                updated.setField(parentIdIdx, Folders.FOLDER_ID_UNKNOWN);
                // Add them to the list of bulk operations
                Table.BulkOperation op = table.new BulkOperation(Table.BulkOperation.UPDATE, updated);
                bulkOperations.addElement(op);
            }
            if (bulkOperations.size() > 0) {
                table.bulkOperations(bulkOperations);
            }
        } catch (Exception ex) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot reset parent ids for table " + table.getName(), ex);
            }
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }
            // Close the media metadata table
            try {
                // A failure to close is ignored, so it cannot replace an exception that was
                // already logged.
                table.close();
            } catch (Exception ex) {
                // We cannot do anything
            }
        }
    }
}
