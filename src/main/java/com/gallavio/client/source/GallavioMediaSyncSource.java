/*
 * Keeps a local media metadata table in step with server media items and drives the upload and
 * download work around it. During a sync, beginSync prepares the thumbnail and temp directories
 * and, for sync modes 201 and 203, an in-memory twin map plus a guid-to-luid map. applyChanges
 * then turns incoming items into batched table operations, and itemsReceived refreshes label
 * membership and origin rows and renames local files. applyItemsStatus records server upload
 * results and schedules upload tasks, and endSync clears the maps, resolves unknown parents and
 * runs per-item pending downloads, uploads and refreshes. The syncContext, twin map and guid map
 * live only between beginSync and endSync, and most helpers open and close the metadata table
 * around each access.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServicesImportMonitor;
import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemDownloadTaskIgnoreError40X;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.ItemUploadStatusManager;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.SelfUpdatesHandler;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.client.source.origin.OriginMetadataProvider;
import com.gallavio.concurrent.OperationsRegistry;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiItemStatus;
import com.gallavio.sapisync.SapiRemoteItemsAggressiveRetriever;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.MediaJSONSyncItem;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.ResumableSource;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.TwinDetectionSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.StorageLimit;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.ThumbnailsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Most methods open the metadata, excluded or label tables themselves and close them in a finally
 * block. A few private helpers instead rely on the caller having opened the table:
 * setLocalItemInfo for excludedMetadata, and the membership helpers for labelMembership.
 */
public class GallavioMediaSyncSource extends TrackableSyncSource
implements ItemMetadataRefresher, TupleFiller, SapiSyncSource,
ResumableSource, TwinDetectionSource {

    private static final String TAG_LOG = GallavioMediaSyncSource.class.getSimpleName();

    public static final long NO_LIMIT_ON_ITEM_SIZE = 0L;

    /**
     * These suffixes feed composeThumbFileName. For key 42 the thumbnail file name is
     * "thumb_small_42_v4" and the preview file name is "thumb_preview_42_v4".
     */
    private static final String THUMBNAIL_SUFFIX = "small";
    private static final String PREVIEW_SUFFIX = "preview";

    /**
     * populateTupleWithMetadata maps these one-letter server statuses onto the MediaMetadata
     * upload_content_status constants. A null or empty status counts as "U", and any other letter
     * makes it throw IllegalArgumentException.
     */
    public static final String ITEM_STATUS_NOT_YET_VALIDATED = "V";
    public static final String ITEM_STATUS_UPLOADED = "U";
    public static final String ITEM_STATUS_COPYRIGHTED = "C";
    public static final String ITEM_STATUS_ILLICIT = "I";

    /**
     * Handed unchanged to every MediaRemoteItemsRetriever built here. It stays null until
     * setPendingOrigins is called.
     */
    private Vector<String> pendingOrigins;
    /**
     * Set by beginSync only when the context is a GallavioSyncContext, and reset to null at the
     * very end of endSync. isSaveBandwidthActive treats a null value as "never block", so
     * transfers started outside a sync ignore the bandwidth saver.
     */
    private GallavioSyncContext syncContext;
    /**
     * An empty or null array makes isSupportedExtension accept every name.
     */
    private String[] extensions = new String[0];
    /**
     * Stays -1 until getAllItemsKeys has run, and afterwards holds the number of keys that call
     * enumerated.
     */
    private int totalItemsCount = -1;
    /**
     * Passed to the aggressive retriever and to ParentResolver. Nothing in this class sets it
     * apart from setDataTag.
     */
    private String dataTag = null;
    /**
     * Built lazily by the first setLocalItemInfo call from the monitored directories and their
     * direct subdirectories, then kept for the life of the object. Matching directories are moved
     * to the front so later lookups try them first.
     */
    private Vector localItemsDirs = null;
    /**
     * Keyed by createTwinDetectionEntryKey(name, size, guid). It is non-null only between a
     * beginSync in mode 201 or 203 and the next endSync, or it is null when building it failed.
     * While it is null, findTwin queries the metadata table for each item instead.
     */
    private Map<String, TwinDetectionEntryValue> twinDetectionMap = null;
    /**
     * Filled together with twinDetectionMap. While it is set, getItemLuid answers only from this
     * map and never falls back to the table.
     */
    private Map<String, String> tempMapping = null; // <guid, luid>
    protected final Configuration configuration;
    protected final MediaMetadata mediaMetadata;
    
    /**
     * Holds one row per synced item. Its row key is the luid that applyChanges writes back into
     * new sync items.
     */
    protected final Table metadata;

    /**
     * Receives rows removed from the digital life. setLocalItemInfo later reuses and deletes them
     * when an item with the same name and size comes back from the server.
     */
    protected final Table excludedMetadata;

    /**
     * This field and labelMembership are null when the constructor gets no Labels or
     * LabelMembership object. In that case supportsLabels is false and no label code runs from
     * itemsReceived.
     */
    protected final Table labels;

    protected final Table labelMembership;

    protected final Folders folders;

    /**
     * May be null, in which case only "omh" is reported as a supported origin and
     * updateOriginMetadata does nothing.
     */
    private final OriginMetadataProvider originMetadataProvider;

    private String defaultStoreToDirectory;

    /**
     * beginSync creates this directory when it is missing and, when it had to create it, resets
     * the sync anchor and the metadata table.
     */
    private final String thumbnailsDataDirectory;
    private final String tempDataDirectory;

    private Vector monitoredDirectories;

    protected final Controller controller;

    protected final Customization customization;

    protected final BandwidthSaverController bandwidthSaverController;

    protected final TaskExecutor taskExecutor;

    private final ItemUploadStatusManager itemUploadStatusManager;

    private ServicesImportMonitor servicesImportMonitor;

    /**
     * Select which server thumbnail and preview variant getThumbUrls and getThumbEtags return. The
     * setters at the end of the class change them only for rows written afterwards.
     */
    protected Dimension preferredThumbDimension;
    protected Dimension preferredPreviewDimension;

    /**
     * The controller must be non-null, because the configuration, customization, bandwidth saver,
     * network executor and media utils are all read from it here. labels and labelMembership may
     * be null, and mediaMetadata must supply both the metadata and excluded tables.
     */
    public GallavioMediaSyncSource(SourceConfig config,
                                   ChangesTracker tracker,
                                   String storeToDirectory,
                                   String thumbnailsDataDirectory,
                                   String tempDataDirectory,
                                   Vector monitoredDirectories,
                                   MediaMetadata mediaMetadata,
                                   Labels labels,
                                   LabelMembership labelMembership,
                                   Folders folders,
                                   OriginMetadataProvider originMetadataProvider,
                                   Controller controller) {
        super(config, tracker);
        this.configuration = controller.getConfiguration();
        this.mediaMetadata = mediaMetadata;
        this.metadata = mediaMetadata.getMetadataTable();
        this.excludedMetadata = mediaMetadata.getExcludedMetadataTable();
        // A null Labels leaves the labels table null, which switches off label syncing through
        // supportsLabels.
        if (labels != null) {
            this.labels = labels.getTable();
        } else {
            this.labels = null;
        }
        if (labelMembership != null) {
            this.labelMembership = labelMembership.getTable();
        } else {
            this.labelMembership = null;
        }
        this.folders = folders;
        this.originMetadataProvider = originMetadataProvider;
        defaultStoreToDirectory = storeToDirectory;
        this.thumbnailsDataDirectory = thumbnailsDataDirectory;
        this.tempDataDirectory = tempDataDirectory;
        this.monitoredDirectories = monitoredDirectories;
        this.controller = controller;
        this.customization = controller.getCustomization();
        bandwidthSaverController = controller.getBandwidthSaverController();
        taskExecutor = controller.getNetworkTaskExecutor();
        // Each source owns its own upload status manager. updateItemUploadStatus passes it both
        // tables and this source after every status write.
        itemUploadStatusManager = new ItemUploadStatusManager();
        servicesImportMonitor = controller.getServicesImportMonitor();

        // The preferred dimensions are read once here, and only setPreferredThumbnailDimension and
        // setPreferredPreviewDimension can change them later.
        preferredThumbDimension = controller.getMediaUtils().getPreferredThumbnailDimension();
        preferredPreviewDimension = controller.getMediaUtils().getPreferredPreviewDimension();
    }

    /**
     *
     * @return The path in which local thumbnails are stored
     */
    public final String getThumbnailsDataDirectory() {
        return thumbnailsDataDirectory;
    }

    /**
     *
     * @return The path where temporary files are stored
     */
    public final String getTempDataDirectory() {
        return tempDataDirectory;
    }

    /**
     *
     * @return The path in which new items should be downloaded by default
     */
    public String getDefaultStoreToDirectory() {
        return defaultStoreToDirectory;
    }

    /**
     * @param dir The path in which new items should be downloaded by default
     */
    public void setDefaultStoreToDirectory(String dir) {
        defaultStoreToDirectory = dir;
    }

    /**
     * @param directories The monitored directories to non-gallavio dirs. For
     * instance, Pictures and DCIM dirs
     */
    public void setMonitoredDirectories(Vector directories) {
        monitoredDirectories = directories;
    }

    /**
     * @return The monitored directories to non-gallavio dirs. For
     * instance, Pictures and DCIM dirs
     */
    public Vector getMonitoredDirectories() {
        return monitoredDirectories;
    }
 
    public Vector<String> getPendingOrigins() {
		return pendingOrigins;
	}

    /**
     * @return The tag of the source at last successful sync
     */
    public String getDataTag() {
        return dataTag;
    }

	/**
     * Sets the data tag.
     */
    public void setDataTag(String dataTag) {
        this.dataTag = dataTag;
    }

	/**
	 * The vector is stored as given, so later changes made by the caller are seen by retrievers
	 * created afterwards.
	 */
	public void setPendingOrigins(Vector<String> pendingOrigins) {
		this.pendingOrigins = pendingOrigins;
	}

    public boolean exchangesBinaries() {
        return true;
    }

    /**
     * Retrieves an instance of SapiRemoteItemsRetriever.
     */
    public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler) {
        // A new retriever is built on every call. The remote URI fills both of the first two
        // arguments, and the supported and pending origins are taken at this moment.
        // resolveUnknownParents and getRemoteItem both use it.
        return new MediaRemoteItemsRetriever(sapiSyncHandler,
                                             getConfig().getRemoteUri(),
                                             getConfig().getRemoteUri(),
                                             getSupportedOrigins(),
                                             getPendingOrigins(),
                                             controller.getExternalServices(),
                                             servicesImportMonitor);
    }

    /**
     * getRemoteItem uses this variant only when content validation is required. It carries the
     * current data tag instead of the origins.
     */
    public SapiRemoteItemsRetriever createAggressiveSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler) {
        return new SapiRemoteItemsAggressiveRetriever(sapiSyncHandler,
                                                      getConfig().getRemoteUri(),
                                                      getDataTag());

    }

    /**
     * "omh" is always first, followed by whatever the provider reports. The same string is the
     * default origin that getLabelFromGuid and addNewLabel apply to labels without one.
     */
    public Vector<String> getSupportedOrigins() {
        Vector<String> origins = new Vector<String>();
        origins.add("omh");
        if (originMetadataProvider != null) {
            origins.addAll(originMetadataProvider.getSupportedOrigins());
        }
        return origins;
    }

    /**
     * Get the number of items
     */
    public int getAllItemsCount() throws SyncException {
        // Returns the count cached by the last getAllItemsKeys call, or -1 if that method has
        // never run.
        return totalItemsCount;
    }

    /**
     * Get the keys of all the items
     */
    public Enumeration getAllItemsKeys() throws SyncException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getAllItemsKeys");
        }
        // The count is reset before the query, so after a failure it holds only the rows read
        // before the exception.
        totalItemsCount = 0;
        Vector keys = new Vector();
        QueryResult qr = null;
        try {
            metadata.open();
            QueryFilter queryFilter = new QueryFilter();
            // Only the id column is projected, because the key is all this method reads from each
            // row.
            queryFilter.setProjection(new String[] {"id"});
            int keyIdx = metadata.getColIndexOrThrow("id");
            qr = metadata.query(queryFilter);
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                Long key = item.getLongField(keyIdx);
                // Keys are returned as decimal strings. A row with id 17 yields "17", the same
                // form applyChanges later gives to new sync items.
                keys.addElement(String.valueOf(key));
                ++totalItemsCount;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get all items from table", e);
            throw new SyncException(10, "Cannot get items from metadata table");
        } finally {
            if (qr != null) {
                try { qr.close(); } catch (Exception e) {}
            }
            try { metadata.close(); } catch (Exception e) {}
        }
        // The keys were copied into a vector before the finally block closed the result and the
        // table, so the returned enumeration does not depend on them.
        return keys.elements();
    }

    /**
     * Order matters here. The context is captured first, then the SD card is checked, then the
     * directories are prepared, then the base class begins the sync, and only then is the twin map
     * built from the metadata table.
     */
    public void beginSync(int syncMode, boolean resume, SyncContext context) throws SyncException {
        // A context of any other type leaves syncContext unchanged, which normally means still
        // null from the previous endSync.
        if (context != null && context instanceof GallavioSyncContext) {
            syncContext = (GallavioSyncContext)context;
        }

        // Check if the SD card is available
        FileSystemInfo fileSystemInfo = PlatformFactory.createFileSystemInfo();
        String sdCardRoot = fileSystemInfo.getSDCardRoot();
        // The SD card check applies only when the thumbnails directory lies under the SD root. If
        // the card is missing, the sync fails with code 7 before any directory is created.
        if (sdCardRoot != null && thumbnailsDataDirectory.startsWith(sdCardRoot) &&
            !fileSystemInfo.isSDCardAvailable()) {
            throw new SyncException(7, "The sd card is not available");
        }

        // Create the thumbnails temp directory
        try {
            FileAdapter dir = new FileAdapter(thumbnailsDataDirectory);
            if (!dir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    // In case the thumbnails directory has been removed the full
                    // metadata merge must be forced to retrieve again all the
                    // information regarding thumbnails
                    Log.info(TAG_LOG, "Missing thumbnails directory, create it and force a full sync");
                }
                dir.mkdirs();

                // Reset the sync anchor and make sure the merge will be forced
                getConfig().getSyncAnchor().reset();
                try {
                    metadata.open();
                    metadata.reset();
                } finally {
                    try { metadata.close(); } catch (IOException ioe) {}
                }
            }
            // Directory problems are only logged, so the sync continues even when the thumbnails
            // directory could not be created.
            dir.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot create thumbnails directory: " + thumbnailsDataDirectory, ex);
        }

        // Create the temp directory if not already present
        try {
            FileAdapter tempDir = new FileAdapter(tempDataDirectory);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            tempDir.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot create temporary directory to sync: " + tempDataDirectory, ex);
        }

        // The twin map is built after the base class has begun the sync. If building it throws,
        // the map is null and findTwin falls back to per-item table queries.
        super.beginSync(syncMode, resume, context);

        // Build the twin detection map for slow and refresh
        if (syncMode == 201 ||
            syncMode == 203) {
            // buildTwinDetectionMap also rebuilds tempMapping as a side effect.
            twinDetectionMap = buildTwinDetectionMap();
        } else {
            // Clearing both maps for other modes keeps a previous slow or refresh sync's data out
            // of this one.
            twinDetectionMap = null;
            tempMapping = null;
        }
    }

    public void endSync() throws SyncException {
        super.endSync();
        // The maps are dropped before the post-sync steps, so getItemLuid and findTwin from here
        // on go to the metadata table.
        if (twinDetectionMap != null) {
            twinDetectionMap.clear();
            twinDetectionMap = null;
        }
        if (tempMapping != null) {
            tempMapping.clear();
            tempMapping = null;
        }
        // Resolve the unknown parents before other post-sync steps
        resolveUnknownParents();
        // Perform any pending operation
        performPendingOperations();
        // Cleared last because performPendingOperations, which runs just above, still needs the
        // context for the bandwidth saver checks in downloads and uploads.
        syncContext = null;
    }

    /**
     * For all items with an unknown parent ID, try to retrieve the folder
     * from the storage and configure it as parent.
     */
    private void resolveUnknownParents() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resolveUnknownParents");
        }

        // The resolver receives the remote URI, the data tag, the literal names "id" and "folder",
        // and a fresh retriever built on a new SapiSyncHandler.
        ParentResolver parentResolver = new ParentResolver(folders, controller);
        ParentResolver.ResolverInfo resolverInfo = new ParentResolver.ResolverInfo(getConfig().getRemoteUri(),
                getDataTag(),
                "id",
                "folder",
                createSapiRemoteItemsRetriever(createSapiSyncHandler()));
        parentResolver.resolveUnknownParentsForChildren(mediaMetadata, resolverInfo);
    }

    /**
     * Reads every metadata row once and builds both the twin lookup and the guid-to-luid lookup.
     * With duplicate keys the later row wins.
     */
    private Map<String, TwinDetectionEntryValue> buildTwinDetectionMap() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "buildTwinDetectionMap");
        }
        Map<String, TwinDetectionEntryValue> result = new HashMap<String, TwinDetectionEntryValue>();
        tempMapping = new HashMap<String, String>();
        QueryResult qr = null;
        try {
            metadata.open();
            QueryFilter qf = new QueryFilter();
            qf.setProjection(new String[] {"id",
                                           "name",
                                           "size",
                                           "remote_last_update",
                                           "guid"});
            qr = metadata.query(qf);
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                // Undefined columns come back as null, and createTwinDetectionEntryKey then leaves
                // that part out of the key.
                String name = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
                Long size = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("size"));
                Long remoteLastUpdate = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("remote_last_update"));
                String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
                // Create key
                String key = createTwinDetectionEntryKey(name, size, guid);
                // Create entry value
                TwinDetectionEntryValue value = createTwinDetectionEntryValue((Long)item.getKey(),
                                                                              remoteLastUpdate);
                // Add to the map
                result.put(key, value);
                // Feed the temp mapping
                tempMapping.put(guid, String.valueOf(item.getKey()));
            }
        } catch (Exception ex) {
            // Any failure discards the whole twin map. tempMapping keeps the entries added before
            // the failure and is still used by getItemLuid.
            Log.error(TAG_LOG, "Cannot build twin detection map", ex);
            result = null;
        } finally {
            if (qr != null) {
                try { qr.close(); } catch (Exception e) {}
            }
            try { metadata.close(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Concatenates whatever parts are non-null with no separator. Name "a.jpg", size 1024 and guid
     * "g1" give "a.jpg1024g1", and with no guid the same file gives "a.jpg1024". A row stored
     * without a guid therefore only matches an incoming item whose id is also null.
     */
    private String createTwinDetectionEntryKey(String fileName, Long fileSize, String guid) {
        StringBuffer key = new StringBuffer();
        if (fileName != null) {
            key.append(fileName);
        }
        if (fileSize != null) {
            key.append(fileSize);
        }
        if (guid != null) {
            key.append(guid);
        }
        return key.toString();
    }

    private TwinDetectionEntryValue createTwinDetectionEntryValue(Long luid, Long remoteLastUpdate) {
        return new TwinDetectionEntryValue(luid, remoteLastUpdate);
    }

    /**
     * Items are handled in order by their state: 'N' becomes an insert, 'U' an update, and any
     * other state a delete. Metadata and excluded operations are collected first and applied in
     * two bulk calls at the end. If a NonBlockingSyncException with code 419 escapes, or
     * cancelIfNeeded throws, the loop ends before any collected operation is applied.
     */
    public void applyChanges(Vector<SyncItem> syncItems) throws SyncException {
        try {
            metadata.open();
            excludedMetadata.open();

            // operationItems runs parallel to metadataOperations, so the finally block below can
            // find the item that produced each operation.
            Vector<Table.BulkOperation> metadataOperations = new Vector<Table.BulkOperation>();
            Vector<Table.BulkOperation> excludedMetadataOperations = new Vector<Table.BulkOperation>();
            // The sync item that produced each metadata operation, at the same index
            Vector<SyncItem> operationItems = new Vector<SyncItem>();

            for (SyncItem item : syncItems) {
                int status = -1;
                // A cancellation raised here leaves the method through the outer finally, and
                // nothing collected so far is written.
                cancelIfNeeded();
                try {
                    // After a successful create, status stays -1 until the finally block sets it
                    // to 0 for items that produced a metadata operation.
                    if (item.getState() == 'N') {
                        createAddOperation(item, metadataOperations, excludedMetadataOperations);
                    } else if (item.getState() == 'U') {
                        createUpdateOperation(item, metadataOperations, excludedMetadataOperations);
                    } else {
                        createDeleteOperation(item, metadataOperations, excludedMetadataOperations);
                    }
                } catch (NonBlockingSyncException se) {
                    // For waiting objects we still want the sync to fail
                    // to give other priority to items that are ready to be
                    // synchronized - propagate the exception
                    if (se.getCode() == 419) {
                        // Status 4 is set on the item before the exception is rethrown, and none
                        // of the batch's operations are applied.
                        item.setSyncStatus(4);
                        throw se;
                    }

                    Log.error(TAG_LOG, "Non blocking exception while applying change", se);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Non blocking exception while applying change", e);
                    // Use the non-fatal error code to signal this error
                    status = 1;
                }
                // Pads the parallel vector with the current item once for each operation it added.
                // If item A added one operation and item B added none, index 0 maps to A and B
                // gets no entry.
                while (operationItems.size() < metadataOperations.size()) {
                    operationItems.addElement(item);
                }
                // The final status is -1 after a successful create or a non-419
                // NonBlockingSyncException, and 1 after any other exception. The finally block
                // below changes it to 0 for items whose operation stays in metadataOperations.
                item.setSyncStatus(status);
            }
            try {
                // Excluded operations go first, and a failure there is only logged, so the
                // metadata operations still run.
                excludedMetadata.bulkOperations(excludedMetadataOperations);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to apply operations on excluded metadata", ex);
            }
            try {
                metadata.bulkOperations(metadataOperations);
            } catch (Exception ex) {
                // No row was written, so no item gets a key or status 0 in the finally block.
                Log.error(TAG_LOG, "Failed to apply operations", ex);
                metadataOperations.removeAllElements();
            } finally {
                // Set the LUID for all the successfully added items
                ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
                // Metadata operations are matched to the sync item that produced them, recorded
                // in operationItems at the same index, so items without an operation are skipped.
                for (int j=0;j<metadataOperations.size();++j) {
                    Table.BulkOperation op = metadataOperations.elementAt(j);
                    SyncItem syncItem = operationItems.elementAt(j);
                    Tuple itemTuple = op.getTuple();
                    // Only new items take the row key assigned by the insert. A new item that
                    // arrived with a server key ends up with its local id, for example "57".
                    // Updated and deleted items already carry their local key.
                    if (syncItem.getState() == 'N') {
                        syncItem.setKey(itemTuple.getKey().toString());
                    }
                    syncItem.setSyncStatus(0);
                    receivedItems.add(syncItem);
                }
                // Runs even when the list is empty. A NonBlockingSyncException from itemsReceived
                // leaves applyChanges after the statuses and keys above have been set.
                itemsReceived(receivedItems);
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot access metadata table", ioe);
        } finally {
            try { metadata.close(); } catch (Exception e) {}
            try { excludedMetadata.close(); } catch (Exception e) {}
        }
    }

    // Perform post sync operations on received items
    protected void itemsReceived(ArrayList<SyncItem> syncItems) {
        // Post-processing runs in a fixed order: label membership first, then origin rows, then
        // per-item handling of updates. Every item key must parse as a long, because each step
        // converts it with Long.valueOf.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "itemsReceived");
        }

        // Skipped when either label table is missing.
        if (supportsLabels()) {
            // Refresh labels
            refreshLabelsForReceivedItems(syncItems);
        }

        updateOriginMetadata(syncItems);

        // Handle other post processing of received items
        NonBlockingSyncException nbse = null;
        // Only items marked 0 are revisited, so items whose operation failed or was never created
        // get no rename or download handling.
        for (SyncItem syncItem : syncItems) {
            if (syncItem.getSyncStatus() == 0) {
                // retrieveItemTuple opens and closes the metadata table itself and returns null
                // for a missing row or an I/O error.
                Tuple itemTuple = retrieveItemTuple(syncItem);
                if (itemTuple == null) {
                    Log.error(TAG_LOG, "Cannot find received item: " + syncItem.getKey());
                    continue;
                }

                // Only the last NonBlockingSyncException is kept, so when several items fail only
                // one is rethrown. Each failing item already had its own status set by
                // handleUpdatedItem.
                try {
                    // Handle self modifications
                    if (syncItem.getState() == 'U') {
                        handleUpdatedItem(itemTuple, syncItem);
                    }
                } catch (NonBlockingSyncException ex) {
                    // Store the exception to throw later
                    nbse = ex;
                }
            }
        }

        // If an exception was raised while processing the items throw
        // it now, after all the items have been processed. The changes
        // already applied are kept.
        if (nbse != null) {
            throw nbse;
        }
    }

    /**
     * Builds insert, update or delete operations on each origin's own table and applies them with
     * one bulk call per origin table.
     */
    private void updateOriginMetadata(ArrayList<SyncItem> receivedItems) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating origin metadata for received items");
        }

        if (originMetadataProvider != null) {
            Map<OriginMetadata, Vector<Table.BulkOperation>> pendingOperations = new HashMap<OriginMetadata, Vector<Table.BulkOperation>>();
            for (SyncItem syncItem : receivedItems) {
                // The key must already be the numeric luid. For new items applyChanges has
                // replaced the server key before this runs.
                Long itemId = Long.valueOf(syncItem.getKey());
                // For new items the origin row is inserted only when the JSON carries an origin
                // block and the provider knows that origin.
                if (syncItem.getState() == 'N') {
                    // Get an instance of the MediaJSONObject with all the item info
                    MediaJSONObject mjo = ((MediaSyncItem)syncItem).getMediaJSONObject();
                    MediaJSONObject.JSONOrigin jsonOrigin = mjo.getJsonOrigin();
                    // Items with no origin block in their JSON get no origin row.
                    if (jsonOrigin != null) {
                        // Retrieve an instance of the metadata origin provider
                        OriginMetadata originMetadata = originMetadataProvider.getMetadataOrigin(mjo.getOrigin());
                        if (originMetadata != null) {
                            Table originTable = originMetadata.getTable();
                            Tuple originItem = originTable.createNewRow();
                            originMetadata.fillTupleWithJSONOrigin(originItem, jsonOrigin, itemId);
                            Table.BulkOperation op = originTable.new BulkOperation(Table.BulkOperation.INSERT, originItem);
                            putPendingOriginOperation(op, originMetadata, pendingOperations);
                        }
                    }
                } else if (syncItem.getState() == 'U') {
                    // Get an instance of the MediaJSONObject with all the item info
                    MediaJSONObject mjo = ((MediaSyncItem)syncItem).getMediaJSONObject();
                    MediaJSONObject.JSONOrigin jsonOrigin = mjo.getJsonOrigin();
                    if (jsonOrigin != null) {
                        // Retrieve an instance of the metadata origin provider
                        OriginMetadata originMetadata = originMetadataProvider.getMetadataOrigin(mjo.getOrigin());
                        if (originMetadata != null) {
                            // Retrieve the existing origin entry for the given item, if any
                            Tuple existingOriginItem = originMetadata.getItemWithMetadataId(itemId);
                            // An update only rewrites an existing origin row. If the item has none
                            // yet, nothing is inserted.
                            if (existingOriginItem != null) {
                                originMetadata.fillTupleWithJSONOrigin(existingOriginItem, jsonOrigin, itemId);
                                Table.BulkOperation op = originMetadata.getTable().new BulkOperation(Table.BulkOperation.UPDATE, existingOriginItem);
                                putPendingOriginOperation(op, originMetadata, pendingOperations);
                            }
                        }
                    }
                } else {
                    // Delete item operation

                    // Retrieve an instance of the metadata origin provider
                    OriginMetadata originMetadata = originMetadataProvider.getMetadataOriginForItem(itemId);
                    // Deletes look up the origin table by item id, since a deleted item carries no
                    // JSON.
                    if (originMetadata != null) {
                        // Retrieve the existing origin entry for the given item, if any
                        Tuple originItem = originMetadata.getItemWithMetadataId(itemId);
                        // If it's not null create a delete op
                        if (originItem != null) {
                            Table.BulkOperation op = originMetadata.getTable().new BulkOperation(Table.BulkOperation.DELETE, originItem.getKey());
                            putPendingOriginOperation(op, originMetadata, pendingOperations);
                        }
                    }
                }
            }

            // Tables are processed in HashMap order. A failure in one table is logged and does not
            // stop the others.
            for (Iterator iterator = pendingOperations.keySet().iterator(); iterator.hasNext();) {
                OriginMetadata originMetadata = (OriginMetadata)iterator.next();
                try {
                    originMetadata.getTable().open();
                    originMetadata.getTable().bulkOperations(pendingOperations.get(originMetadata));
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Failed to update origin metadata table", ex);
                } finally {
                    try {
                        originMetadata.getTable().close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Creates the per-table vector on first use, so operations keep their arrival order within
     * each origin table.
     */
    private void putPendingOriginOperation(Table.BulkOperation op,
        OriginMetadata originMetadata,
        Map<OriginMetadata, Vector<Table.BulkOperation>> pendingOperations) {

        if (!pendingOperations.containsKey(originMetadata)) {
            pendingOperations.put(originMetadata, new Vector<Table.BulkOperation>());
        }
        pendingOperations.get(originMetadata).add(op);
    }

    /**
     * labelMembership stays open for the whole loop because the removal helpers query it without
     * opening it. Labels are written immediately by their own helpers, but membership changes wait
     * for the single bulk call, and an exception before that call drops every queued membership
     * change.
     */
    private void refreshLabelsForReceivedItems(ArrayList<SyncItem> items) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshLabelsForReceivedItems");
        }
        Vector<Table.BulkOperation> membershipOperations = new Vector<Table.BulkOperation>();
        try {
            labelMembership.open();

            for(SyncItem item : items) {
                if (item.getState() == 'N' || item.getState() == 'U') {
                    refreshLabelsOnAddUpdate(item, membershipOperations);
                } else {
                    Long itemId = Long.valueOf(item.getKey());
                    refreshLabelsOnDelete(itemId, membershipOperations);
                }
            }
            labelMembership.bulkOperations(membershipOperations);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update labels membership", ex);
        } finally {
            try {
                labelMembership.close();
            } catch (IOException e) {}
        }
    }

    /**
     * For updates, every existing membership of the item is queued for removal ahead of the
     * inserts, so the final set matches the labels in the JSON. For new items the inserts alone
     * are queued.
     */
    private void refreshLabelsOnAddUpdate(SyncItem item, Vector<Table.BulkOperation> membershipOperations) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshLabelsOnAddUpdate");
        }

        Long itemId = Long.valueOf(item.getKey());

        if (item.getState() == 'U') {
            createMembershipRemovalOperations(itemId, membershipOperations);
        }

        // The cast assumes every received N or U item is a ThumbnailItem.
        MediaJSONObject mjo = ((ThumbnailItem)item).getMediaJSONObject();
        Vector labels = mjo.getLabels();
        // When the JSON has no labels, an update ends with only the removal operations, which
        // leaves the item in no label.
        if (labels != null) {
            for (Object obj : labels) {
                MediaJSONObject.JSONLabels label = (MediaJSONObject.JSONLabels)obj;
                addLabelMembershipForItem(itemId, label.getName(),
                                        label.getGuid(),
                                        label.getSetId(),
                                        label.getOrigin(),
                                        membershipOperations);
            }
        }
    }

    /**
     * labelsWithNames maps a label guid to its name, and labelsToItems maps a label guid to the
     * guids of its items. Each item guid is turned into a luid through getItemLuid, so during a
     * slow or refresh sync only tempMapping is consulted.
     */
    public void initializeLabels(Map<Long, String> labelsWithNames, Map<Long, List<Long>> labelsToItems) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initializeLabels (" + labelsToItems.size() + " labels)");
        }
        // Returns before opening the table, so an empty map costs no storage access.
        if (labelsToItems.isEmpty()) {
            return;
        }
        Vector<Table.BulkOperation> membershipOperations = new Vector<Table.BulkOperation>();
        try {
            labelMembership.open();

            for (Map.Entry<Long, List<Long>> entry : labelsToItems.entrySet()) {
                Long labelGuid = entry.getKey();
                String labelDescription = labelsWithNames.get(labelGuid);
                List<Long> guids = entry.getValue();
                for (Long guid : guids) {
                    // Retrieve the item luid
                    String luid = getItemLuid(String.valueOf(guid));
                    // Item guids with no local row are skipped.
                    if (luid != null) {
                        Long itemId = Long.parseLong(luid);
                        // Any existing membership for this exact item and label is queued for
                        // removal first, so the insert queued next does not add a second row.
                        Label label = getLabelFromGuid(String.valueOf(labelGuid));
                        if (label != null) {
                            createMembershipRemovalOperation(itemId, label.getId(), membershipOperations);
                        }
                        // The set id -1 is passed as the incoming value, so
                        // addLabelMembershipForItem rewrites an existing label whose set id
                        // differs to -1. The null origin becomes "omh" only when a new label row
                        // is created.
                        addLabelMembershipForItem(itemId, labelDescription, String.valueOf(labelGuid), -1L,
                                null, membershipOperations);
                    }
                }
            }
            labelMembership.bulkOperations(membershipOperations);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update labels membership", ex);
        } finally {
            try {
                labelMembership.close();
            } catch (IOException e) {}
        }
    }

    /**
     * A deleted item loses every label membership it had.
     */
    private void refreshLabelsOnDelete(Long key, Vector<Table.BulkOperation> membershipOperations) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshLabelsOnDelete");
        }
        createMembershipRemovalOperations(key, membershipOperations);
    }

    /**
     * @return true if this source supports syncing labels
     */
    public boolean supportsLabels() {
        return labels != null && labelMembership != null;
    }

    /**
     * Label rows are written at once, by updateLabel or addNewLabel, so the label id exists before
     * the membership insert is queued. The membership itself waits for the caller's bulk call.
     */
    private void addLabelMembershipForItem(Long itemId, String labelName,
            String labelGuid, long setId, String origin, Vector<Table.BulkOperation> membershipOperations) {
        Label label = getLabelFromGuid(labelGuid);
        if (label != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Retrieved label: " + label.getName() + " for guid: " + labelGuid);
            }
            // Check if it needs to be updated
            if (!label.getName().equals(labelName) || label.getSetId() != setId) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Label needs to be updated. LabelName: " + labelName + ", LabelSetId: " + setId);
                }
                // A label found by guid is rewritten only when its name or set id differs from the
                // incoming values.
                updateLabel(label, labelName, setId);
            }
        } else {
            // Not found, we need to add it
            label = addNewLabel(labelName, labelGuid, setId, origin);
        }
        // Add this item to the label
        createNewMembershipOperation(itemId, label.getId(), membershipOperations);
    }

    /**
     * Opens and closes the labels table itself and returns the first row whose guid matches. It
     * returns null when no row matches or an I/O error occurs.
     */
    private Label getLabelFromGuid(String labelGuid) {
        Label label = null;
        QueryResult qr = null;
        try {
            labels.open();
            QueryFilter qf = labels.createQueryFilter();
            qf.setValueFilter(labels.getColIndexOrThrow("guid"), false, QueryFilter.EQUAL, labelGuid);
            qf.setProjection(new String[] {"_id", "guid", "name", "set_id", "origin"});
            qr = labels.query(qf);
            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                String origin = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin"));
                // Rows stored without an origin are reported as "omh".
                if (origin == null) {
                    origin = "omh";
                }
                label = new Label(item.getLongField(item.getColIndexOrThrow("_id")),
                        item.getStringField(item.getColIndexOrThrow("guid")),
                        item.getStringField(item.getColIndexOrThrow("name")),
                        item.getLongField(item.getColIndexOrThrow("set_id")),
                        origin
                        );
            } else {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Label not found for guid: " + labelGuid);
                }
            }
            qr.close();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to update labels membership", ex);
        } finally {
            try {
                labels.close();
            } catch (IOException e) {}
        }
        return label;
    }

    /**
     * Inserts at once with the dirty, synchronized and deleted flags all 0. The stored origin
     * falls back to "omh" for a null or empty value, while the returned Label keeps the origin as
     * passed. It returns null when the insert throws.
     */
    private Label addNewLabel(String labelName, String labelGuid, long setId, String origin) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Adding new label: " + labelName);
        }
        Label newLabel = null;
        try {
            labels.open();
            Tuple newLabelTuple = labels.createNewRow();
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("name"), labelName);
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("guid"), labelGuid);
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("set_id"), setId);
            if(origin == null || origin.equals("")) {
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("origin"), "omh");
            } else {
                newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("origin"), origin);
            }
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("dirty"), (long)0);
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("synchronized"), (long)0);
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("deleted"), (long)0);

            // The row key is read from the tuple after the insert, so the insert is what supplies
            // the new label id.
            labels.insert(newLabelTuple);
            newLabel = new Label(((Long)newLabelTuple.getKey()).longValue(),
                    labelGuid,
                    labelName,
                    Long.valueOf(setId),
                    origin
                    );
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed add new label", ex);
        } finally {
            try {
                labels.close();
            } catch (IOException e) {}
        }
        return newLabel;
    }

    /**
     * Writes only the name and set_id columns for the label's row. The in-memory Label is changed
     * only after the table update succeeded, so a failure leaves both the row and the object with
     * their old values.
     */
    private Label updateLabel(Label label, String newLabelName, Long setId) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Renaming label: \"" + label.getName() + "\" to: \"" + newLabelName + "\"");
        }
        try {
            labels.open();
            Tuple updated = labels.createNewRow(label.getId());
            updated.setField(updated.getColIndexOrThrow("name"), newLabelName);
            updated.setField(updated.getColIndexOrThrow("set_id"), setId);
            labels.update(updated);
            label.setName(newLabelName);
            label.setSetId(setId);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed add new label", ex);
        } finally {
            try {
                labels.close();
            } catch (IOException e) {}
        }
        return label;
    }

    /**
     * Like updateLabel but public and limited to set_id. A failure is logged and not reported to
     * the caller.
     */
    public void updateLabelSetId(Label label) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating label: \"" + label.getName() + "\" with setId: \"" + label.getSetId() + "\"");
        }
        try {
            labels.open();
            Tuple updated = labels.createNewRow(label.getId());
            updated.setField(updated.getColIndexOrThrow("set_id"), label.getSetId());
            labels.update(updated);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to setId on label " + label.getName(), ex);
        } finally {
            try {
                labels.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Builds a membership row linking the label id and the item id with all three flags 0, and
     * only queues it. Nothing is written until the caller's bulk call.
     */
    private void createNewMembershipOperation(Long itemId, Long labelId, Vector<Table.BulkOperation> membershipOperations) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Creating new membership operation: " + itemId + "," + labelId);
        }
        Tuple newMember = labelMembership.createNewRow();
        newMember.setField(newMember.getColIndexOrThrow("label_id"), labelId);
        newMember.setField(newMember.getColIndexOrThrow("item_id"), itemId);
        newMember.setField(newMember.getColIndexOrThrow("dirty"), (long)0);
        newMember.setField(newMember.getColIndexOrThrow("synchronized"), (long)0);
        newMember.setField(newMember.getColIndexOrThrow("deleted"), (long)0);
        Table.BulkOperation op = metadata.new BulkOperation(Table.BulkOperation.INSERT, newMember);
        membershipOperations.add(op);
    }

    /**
     * Queues a delete for every membership row of the item. The caller must have opened
     * labelMembership. On an I/O error the deletes queued so far are kept and the rest are
     * skipped.
     */
    private void createMembershipRemovalOperations(Long itemId, Vector<Table.BulkOperation> membershipOperations) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Creating membership removal operation: " + itemId);
        }
        QueryResult qr;
        try {
            int itemIdIdx = labelMembership.getColIndexOrThrow("item_id");
            QueryFilter qf = labelMembership.createQueryFilter();
            qf.setValueFilter(itemIdIdx, false, QueryFilter.EQUAL, itemId);
            qr = labelMembership.query(qf);
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                Table.BulkOperation op = metadata.new BulkOperation(Table.BulkOperation.DELETE, item.getKey());
                membershipOperations.add(op);
            }
            qr.close();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to update labels membership", ex);
        }
    }

    /**
     * Unlike the method above, this filters on both item and label and queues a delete for the
     * first match only.
     */
    private void createMembershipRemovalOperation(Long itemId, Long labelId, Vector<Table.BulkOperation> membershipOperations) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Creating membership removal operation: itemId=" + itemId + " labelId=" + labelId);
        }
        QueryResult qr;
        try {
            int itemIdIdx = labelMembership.getColIndexOrThrow("item_id");
            int labelIdIdx = labelMembership.getColIndexOrThrow("label_id");
            QueryFilter qf = labelMembership.createQueryFilter();
            qf.setValueFilter(itemIdIdx, true, QueryFilter.EQUAL, itemId);
            qf.setValueFilter(labelIdIdx, true, QueryFilter.EQUAL, labelId);
            qr = labelMembership.query(qf);
            if (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                Table.BulkOperation op = metadata.new BulkOperation(Table.BulkOperation.DELETE, item.getKey());
                membershipOperations.add(op);
            }
            qr.close();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to update labels membership", ex);
        }
    }

    /**
     * Used to notify when the items have been deleted locally
     * @param items The items
     */
    private void removeFromDigitalLife(Vector items) {
        // Each element must be a Tuple. applyItemsStatus calls this after closing the metadata
        // table, because the single-item overload opens the table itself.
        for (int i=0;i<items.size();++i) {
            Tuple item = (Tuple)items.elementAt(i);
            removeFromDigitalLife(item);
        }
    }

    /**
     * Used to notify when the items have been deleted locally
     * @param item The item
     */
    private void removeFromDigitalLife(Tuple item) {
        // The metadata row is deleted first. The same tuple, with synchronized, dirty,
        // dirty_content and the permanent error count reset to 0 and the upload status set to not
        // uploaded, is then inserted into the excluded table, where setLocalItemInfo can find it
        // later.
        if (Log.isLoggable(Log.INFO)) {
            String fileName = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
            Log.info(TAG_LOG, "Removing item from digital life: " + fileName);
        }
        try {
            // Remove the item from the current metadata table
            metadata.open();
            metadata.delete(item.getKey());

            // Insert the item in the excluded metadata table
            excludedMetadata.open();
            item.setField(item.getColIndexOrThrow("synchronized"), 0L);
            item.setField(item.getColIndexOrThrow("dirty"), 0L);
            item.setField(item.getColIndexOrThrow("dirty_content"), 0L);
            item.setField(item.getColIndexOrThrow("upload_permanent_errors"), 0L);
            item.setField(item.getColIndexOrThrow("upload_content_status"), MediaMetadata.ITEM_NOT_UPLOADED);
            excludedMetadata.insert(item);
        } catch (Exception e) {
            // An exception after the delete is only logged, and the delete is not undone.
            Log.error(TAG_LOG, "Failed to remove item from digital life: " + item.getKey());
        } finally {
            try { metadata.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * Builds a probe task for the item and returns whatever equal task the executor already holds,
     * or null when there is none.
     */
    public ItemUploadTask getRunningUploadTaskForItem(Tuple item) {
        ItemUploadTask task = new ItemUploadTask((Long)item.getKey(), metadata, excludedMetadata, controller);
        return (ItemUploadTask)taskExecutor.findTask(task);
    }

    /**
     * Given a sync item (or a local representation of it), check if a corresponding item
     * already exists in the system, so that duplicates are not generated.
     * If a twin is found its key is associated with the sync item.
     * @param item the sync item or a local represetation of it.
     * @return the item with the twin key, if a twin is found
     *         null if the sync item doesn't have a twin.
     */
    public SyncItem findTwin(SyncItem item) {
        // During a slow or refresh sync the in-memory map answers. Otherwise each call runs a
        // metadata query.
        return twinDetectionMap != null ?
            findTwinFromMap(item, twinDetectionMap) : findTwinFromMetadataTable(item);
    }

    /**
     * Looks up the key built from the incoming name, size and server id. A hit counts as a twin
     * when the stored remote_last_update is missing or 0, or when it equals the incoming last
     * modified date. With a stored 1000, an incoming 1000 is a twin and an incoming 1200 returns
     * null.
     */
    private SyncItem findTwinFromMap(SyncItem item, Map<String, TwinDetectionEntryValue> map) {
        // Retrieve the item information
        MediaJSONObject mjo = ((ThumbnailItem)item).getMediaJSONObject();
        // Create the key
        String key = createTwinDetectionEntryKey(mjo.getName(), mjo.getSize(), mjo.getId());
        // Check the map
        TwinDetectionEntryValue value = map.get(key);
        // On a match the sync item's key is replaced with the local luid, so the caller treats it
        // as that existing row.
        if (value != null) {
            Long remoteLastModDate = value.remoteLastUpdate;
            Long luid = value.luid;
            if (remoteLastModDate != null && remoteLastModDate > 0) {
                long lastMod = mjo.getLastModifiedDate();
                // The Long is unboxed here, so the comparison is numeric.
                if (remoteLastModDate == lastMod) {
                    item.setKey(luid.toString());
                    return item;
                } else {
                    // The item seems not to be the same since it has a different
                    // last mod
                    item = null;
                }
            } else {
                // Cannot check the last mod, a twin is enough
                item.setKey(luid.toString());
                return item;
            }
        } else {
            // Twin not found
            item = null;
        }
        return item;
    }

    /**
     * Same rules as findTwinFromMap, but read from the table. Only the first row with the same
     * name and size is examined, and an item whose local guid is set must also match on guid. An
     * I/O error is reported as no twin.
     */
    private SyncItem findTwinFromMetadataTable(SyncItem item) {
        // Retrieve the item information
        MediaJSONObject mjo = ((ThumbnailItem)item).getMediaJSONObject();
        String fileName = mjo.getName();
        long fileSize = mjo.getSize();
        long lastMod = mjo.getLastModifiedDate();

        QueryResult res = null;
        try {
            metadata.open();

            // Query using name and size
            QueryFilter qf = metadata.createQueryFilter();
            qf.setValueFilter(metadata.getColIndexOrThrow("name"),
                              true, QueryFilter.EQUAL, fileName);
            qf.setValueFilter(metadata.getColIndexOrThrow("size"),
                              true, QueryFilter.EQUAL, fileSize);
            qf.setProjection(new String[] {"id",
                                           "name",
                                           "size",
                                           "remote_last_update",
                                           "guid"});
            res = metadata.query(qf);
            // Check the result
            if (res != null && res.hasMoreElements()) {
                // Retrieve data
                Tuple itemTuple = res.nextElement();
                Long id = itemTuple.getLongField(itemTuple.getColIndexOrThrow("id"));
                Long remoteLastUpdate = itemTuple.getLongFieldOrNullIfUndefined(itemTuple.getColIndexOrThrow("remote_last_update"));
                String localGuid = itemTuple.getStringFieldOrNullIfUndefined(itemTuple.getColIndexOrThrow("guid"));
                String remoteGuid = mjo.getId();

                // Check guid if needed
                if (StringUtil.isNotNullNorEmpty(localGuid)) {
                    // An empty or missing local guid skips this check, so rows never uploaded can
                    // still match on name, size and date.
                    if (!localGuid.equals(remoteGuid)) {
                        // Guid mismatch, the two items are not the same
                        item = null;
                        return item;
                    }
                }

                // Check remote last update
                if (remoteLastUpdate != null && remoteLastUpdate > 0) {
                    // remoteLastUpdate is unboxed, so this is a numeric comparison.
                    if (remoteLastUpdate == lastMod) {
                        // Same item, same last mod date, we have the same item
                        item.setKey(id.toString());
                    } else {
                        // The two item are not the same
                        item = null;
                    }
                } else {
                    // In this case only a twin is enough regardless of any
                    // additional attribute
                    item.setKey(id.toString());
                }
            } else {
                item = null;
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot check for twins", ioe);
            item = null;
        } finally {
            if (res != null) {
                res.close();
            }
            try { metadata.close(); } catch (IOException ioe) {}
        }
        return item;
    }

    /**
     * Parsing problems in the JSON surface as JSONException from the ThumbnailItem constructor.
     */
    public SapiSyncItem createSyncItem(String key,
                                    String type,
                                    char state,
                                    String parent,
                                    JSONObject json,
                                    String serverUrl) throws JSONException {

        ThumbnailItem item = new ThumbnailItem(key, type, state, parent, json, serverUrl);
        return (SapiSyncItem)item;
    }

    /**
     * For key "42" this gives the thumbnails directory joined with "thumb_preview_42_v4" by
     * composeFileFullName.
     */
    public String composePreviewFullName(String key) {
        String fileName = composePreviewFileName(key);
        return composeFileFullName(fileName, getThumbnailsDataDirectory());
    }

    public String composePreviewFileName(String key) {
        return composeThumbFileName(PREVIEW_SUFFIX, key);
    }

    public String composeThumbnailFullName(String key) {
        String fileName = composeThumbnailFileName(key);
        return composeFileFullName(fileName, getThumbnailsDataDirectory());
    }

    public String composeThumbnailFileName(String key) {
        return composeThumbFileName(THUMBNAIL_SUFFIX, key);
    }

    /**
     * The key is an Object so Long ids work as well as strings, since downloadPreview passes a
     * Long. The version digit is part of every name, so changing it makes every composed name
     * differ from files written under the old value.
     */
    protected String composeThumbFileName(String thumbSize, Object key) {
        StringBuffer res = new StringBuffer();
        res.append("thumb_").append(thumbSize).append("_").append(key);
        // Append the thumbnails version information
        res.append("_v").append("4");
        return res.toString();
    }

    /**
     * Composes the thumbnail path for the given item, in the thumbnails
     * data directory.
     * @param item the item tuple
     * @return the thumbnail path for the given item
     */
    public String getThumbnailPathForItem(Tuple item) {
        // Uses the row key, so the path matches what composeThumbnailFullName gives for the same
        // luid.
        return composeThumbnailFullName(item.getKey().toString());
    }

    public boolean supportsThumbnails(Tuple item) {
        return false;
    }

    /**
     * Looks for an existing copy of an incoming item. First it checks a file with the same name
     * and size in the local media directories, and then a previously excluded row with the same
     * name and size. The excluded table must already be open, because this method queries and
     * deletes on it without opening it. The caller must have run populateTupleWithMetadata first,
     * because a match overwrites item_path and item_remote_dirty.
     */
    private void setLocalItemInfo(Tuple tuple, ThumbnailItem ti) {
        // Built once per source object, and later changes to monitoredDirectories are not picked
        // up.
        if (localItemsDirs == null) {
            localItemsDirs = new Vector<String>();
            if (monitoredDirectories != null) {
                // Add main dirs
                for (int i=0;i<monitoredDirectories.size();++i) {
                    try {
                        String dir = (String)monitoredDirectories.get(i);
                        FileAdapter baseDir = new FileAdapter(dir);
                        if (baseDir.exists()) {
                            localItemsDirs.addElement(dir);
                            // Only the direct entries of each monitored directory are added, and
                            // only when they are directories themselves. Deeper levels are not
                            // searched.
                            Enumeration subdirs = baseDir.list(true);
                            while (subdirs.hasMoreElements()) {
                                String subdir = (String)subdirs.nextElement();
                                String fullSubdir = dir + FileAdapter.getFileSeparator() + subdir;
                                if (new FileAdapter(fullSubdir).isDirectory()) {
                                    localItemsDirs.addElement(fullSubdir);
                                }
                            }
                        }
                    } catch (IOException ioe) {
                        Log.error(TAG_LOG, "Cannot enumerate media gallery subdirectories", ioe);
                    }
                }
            }
        }

        // Retrieve the item information
        MediaJSONObject mjo = ti.getMediaJSONObject();
        String name = mjo.getName();
        long size = mjo.getSize();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Checking the file with the name " + name +
                      " and the size: " + size);
        }

        // Names that are empty, "." or "..", or that contain a separator, are rejected before any
        // path is composed from them.
        if (!isPlainFileName(name)) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Item name is not valid, giving up");
            }
            return;
        }

        // Loop through all the dirs and check for the same file name
        for (int i=0;i<localItemsDirs.size();++i) {
            // Directories are tried in list order, which earlier matches have changed to put the
            // most recent hit first.
            try {
                String dir = (String)localItemsDirs.elementAt(i);
                // Compose a full name
                String fullName = composeFileFullName(name, dir);
                // Check if the file exists
                FileAdapter fa = new FileAdapter(fullName);
                // Not a directory with the same name
                if (!fa.isDirectory() && fa.exists()) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Received an item which has " +
                                  "local item with the same name " + fullName);
                    }
                    // Both sides are compared as long values in bytes. A 2048-byte file matches a
                    // JSON size of 2048, while a 2047-byte file sends the loop on to the next
                    // directory.
                    if (fa.getSize() == size) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Received an item which " +
                                     "is locally available " + fullName);
                        }
                        // Store as item path
                        tuple.setField(tuple.getColIndexOrThrow("item_path"), "file://" + fullName);
                        // A matching local file is assumed to be the same
                        // version, so the item is set as not remote dirty.
                        tuple.setField(tuple.getColIndexOrThrow("item_remote_dirty"), 0L);
                        // Move this folder to the head for next items
                        if (i != 0) {
                            // Moves the matching directory to the front, so [A, B, C] with a match
                            // in C becomes [C, A, B].
                            localItemsDirs.removeElementAt(i);
                            localItemsDirs.insertElementAt(dir, 0);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                // An error in one directory is only logged at info level, and the search moves on
                // to the next one.
                Log.info(TAG_LOG, "Cannot check if a local item is present. " +
                         "Ignore local item in case it exists.", e);
            }
        }

        // Check if the item was previously excluded; in this case its local
        // information is reused and the item is removed from the excluded ones.
        QueryResult results = null;
        // Reached only when no local file matched.
        try {
            // Create the filter
            QueryFilter filter = excludedMetadata.createQueryFilter();
            // The name is matched with LIKE and the size with EQUAL. Only the first result is
            // reused.
            filter.setValueFilter(excludedMetadata.getColIndexOrThrow("name"), true, QueryFilter.LIKE, name);
            filter.setValueFilter(excludedMetadata.getColIndexOrThrow("size"), true, QueryFilter.EQUAL, size);
            filter.setProjection(new String[] {"id",
            "name",
            "size",
            "item_path",
            "last_modified",
            "item_remote_dirty"});
            // Execute the query
            results = excludedMetadata.query(filter);
            if (results != null && results.getCount() > 0) {
                // The excluded row is deleted at once, while the metadata insert waits for
                // applyChanges' bulk call. The excluded row is therefore gone even if that bulk
                // call later fails.
                Tuple item = results.nextElement();
                if (item != null) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Received an item which has " +
                                  "local item with the same name " +
                                  item.getStringField(item.getColIndexOrThrow("item_path")));
                    }
                    // Save the item information
                    tuple.setField(tuple.getColIndexOrThrow("item_path"),
                                   item.getStringField(item.getColIndexOrThrow("item_path")));
                    // We need to keep the last modification date of the stored item
                    tuple.setField(tuple.getColIndexOrThrow("last_modified"),
                                   item.getLongField(item.getColIndexOrThrow("last_modified")));
                    // Copy the item remote dirty attribute from the existing
                    // one to avoid useless download if not really needed
                    tuple.setField(tuple.getColIndexOrThrow("item_remote_dirty"),
                                   item.getLongField(item.getColIndexOrThrow("item_remote_dirty")));
                    // Remove this pic from the excluded pics
                    excludedMetadata.delete(item.getKey());
                }
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Unable to get excluded pictures", t);
        } finally {
            if (results != null) {
                results.close();
            }
        }
    }

    /**
     * Builds the insert for a new item. The order matters: populateTupleWithMetadata blanks the
     * paths and sets the dirty flags, and setLocalItemInfo may then replace item_path and
     * item_remote_dirty with information about an existing copy.
     */
    private void createAddOperation(SyncItem item, Vector<Table.BulkOperation> metadataOperations,
                                    Vector<Table.BulkOperation> excludedMetadataOperations) {

        // The cast requires items created through createSyncItem or the ThumbnailItem
        // constructors.
        ThumbnailItem ti = (ThumbnailItem)item;
        Tuple tuple = metadata.createNewRow();
        populateTupleWithMetadata(tuple, ti, false);
        setLocalItemInfo(tuple, ti);
        // Create the operation
        Table.BulkOperation op = metadata.new BulkOperation(Table.BulkOperation.INSERT, tuple);
        metadataOperations.addElement(op);
    }

    /**
     * Builds an update keyed by the item's luid. populateTupleWithMetadata reads the stored row to
     * compare etags and leaves the local paths untouched.
     */
    private void createUpdateOperation(SyncItem item, Vector<Table.BulkOperation> metadataOperations,
                                       Vector<Table.BulkOperation> excludedMetadataOperations) {

        ThumbnailItem ti = (ThumbnailItem)item;
        try {
            long key = Long.parseLong(item.getKey());
            Tuple tuple = metadata.createNewRow(key);
            populateTupleWithMetadata(tuple, ti, true);
            // Create the operation
            Table.BulkOperation op = metadata.new BulkOperation(Table.BulkOperation.UPDATE, tuple);
            metadataOperations.addElement(op);
        } catch (NumberFormatException ex) {
            // A non-numeric key adds no operation, so the item keeps status -1 in applyChanges.
            Log.error(TAG_LOG, "Invalid format for item key: " + item.getKey(), ex);
        }
    }

    /**
     * A delete whose row no longer exists produces no operation. Otherwise MediaMetadataUtils adds
     * the removal and the excluded insert to the two batches.
     */
    private void createDeleteOperation(SyncItem item, Vector<Table.BulkOperation> metadataOperations,
                                       Vector<Table.BulkOperation> excludedMetadataOperations) {
        try {
            // Standard item delete
            Long key = Long.parseLong(item.getKey());
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(key, metadata);
            if (tuple != null) {
                // Move the item to the excluded tuples
                MediaMetadataUtils.removeFromDigitalLife(tuple, metadata, excludedMetadata,
                                                         metadataOperations, excludedMetadataOperations);
            }
        } catch (NumberFormatException ex) {
            Log.error(TAG_LOG, "Invalid format for item key: " + item.getKey(), ex);
        }
    }

    /**
     * Adds the item to the metadata table.
     * @param item the item to be added
     * @return the operation status
     */
    protected int addItem(SyncItem item) throws SyncException {
        // The single-item counterpart of createAddOperation. It inserts at once, without the
        // local-copy lookup, gives the item its new luid, and runs the same post-processing before
        // updating the tracker. Any failure becomes a NonBlockingSyncException with code 10.
        try {
            ThumbnailItem ti = (ThumbnailItem)item;
            Tuple tuple = metadata.createNewRow();
            populateTupleWithMetadata(tuple, ti, false);
            metadata.insert(tuple);

            // Update the item key
            item.setKey(tuple.getKey().toString());

        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update metadata table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

        // Handle any post sync operation for new item
        ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
        receivedItems.add(0, item);
        itemsReceived(receivedItems);

        // Update the tracker
        return updateTracker(item);
    }

    /**
     * Replaces the given item in the metadata table.
     * @param item the item to be replaced
     * @return the operation status
     */
    protected int updateItem(SyncItem item) throws SyncException {
        // Observers of the metadata table are always notified on this path.
        return updateItem(item, true);
    }

    /**
     * Replaces the given item in the metadata table.
     * @param item the item to be replaced
     * @param notifyObservers notify any listener for the metadata update
     * @return the operation status
     */
    protected int updateItem(SyncItem item, boolean notifyObservers) throws SyncException {
        // Accepts any MediaSyncItem, which includes the ThumbnailItem built by getRemoteItem for
        // metadata refreshes. An unknown server status, which populateTupleWithMetadata rejects
        // with IllegalArgumentException, also ends up as the code 10 NonBlockingSyncException.
        try {
            MediaSyncItem ti = (MediaSyncItem)item;
            long key = Long.parseLong(item.getKey());
            Tuple tuple = metadata.createNewRow(key);
            populateTupleWithMetadata(tuple, ti, true);
            metadata.update(tuple, notifyObservers);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update metadata table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

        // Handle any post sync operation for updated item
        ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
        receivedItems.add(0, item);
        itemsReceived(receivedItems);

        // Update the tracker
        return updateTracker(item);
    }

    protected TranscodedVersion updateRemoteTemporaryInfo(SyncItem item) throws SyncException {
        // Exceptions are rethrown below, so this N_A is returned only when nothing replaces it.
        // Normally the version comes from the server item.
        TranscodedVersion version = TranscodedVersion.N_A;
        try {
            MediaSyncItem ti = (MediaSyncItem)item;
            long key = Long.parseLong(item.getKey());
            // get existing data
            Tuple existingTuple = null;
            try {
                metadata.open();

                // The current row is read first, because populateTupleTemporaryInfoWithMetadata
                // keeps thumbnail and preview paths that already point to local files.
                QueryFilter qf = metadata.createQueryFilter(key);
                QueryResult qr = metadata.query(qf);
                if (qr.hasMoreElements()) {
                    existingTuple = qr.nextElement();
                }
                qr.close();

                // create and populate new tuple
                Tuple tuple = metadata.createNewRow(key);
                version = populateTupleTemporaryInfoWithMetadata(tuple, existingTuple, ti, true);
                // Only the URL and path columns set on the new row are written, and the rest of
                // the stored metadata is left as it was.
                metadata.update(tuple);
            } finally {
                try { metadata.close(); } catch (IOException ioe) {}
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update metadata table", e);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
        return version;
    }

    // The latest etag and url values are stored. The *_remote_dirty flags
    // are cleared only when the new etag matches the stored one (for the
    // item binary the size is compared when the etags are missing).
    public void populateTupleWithMetadata(Tuple tuple, MediaSyncItem item, boolean update) {
        // Used both for inserts, with update false, and for updates, with update true. For inserts
        // there is no stored row, so every remote dirty flag ends up 1.
        MediaJSONObject mjo = item.getMediaJSONObject();

        //
        // Set the default metadata
        //
        int nameIndex = metadata.getColIndexOrThrow("name");
        int guidIndex = metadata.getColIndexOrThrow("guid");
        int mimeIndex = metadata.getColIndexOrThrow("mime");
        int sizeIndex = metadata.getColIndexOrThrow("size");

        // Set the default metadata
        String nameValue = mjo.getName();
        // The guid comes from the sync item, not the JSON. A null guid leaves the column unset on
        // this row.
        String guidValue = item.getGuid();
        String mimeValue = mjo.getMimetype();
        long sizeValue = mjo.getSize();

        tuple.setField(nameIndex, nameValue);
        if (guidValue != null) {
            tuple.setField(guidIndex, guidValue);
        }
        tuple.setField(mimeIndex, mimeValue);
        tuple.setField(sizeIndex, sizeValue);

        Tuple existingTuple = null;
        // The stored row is read only for updates. It supplies the current etags and size for the
        // dirty checks below.
        if (update) {
            existingTuple = MediaMetadataUtils.retrieveItemTuple(tuple.getKey(), metadata);
        }

        //
        // Set the synchronization information
        //

        int synchronizedIndex = metadata.getColIndexOrThrow("synchronized");
        int deletedIndex = metadata.getColIndexOrThrow("deleted");
        // Items received from the server are marked as synchronized
        int dirtyContentIndex = metadata.getColIndexOrThrow("dirty_content");
        int dirtyIndex = metadata.getColIndexOrThrow("dirty");
        // item content is not transferring now
        long dirtyContentValue = 0L;
        // item metadata is not local-dirty now
        long dirtyValue = 0;
        long deletedValue = 0;
        // the item was recently synchronized with server
        long synchronizedValue = 1;
        // Every item written from server data is marked synchronized and clean, whatever flags the
        // stored row had before.
        tuple.setField(synchronizedIndex, synchronizedValue);
        tuple.setField(deletedIndex, deletedValue);
        tuple.setField(dirtyIndex, dirtyValue);
        tuple.setField(dirtyContentIndex, dirtyContentValue);

        //
        // Set the remote temporary info (remote url, etag, and remote version)
        //
        int itemRemoteUrlIndex = metadata.getColIndexOrThrow("item_remote_url");
        int itemRemoteDirtyIndex = metadata.getColIndexOrThrow("item_remote_dirty");
        int previewRemoteUrlIndex = metadata.getColIndexOrThrow("preview_remote_url");
        int previewRemoteDirtyIndex = metadata.getColIndexOrThrow("preview_remote_dirty");
        int thumbnailRemoteUrlIndex = metadata.getColIndexOrThrow("thumbnail_remote_url");
        int thumbnailRemoteDirtyIndex = metadata.getColIndexOrThrow("thumbnail_remote_dirty");
        int itemEtagIndex = metadata.getColIndexOrThrow("item_etag");
        int thumbnailEtagIndex = metadata.getColIndexOrThrow("thumbnail_etag");
        int previewEtagIndex = metadata.getColIndexOrThrow("preview_etag");

        String currentItemEtagValue = null;
        String currentThumbnailEtagValue = null;
        String currentPreviewEtagValue = null;
        if (existingTuple != null) {
            currentItemEtagValue = existingTuple.getStringFieldOrNullIfUndefined(itemEtagIndex);
            currentThumbnailEtagValue = existingTuple.getStringFieldOrNullIfUndefined(thumbnailEtagIndex);
            currentPreviewEtagValue = existingTuple.getStringFieldOrNullIfUndefined(previewEtagIndex);
        }

        String[] newThumbnailEtagValues = getThumbEtags(mjo);
        String newItemEtagValue = mjo.getEtag();
        String newThumbnailEtagValue = newThumbnailEtagValues[0];
        String newPreviewEtagValue = newThumbnailEtagValues[1];
        // Each flag starts at 1 and is cleared only when a matching comparison proves the stored
        // copy is current.
        long itemRemoteDirtyValue = 1;
        long thumbnailRemoteDirtyValue = 1;
        long previewRemoteDirtyValue = 1;

        // Without etags on both sides, the item binary falls back to comparing sizes. A stored
        // size of 1000 against an incoming 1000 gives 0, and against 1200 gives 1. With no stored
        // row, or an undefined stored size, the flag stays 1.
        if (newItemEtagValue == null || currentItemEtagValue == null) { // no etag -> fall back to old method
            if (existingTuple != null) {
                Long existingItemSize = existingTuple.getLongFieldOrNullIfUndefined(sizeIndex);
                if (existingItemSize != null) {
                    if (existingItemSize.longValue() != sizeValue) {
                        itemRemoteDirtyValue = 1;
                    } else {
                        itemRemoteDirtyValue = 0;
                    }
                }
            }
        } else {
            if (!newItemEtagValue.equals(currentItemEtagValue)) {
                itemRemoteDirtyValue = 1;
            } else {
                itemRemoteDirtyValue = 0;
            }
        }

        // Thumbnails and previews have no size fallback, so a missing etag on either side leaves
        // the flag at 1.
        if (newThumbnailEtagValue != null && currentThumbnailEtagValue != null) {
            if (!newThumbnailEtagValue.equals(currentThumbnailEtagValue)) {
                thumbnailRemoteDirtyValue = 1;
            } else {
                thumbnailRemoteDirtyValue = 0;
            }
        }

        if (newPreviewEtagValue != null && currentPreviewEtagValue != null) {
            if (!newPreviewEtagValue.equals(currentPreviewEtagValue)) {
                previewRemoteDirtyValue = 1;
            } else {
                previewRemoteDirtyValue = 0;
            }
        }

        // The new etags are written even when null, so the next update compares against these
        // values.
        tuple.setField(itemEtagIndex, newItemEtagValue);
        tuple.setField(thumbnailEtagIndex, newThumbnailEtagValue);
        tuple.setField(previewEtagIndex, newPreviewEtagValue);
        tuple.setField(itemRemoteDirtyIndex, itemRemoteDirtyValue);
        tuple.setField(thumbnailRemoteDirtyIndex, thumbnailRemoteDirtyValue);
        tuple.setField(previewRemoteDirtyIndex, previewRemoteDirtyValue);

        //
        // Set the remote urls and the local paths
        //
        int itemPathIndex = metadata.getColIndexOrThrow("item_path");
        int thumbnailPathIndex = metadata.getColIndexOrThrow("thumbnail_path");
        int previewPathIndex = metadata.getColIndexOrThrow("preview_path");

        String[] thumbnailUrls = getThumbUrls(mjo);
        // The item URL joins the server URL and the item's relative URL. The thumbnail and preview
        // URLs are at indexes 0 and 1 of the array from getThumbUrls.
        String itemRemoteUrlValue = StringUtil.composeUrl(mjo.getServerUrl(), mjo.getUrl());
        String thumbnailRemoteUrlValue = thumbnailUrls[0];
        String previewRemoteUrlValue = thumbnailUrls[1];
        tuple.setField(itemRemoteUrlIndex, itemRemoteUrlValue);
        tuple.setField(thumbnailRemoteUrlIndex, thumbnailRemoteUrlValue);
        tuple.setField(previewRemoteUrlIndex, previewRemoteUrlValue);
        // New rows start with empty local paths. Updates leave the paths unset, so files already
        // on the device keep their paths.
        if (!update) {
            tuple.setField(itemPathIndex, "");
            tuple.setField(thumbnailPathIndex, "");
            tuple.setField(previewPathIndex, "");
        }

        //
        // Set the different dates
        //
        int creationDateIndex = metadata.getColIndexOrThrow("creation_date");
        int modificationDateIndex = metadata.getColIndexOrThrow("modification_date");
        int lastModDateIndex = metadata.getColIndexOrThrow("last_modified");
        int remoteLastUpdateIndex = metadata.getColIndexOrThrow("remote_last_update");

        long creationDateValue = mjo.getCreationDate();
        long modificationDateValue = mjo.getModificationDate();
        long lastModifiedValue = mjo.getLastModifiedDate();
        // The remote last update corresponds to the last modified received
        // from the server and is used for twin detection.
        long remoteLastUpdateValue = lastModifiedValue;
        tuple.setField(creationDateIndex, creationDateValue);
        tuple.setField(modificationDateIndex, modificationDateValue);
        tuple.setField(lastModDateIndex, lastModifiedValue);
        // remote_last_update is the value that findTwinFromMap and findTwinFromMetadataTable later
        // compare with an incoming item's last modified date.
        tuple.setField(remoteLastUpdateIndex, remoteLastUpdateValue);

        //
        // Set the upload content status
        //
        int uploadContentStatusIndex = metadata.getColIndexOrThrow("upload_content_status");
        long uploadContentStatusValue;

        String status = mjo.getStatus();
        // Example: a null, empty or "U" status gives ITEM_COMPLETELY_UPLOADED and "V" gives
        // ITEM_NOT_YET_VALIDATED. An unlisted letter such as "X" throws, which applyChanges turns
        // into status 1 for that item.
        if (StringUtil.isNullOrEmpty(status) || ITEM_STATUS_UPLOADED.equals(status)) {
        	//If status is "U" 
        	uploadContentStatusValue = MediaMetadata.ITEM_COMPLETELY_UPLOADED;
        } else if (ITEM_STATUS_NOT_YET_VALIDATED.equals(status)) {
        	//If status is "V" 
            uploadContentStatusValue = MediaMetadata.ITEM_NOT_YET_VALIDATED;
        } else if (ITEM_STATUS_COPYRIGHTED.equals(status)) {
        	//If status is "C" 
        	uploadContentStatusValue = MediaMetadata.ITEM_COPYRIGHTED;
        } else if (ITEM_STATUS_ILLICIT.equals(status)) {
        	//If status is "I" 
        	uploadContentStatusValue = MediaMetadata.ITEM_ILLICIT;
        } else {
            throw new IllegalArgumentException("Unknown status: " + status);
        }
        tuple.setField(uploadContentStatusIndex, uploadContentStatusValue);

        //
        // Update shared information
        //
        int encodedServicesIndex = tuple.getColIndexOrThrow("exported");
        // The export list and the shared flag are stored together as one encoded string.
        String encodedServicesValue = ExportsInfoHandler.encode(mjo.getExports(), mjo.isShared());
        tuple.setField(encodedServicesIndex, encodedServicesValue);

        String folderGuid = mjo.getFolder();
        int parentIdIdx = tuple.getColIndexOrThrow("parent_folder_id");
        // A folder guid is turned into the local folder id. A missing or empty guid stores
        // FOLDER_ID_NONE.
        if (StringUtil.isNotNullNorEmpty(folderGuid)) {
            tuple.setField(parentIdIdx, folders.retrieveFolderIdFromGuid(folderGuid));
        } else {
            tuple.setField(parentIdIdx, Folders.FOLDER_ID_NONE);
        }

        //
        // Update the origin information if supported
        //
        try {
            int originIdIdx = tuple.getColIndexOrThrow("origin");
            tuple.setField(originIdIdx, mjo.getOrigin());
        } catch (IllegalArgumentException ex) {
            // No origin column for items in this table.
        }
    }

    /**
     * Refreshes only what can expire on the server side: the item remote URL and, when they are
     * not already local, the thumbnail and preview paths. The transcoded version is always taken
     * from the server JSON, and the caller writes the returned tuple.
     */
    protected TranscodedVersion populateTupleTemporaryInfoWithMetadata(Tuple tuple, Tuple existingTuple, MediaJSONSyncItem item, boolean remoteOnly) {
        MediaJSONObject mjo = item.getMediaJSONObject();
        if (com.gallavio.util.Log.isLoggable(Log.DEBUG)) {
            com.gallavio.util.Log.debug(TAG_LOG, "playbackUrl = " + mjo.getPlaybackUrl());
        }
        // version always comes from server update.
        TranscodedVersion xcoded = TranscodedVersion.from(mjo);
        // Built the same way as in populateTupleWithMetadata, so both methods store the same URL
        // for the same JSON.
        String itemRemoteUrl = StringUtil.composeUrl(mjo.getServerUrl(), mjo.getUrl());
        String[] thumbnailUrls = getThumbUrls(mjo);

        int thumbIdx = metadata.getColIndexOrThrow("thumbnail_path");
        int previewIdx = metadata.getColIndexOrThrow("preview_path");

        // Paths already pointing to local files are kept
        String currentThumbPath = null;
        if (existingTuple != null) {
            currentThumbPath = existingTuple.getStringFieldOrNullIfUndefined(thumbIdx);
        }
        if (!isLocalUrl(currentThumbPath)) {
            if (com.gallavio.util.Log.isLoggable(Log.INFO)) {
                com.gallavio.util.Log.info(TAG_LOG, "Refreshed item thumbnail path " + thumbnailUrls[0]);
            }
            if (thumbnailUrls[0] != null) {
                tuple.setField(thumbIdx, thumbnailUrls[0]);
            } else {
                tuple.setField(thumbIdx, "");
            }
        }
        String currentPreviewPath = null;
        if (existingTuple != null) {
            currentPreviewPath = existingTuple.getStringFieldOrNullIfUndefined(previewIdx);
        }
        if (!isLocalUrl(currentPreviewPath)) {
            if (com.gallavio.util.Log.isLoggable(Log.INFO)) {
                com.gallavio.util.Log.info(TAG_LOG, "Refreshed item preview path " + thumbnailUrls[1]);
            }
            if (thumbnailUrls[1] != null) {
                tuple.setField(previewIdx, thumbnailUrls[1]);
            } else {
                tuple.setField(previewIdx, "");
            }
        }
        // The item remote URL is always overwritten, unlike the two path columns.
        int remoteUrlIdx = metadata.getColIndexOrThrow("item_remote_url");
        tuple.setField(remoteUrlIdx, itemRemoteUrl);
        if (com.gallavio.util.Log.isLoggable(Log.INFO)) {
            com.gallavio.util.Log.info(TAG_LOG, "Refreshed item remote url " + itemRemoteUrl);
        }
        return xcoded;
    }

    /**
     * Utility method to compose file fullname.
     */
    public String composeFileFullName(String name, String directory) {
        // Only '/' is checked, not the platform separator. "/sd/pics" and "a.jpg" give
        // "/sd/pics/a.jpg", and "/sd/pics/" gives the same result with no doubled slash.
        StringBuffer fullname = new StringBuffer();
        fullname.append(directory);
        if (!directory.endsWith("/")) {
            fullname.append("/");
        }
        fullname.append(name);
        return fullname.toString();
    }

    /**
     * Deletes the item with the given key from the metadata table.
     * @param key the item key
     * @return the operation status
     */
    public int deleteItem(String key) throws SyncException  {
        // The key string is first used as a file path and then parsed as a long id for the table
        // removal. A non-numeric key makes Long.valueOf throw after the file step.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "deleteItem " + key);
        }
        FileAdapter openedFile = null;
        try {
            // File deletion errors are only logged, and the table removal still runs.
            openedFile = new FileAdapter(key);
            if (openedFile.exists()) {
                // Delete the item file
                openedFile.delete();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete item", e);
        } finally {
            if (openedFile != null) {
                try { openedFile.close(); } catch (IOException ioe) {}
            }
        }

        // Remove the item from the content tables
        MediaMetadataUtils.removeFromDigitalLife(Long.valueOf(key), metadata, excludedMetadata);

        // Notify removed items
        ArrayList<SyncItem> receivedItems = new ArrayList<SyncItem>();
        // A bare SyncItem carrying only the key is passed on so the delete branches of the label
        // and origin updates can use its id.
        receivedItems.add(0, new SyncItem(key));
        itemsReceived(receivedItems);

        // Update the tracker
        return super.deleteItem(key);
    }

   /**
    * Deleting all the items is not supported, nothing is done.
    */
    protected void deleteAllItems() {
    }

    /**
     * @return false, deleting all the items is not allowed
     */
    protected boolean isDeleteAllItemsAllowed() {
        // Pairs with the empty deleteAllItems above: the base class is told the operation is not
        // allowed.
        return false;
    }

    /**
     * Set the supported extensions
     * @param extensions the supported file extensions
     */
    public void setSupportedExtensions(String[] extensions){
        // The array is stored as given. A null value means every extension is accepted.
        this.extensions = extensions;
    }

    /**
     * Get the supported extensions
     *
     * @return the supported file extensions
     */
    public String[] getSupportedExtensions(){
        return extensions;
    }

    /**
     * Get the metadata table
     * @return the Table object of the metadata where are stored all items informations (like guid)
     * @see Table
     */
    public Table getMetadataTable() {
        return metadata;
    }

    /**
     * @return whether the given item exists in the local storage. The exists()
     *          check on local items is a specific check to see if binary files
     *          representing photos or videos still exist on the filesystem.
     */
    public boolean exists(String luid) {
        // The luid is used directly as a file path. Any Throwable, including an invalid path, is
        // reported as false.
        boolean exists;
        FileAdapter fa = null;

        try {
            fa = new FileAdapter(luid);
            exists = fa.exists();
        } catch (Throwable e) {
            exists = false;
        } finally {
            if (fa != null) {
                try { fa.close(); } catch (Exception exc) {}
            }
        }
        return exists;
    }

    /**
     * @return false
     */
    public boolean hasChangedSinceLastSync(String luid, long anchor) {
        return false;
    }

    /**
     * @return true
     */
    public boolean readyToResume() {
        return true;
    }

    /**
     * Returns the item key (LUID) for the item with the given guid (GUID).
     * @return the LUID of the item, null if there is no match
     */
    public String getItemLuid(String guid) {
        // While tempMapping exists, a guid missing from it returns null without querying the
        // table.
        return tempMapping != null ? getItemLuidFromMapping(guid, tempMapping) : getItemLuidFromMetadataTable(guid);
    }

    private String getItemLuidFromMapping(String guid, Map<String, String> mapping) {
        return mapping.get(guid);
    }

    /**
     * Opens and closes the metadata table itself. It returns the key of the first row whose guid
     * matches, or null when nothing matches or an I/O error occurs.
     */
    private String getItemLuidFromMetadataTable(String guid) {
        String luid = null;
        QueryResult qr = null;
        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter();
            qf.setValueFilter(metadata.getColIndexOrThrow("guid"),
                              true, QueryFilter.EQUAL, guid);
            qf.setProjection(new String[] {"id",
                                           "guid"});
            qr = metadata.query(qf);
            // Check the result
            if (qr != null && qr.hasMoreElements()) {
                // Retrieve data
                Tuple itemTuple = qr.nextElement();
                luid = String.valueOf(itemTuple.getKey());
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot retrieve item luid", ioe);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try { metadata.close(); } catch (IOException ioe) {}
        }
        return luid;
    }

    /**
     *
     * @param name the file name to be checked.
     * @return true if the file name ends with one of the supported extensions
     *         or if there is no supported extension configured
     */
    public boolean isSupportedExtension(String name){
        // With extensions set, a null name throws NullPointerException at toLowerCase.
        if (extensions == null || extensions.length == 0 ) {
            return true;
        } else {
            // The match is a case-insensitive suffix test. With {".JPG"}, "a.jpg" matches. An
            // entry without a dot, such as "jpg", also matches "ajpg".
            String lowerName = name.toLowerCase();
            for (int i = 0; i < extensions.length ; i++){
                String ext = extensions[i].toLowerCase();
                if(lowerName.endsWith(ext)){
                    return true;
                }
            }
            return false;
        }
    }

    /*
     * Returns true if the item with the given key should be filtered and not
     * sent to the server
     */
    public boolean filterOutgoingItem(String key, boolean removed) {
        // Whatever both branches below do, the value returned is the base class's decision.
        boolean filterOutItem = super.filterOutgoingItem(key, removed);
        if (!filterOutItem) {
            if (removed) {
                filterOutItem = false;
            } else {
                filterOutItem = false;
            }
        }
        return filterOutItem;
    }

    public SyncItem getNextDeletedItem() throws SyncException {
        // The deleted item's row must still exist in the metadata table, because its guid is read
        // from there.
        SyncItem next = super.getNextDeletedItem();
        ThumbnailItem item = null;
        if (next != null) {
            // Compose a new item without any attributes but key and state, for delete
            item = new ThumbnailItem(next.getKey());
            // Only the key, the 'D' state and the stored guid travel with the delete. No JSON
            // payload is built.
            item.setState('D');

            // Retrieve the item tuple and retrieve the guid
            Tuple existingTuple = MediaMetadataUtils.retrieveItemTuple(next.getKey(), metadata);
            String guid = existingTuple.getStringFieldOrNullIfUndefined(existingTuple.getColIndexOrThrow("guid"));
            item.setGuid(guid);
        }
        return item;
    }

    protected SyncItem getItemContent(SyncItem item) throws SyncException {
        // Any failure, including a missing row or a non-numeric key, ends up as a SyncException
        // with code 400 and the message "Cannot get item content". The earlier "not found"
        // exception is wrapped the same way.
        QueryResult res = null;
        try {
            metadata.open();

            long key = Long.parseLong(item.getKey());
            QueryFilter qf =  metadata.createQueryFilter(key);
            res = metadata.query(qf);

            if (!res.hasMoreElements()) {
                throw new SyncException(400, "Item " + key + " not found");
            }

            Tuple tableRow = res.nextElement();
            return getFileContent(item, tableRow);
           
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get item content for item", e);
            throw new SyncException(400, "Cannot get item content");
        } finally {
            // Close result set if needed
            if (res != null) {
                res.close();
            }

            // Close metadata table if needed
            try { metadata.close(); } catch (Exception e) {}
        }
    }

    /**
     * Rebuilds the JSON sent to the server from the stored row. The sync item id is the row's id
     * column, and the content-updated flag comes from dirty_content.
     */
    private SyncItem getFileContent(SyncItem item, Tuple itemTuple) throws SyncException {
        try {
            // setup metadata objects
            Long id = itemTuple.getLongField(metadata.getColIndexOrThrow("id"));
            String name = itemTuple.getStringField(metadata.getColIndexOrThrow("name"));
            String guid = itemTuple.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("guid"));
            int mimeIdx = metadata.getColIndexOrThrow("mime");
            String mime;
            if (!itemTuple.isUndefined(mimeIdx)) {
                mime = itemTuple.getStringField(mimeIdx);
            } else {
                // A row with no mime type is sent as a generic binary.
                mime = "application/octet-stream";
            }

            long creationDate = itemTuple.getLongField(metadata.getColIndexOrThrow("creation_date"));
            long modificationDate = itemTuple.getLongField(metadata.getColIndexOrThrow("modification_date"));
            long lastMod = itemTuple.getLongField(metadata.getColIndexOrThrow("last_modified"));
            long size = itemTuple.getLongField(metadata.getColIndexOrThrow("size"));
            long dirtyContent = itemTuple.getLongField(metadata.getColIndexOrThrow("dirty_content"));

            MediaJSONObject jsonFileObject = new MediaJSONObject();
            jsonFileObject.setName(name);
            jsonFileObject.setSize(size);
            jsonFileObject.setCreationdate(creationDate);
            jsonFileObject.setModificationDate(modificationDate);
            jsonFileObject.setLastModifiedDate(lastMod);
            jsonFileObject.setMimetype(mime);

            // If it's a new item we may need to add it to offline folder
            if (item.getState() == 'N' && folders != null) {
                // Applies only to new items when folders are available. Items sent while an
                // offline folder exists are moved into it, and its guid is sent as their folder.
                Folder offlineFolder = folders.retrieveOfflineFolder();
                Long parentId = itemTuple.getLongField(metadata.getColIndexOrThrow("parent_folder_id"));
                if (offlineFolder != null) {
                    // We need to move the item into the offline folder
                    if (parentId == null || parentId.longValue() != offlineFolder.getId()) {
                        // The row is changed in the table, not only in the JSON, so later local
                        // queries see the new parent too.
                        MediaMetadataUtils.updateItemParent(metadata, itemTuple, offlineFolder.getId());
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Item " + name + " has been associated to the offline folder");
                        }
                    }
                    jsonFileObject.setFolder(offlineFolder.getGuid());
                } else if (parentId != null && !parentId.equals(Folders.FOLDER_ID_NONE)) {
                    // Without an offline folder, a new item that still has a parent is reset to no
                    // folder, and no folder is sent.
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Offline folder is no more there, reset item parent");
                    }
                    // Remove the item from the offline folder
                    MediaMetadataUtils.updateItemParent(metadata, itemTuple, Folders.FOLDER_ID_NONE);
                }
            }

            // Compose the syncitem
            ThumbnailItem thumbnailItem = new ThumbnailItem(String.valueOf(id), mime, item.getState(), null, jsonFileObject);
            // A non-zero dirty_content tells the upload path that the binary changed.
            // applyItemsStatus and getNextUpdatedItem decide from this whether to upload it.
            thumbnailItem.setIsContentUpdated(dirtyContent != 0);
            thumbnailItem.setGuid(guid);
            return thumbnailItem;
        } catch (Exception e) {
            throw new SyncException(400, "Cannot create SyncItem: " + e.toString());
        }
    }

    /**
     * Index 0 holds the thumbnail URL and index 1 the preview URL, both picked for the preferred
     * dimensions.
     */
    protected String[] getThumbUrls(MediaJSONObject fileObject) {
        return ThumbnailsUtil.extractThumbnailsUrls(fileObject, preferredThumbDimension, preferredPreviewDimension);
    }

    /**
     * Indexes as in getThumbUrls: 0 for the thumbnail etag and 1 for the preview etag.
     */
    protected String[] getThumbEtags(MediaJSONObject fileObject) {
        return ThumbnailsUtil.extractThumbnailsEtag(fileObject, preferredThumbDimension, preferredPreviewDimension);
    }

    private boolean isLocalUrl(String url) {
        return (url != null && (url.startsWith("file://") || url.startsWith("/")));
    }

    /**
     * Example: "a.jpg" passes, "a/b.jpg" and ".." fail, and "..jpg" passes because only the exact
     * names "." and ".." are rejected.
     */
    private boolean isPlainFileName(String name) {
        if (StringUtil.isNullOrEmpty(name) || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf(FileAdapter.getFileSeparator()) < 0;
    }

    /**
     * Check if there is enough space to download a file of the given size.
     * @param size in bytes of the file that will be downloaded
     * @throws StorageLimitException not enough space to store the file
     */
    public void grantStorageSpaceFor(long size, String directory) throws StorageLimitException {
        // The limit comes from customization and is checked against live file system figures for
        // the target directory.
        StorageLimit threshold = customization.getStorageLimit();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Checking storage space before downloading item to directory " + directory);
        }
        try {
            FileSystemInfo fsInfo = PlatformFactory.createFileSystemInfo();
            threshold.check(size, directory,
                            fsInfo.getAvailableBlocks(directory),
                            fsInfo.getTotalUsableBlocks(directory),
                            fsInfo.getBlockSize(directory));
            // Check has passed, we have enough space
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Enough storage space");
            }
        } catch (StorageLimitException sle) {
            // A real limit breach is rethrown unchanged.
            throw sle;
        } catch (Throwable e) {
            Log.error(TAG_LOG, "Unknown error while checking storage space: device may be full");
            // Any other error, such as unreadable file system figures, is reported as lack of
            // space for the requested size.
            throw new StorageLimitException(size, threshold);
        }
    }

    /**
     * @see com.gallavio.sync.SyncSource#syncContextDeniesTheSync()
     */
    public boolean syncContextDeniesTheSync(SyncContext syncContext) {
        // A sync is never denied without a context.
        if (syncContext == null) {
            // If no context is passed a sync is allowed
            return false;
        }

        if (!(syncContext instanceof GallavioSyncContext)) {
            throw new IllegalArgumentException("Sync context null or not an instance of " +
                    GallavioSyncContext.class.getSimpleName());
        }

        GallavioSyncContext gallavioSyncContext = (GallavioSyncContext)syncContext;

        // The decision is left entirely to the bandwidth saver for this context's sync type.
        return bandwidthSaverController.isSyncDenied(gallavioSyncContext.getSyncType(), true);
    }

    /**
     * There are three ways in: key only, for deletes; server JSON parsed on construction; and an
     * already built MediaJSONObject, used for local rows and remote refreshes.
     */
    protected class ThumbnailItem extends MediaSyncItem {

        public ThumbnailItem(String key) {
            super(key);

        }

        public ThumbnailItem(String key, String type, char state, String parent, JSONObject jsonObject, String serverUrl) throws JSONException {
            super(key, type, state, parent, jsonObject, serverUrl);
        }

        public ThumbnailItem(String key, String type, char state, String parent, MediaJSONObject jsonFileObject) {
            super(key, type, state, parent, jsonFileObject);
        }

    }

    /**
     * Holds what twin detection needs for one stored row: its local key and its stored remote last
     * update, which may be null.
     */
    private class TwinDetectionEntryValue {
        public Long luid;
        public Long remoteLastUpdate;

        public TwinDetectionEntryValue(Long luid, Long remoteLastUpdate) {
            this.luid = luid;
            this.remoteLastUpdate = remoteLastUpdate;
        }
    }

    /**
     * Works in four phases. Status codes are written to the metadata rows in one bulk call. Rows
     * that hit the permanent error limit are moved out. A code 2 anywhere is turned into a
     * deferred code 418 failure. Then each item is either scheduled for upload or has its upload
     * registration dropped. The deferred failure is thrown only after every item has been handled.
     */
    @Override
    public void applyItemsStatus(Vector itemsStatusList) throws SyncException {
        // Lets the upload phase run for the whole batch before the server-full failure is
        // reported.
        boolean throwServerFullException = false;

        try {
            Vector blackListedItems = new Vector();
            // Update the items tuple in the database
            try {
                metadata.open();
                // Only items with a stored row get an operation. Missing rows are logged and
                // skipped.
                Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();
                for (int i=0;i<itemsStatusList.size();++i) {
                    SapiItemStatus status = (SapiItemStatus)itemsStatusList.elementAt(i);
                    SapiSyncItem item = (SapiSyncItem)status.getSyncItem();
                    // Retrieve the existing tuple
                    Tuple existingTuple = MediaMetadataUtils.retrieveItemTuple(item.getKey(), metadata);
                    if (existingTuple != null) {
                        // Create the updated tuple
                        Tuple updatedTuple = metadata.createNewRow(Long.parseLong(item.getKey()));
                        // Update the sync status information (this is always set)
                        updatedTuple.setField(metadata.getColIndexOrThrow("sync_status"), status.getStatus());

                        // Codes 0 and 6 refresh guid, flags and dates for added and updated items.
                        // Deleted items get only the sync_status write above.
                        if (status.getStatus() == 0 ||
                            status.getStatus() == 6) {

                            // The attributes are updated for ADD and UPDATED items
                            String guid = item.getGuid();
                            if (item.getState() != 'D') {
                                updatedTuple.setField(metadata.getColIndexOrThrow("guid"), guid);
                                // Metadata has been uploaded
                                updatedTuple.setField(metadata.getColIndexOrThrow("dirty"), (long)0);
                                updatedTuple.setField(metadata.getColIndexOrThrow("synchronized"), (long)1);
                                // Content has been uploaded OR is known
                                // (like in the twin case)
                                if (status.getStatus() == 0 &&
                                    item.isContentUpdated()) {
                                    // Binary content still to be uploaded
                                    updatedTuple.setField(metadata.getColIndexOrThrow("upload_content_status"), MediaMetadata.ITEM_UPLOAD_PENDING);
                                } else {
                                    // Code 6, or code 0 for an item whose content did not change,
                                    // means nothing is left to upload. Code 0 with changed content
                                    // leaves the upload pending.
                                    updatedTuple.setField(metadata.getColIndexOrThrow("upload_content_status"), MediaMetadata.ITEM_COMPLETELY_UPLOADED);
                                }
                                // Remote last update
                                String lastUpdate = status.getRemoteItemLastUpdate();
                                // A non-numeric last update is logged, and both date columns are
                                // left unchanged.
                                if (lastUpdate != null) {
                                    try {
                                        updatedTuple.setField(metadata.getColIndexOrThrow("remote_last_update"), Long.valueOf(lastUpdate));
                                        // Also set this as last modified date
                                        updatedTuple.setField(metadata.getColIndexOrThrow("last_modified"), Long.valueOf(lastUpdate));
                                    } catch (Exception ex) {
                                        Log.error(TAG_LOG, "Failed to convert last update: " + lastUpdate);
                                    }
                                }
                            }
                        } else if (status.getStatus() == 7 ||
                                   status.getStatus() == 8) {
                            // Increment the number of permanent errors
                            int countIdx = existingTuple.getColIndexOrThrow("upload_permanent_errors");
                            // Example: code 7 with no stored count gives 1, and with a stored 2
                            // gives 3. Code 8 jumps to Long.MAX_VALUE, which reaches any integer
                            // limit at once.
                            long newErrorsCount;

                            if (status.getStatus() == 7) {
                                // Check the current permanent errors count
                                Long currentCount = existingTuple.getLongFieldOrNullIfUndefined(countIdx);
                                if (currentCount == null) {
                                    newErrorsCount = 1;
                                } else {
                                    newErrorsCount = currentCount + 1;
                                }
                            } else {
                                newErrorsCount = Long.MAX_VALUE;
                            }

                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Got a permanent error (" +
                                        status.getStatus() + ") for item " + item.getKey() +
                                        " and the new error count is " + newErrorsCount);
                            }

                            // Save the new count
                            updatedTuple.setField(countIdx, newErrorsCount);
                            // The snapshot read before this batch is what gets moved out, not
                            // updatedTuple. removeFromDigitalLife resets the error count on it
                            // anyway.
                            if (newErrorsCount >= customization.getUploadPermanentErrorsLimit()) {
                                if (Log.isLoggable(Log.INFO)) {
                                    Log.info(TAG_LOG, "Reached max number of upload failures " + item.getKey());
                                }
                                // Remove the item from the digital life
                                blackListedItems.addElement(existingTuple);
                            }
                        }

                        // Add the operation to update
                        Table.BulkOperation op = metadata.new BulkOperation(Table.BulkOperation.UPDATE, updatedTuple);
                        // The bulk call runs after the loop, so one failing item does not stop the
                        // others from being queued.
                        operations.addElement(op);
                    } else {
                        Log.error(TAG_LOG, "Cannot find tuple for item: " + item.getKey());
                    }
                }
                // All operations have been added, we can bulk apply them
                metadata.bulkOperations(operations);
                // Pass back the items statuses to the tracker
                tracker.setItemsStatus(itemsStatusList);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot apply item status", e);
                // Raised for any failure in this phase. It leaves the method before any upload is
                // scheduled, because only code 418 is held back below.
                throw new NonBlockingSyncException(10, "Cannot update metadata table");
            } finally {
                try { metadata.close(); } catch (IOException ioe) {}
            }

            // Remove the black listed items, if any
            removeFromDigitalLife(blackListedItems);

            // Now check if the server is full, and if so stop the sync
            for (int i=0;i<itemsStatusList.size();++i) {
                SapiItemStatus status = (SapiItemStatus)itemsStatusList.elementAt(i);
                // One code 2 in the batch is enough to report the server as full.
                if (status.getStatus() == 2) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Server is full");
                    }
                    // Caught just below and deferred until the upload loop has finished.
                    throw new SyncException(418, "Server is full");
                }
            }

        } catch (SyncException ex) {
            if (ex.getCode() == 418) {
                // In this case we still need to upload the content for the new
                // items that we have uploaded before the server full notification
                throwServerFullException = true;
            } else {
                throw ex;
            }
        }

        // Upload item content for new and modified items
        for (int i=0;i<itemsStatusList.size();++i) {
            // Starts true, and each case below clears it. The finally block then either uploads or
            // deregisters.
            boolean uploadItem = true;
            SapiItemStatus status = (SapiItemStatus)itemsStatusList.elementAt(i);
            SyncItem item = status.getSyncItem();
            try {
                if (status.getStatus() == 2) {
                    uploadItem = false;
                    // The continue still runs the finally block, so items rejected as server full
                    // are deregistered.
                    continue;
                }
                // The twin case stores the server's key as the guid, so the local row now points
                // to the existing server item.
                if (status.getStatus() == 6) {
                    SapiSyncItem sapiItem = (SapiSyncItem)item;
                    String guid = status.getRemoteItemKey();
                    String luid = sapiItem.getKey();

                    if (guid != null && luid != null) {
                        // Update the tuple to reflect the twin key
                        try {
                            metadata.open();
                            Tuple updRow = metadata.createNewRow(Long.parseLong(luid));
                            updRow.setField(metadata.getColIndexOrThrow("guid"), guid);
                            // Remote last update
                            String lastUpdate = status.getRemoteItemLastUpdate();
                            if (lastUpdate != null) {
                                try {
                                    updRow.setField(metadata.getColIndexOrThrow("remote_last_update"), Long.valueOf(lastUpdate));
                                    // Also set this as last modified date
                                    updRow.setField(metadata.getColIndexOrThrow("last_modified"), Long.valueOf(lastUpdate));
                                } catch (Exception ex) {
                                    Log.error(TAG_LOG, "Failed to convert last update: " + lastUpdate);
                                }
                            }
                            try {
                                metadata.update(updRow);
                            } catch (Exception ex) {
                                Log.error(TAG_LOG, "Cannot update twin status for item " + luid, ex);
                            }
                        } catch (IOException ioe) {
                            Log.error(TAG_LOG, "Cannot update twin status for item " + luid, ioe);
                        } finally {
                            try { metadata.close(); } catch (IOException ioe) {}
                        }
                    }

                    // Don't upload binary in the twin case
                    uploadItem = false;
                } else {
                    // Updated items upload only when their content changed, and deleted items
                    // never upload. Every other item, such as a new one with code 0, uploads.
                    if (item.getState() == 'U') {
                        SapiSyncItem sapiItem = (SapiSyncItem)item;
                        // Upload binary only if the content was updated
                        if (!sapiItem.isContentUpdated()) {
                            // Content not updated, we don't upload binary
                            uploadItem = false;
                        }
                    } else if (item.getState() == 'D') {
                        // We don't upload content for deleted items
                        uploadItem = false;
                    }
                }
            } finally {
                // The registration made in getNextItem, getNextNewItem or getNextUpdatedItem is
                // passed on to uploadItem, which gets false so it does not register again. When
                // the bandwidth saver blocks the item, the registration is dropped instead.
                if (uploadItem && !isSaveBandwidthActive(item.getObjectSize())) {
                    Long keyL = Long.valueOf(item.getKey());
                    uploadItem(keyL, false);
                } else {
                    // Remove the operation from the tasks registry as the
                    // upload is not started
                    deregisterItemUploadOperation(Long.valueOf(item.getKey()));
                }
            }
        }
        if (throwServerFullException) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Server is full");
            }
            throw new SyncException(418, "Server is full");
        }
    }

    /**
     * Registers at most one "upload" operation per source name and item id. With
     * checkAlreadyUploaded, an item whose row is already remote is deregistered straight away, so
     * it is not uploaded again. Returns whether this call now holds the registration.
     */
    protected boolean registerItemUploadOperation(Long itemId, boolean checkAlreadyUploaded) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "registerItemUploadOperation: " + itemId);
        }
        OperationsRegistry operationsRegistry = OperationsRegistry.getInstance();
        boolean registered = operationsRegistry.registerOperationIfNotPresent("upload", getName(), itemId);
        if (registered) {
            if (checkAlreadyUploaded) {
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                if (MediaMetadataUtils.isRemoteItem(itemTuple)) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Item has been already uploaded");
                    }
                    // Undoes the registration made a few lines above, so the registry is left as
                    // it was before the call.
                    operationsRegistry.deregisterOperation("upload", getName(), itemId);
                    registered = false;
                }
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item upload is already registered");
            }
        }
        return registered;
    }

    protected void deregisterItemUploadOperation(Long itemId) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deregisterItemUploadOperation: " + itemId);
        }
        OperationsRegistry operationsRegistry = OperationsRegistry.getInstance();
        operationsRegistry.deregisterOperation("upload", getName(), itemId);
    }

    @Override
    public SyncItem getNextItem() throws SyncException {
        // Skipped items are consumed from the base iterator and never returned. Every item that is
        // returned has been registered, and applyItemsStatus later uploads or deregisters it.
        SyncItem next = super.getNextItem();
        // Because of the short-circuit, items blocked by the bandwidth saver are never registered.
        while (next != null && (isSaveBandwidthActive(next.getObjectSize()) ||
            !registerItemUploadOperation(Long.valueOf(next.getKey()), true))) {
            next = super.getNextItem();
        }
        return next;
    }

    @Override
    public SyncItem getNextNewItem() throws SyncException {
        // Same filtering as getNextItem, applied to new items only.
        SyncItem next = super.getNextNewItem();
        while (next != null && (isSaveBandwidthActive(next.getObjectSize()) ||
            !registerItemUploadOperation(Long.valueOf(next.getKey()), true))) {
            next = super.getNextNewItem();
        }
        return next;
    }

    @Override
    public SyncItem getNextUpdatedItem() throws SyncException {
        // Metadata-only updates are returned without registration, since no binary will be sent.
        // Updates with changed content must pass the bandwidth check and register, with no
        // already-uploaded check.
        SyncItem next = super.getNextUpdatedItem();
        while (next != null) {
            SapiSyncItem sapiItem = (SapiSyncItem)next;
            // If an updated item has content updated we apply the bandwidth
            // saver logic, otherwise we don't need to drop the item as the
            // item upload is not needed (no binary to upload)
            if (!sapiItem.isContentUpdated() ||
                (!isSaveBandwidthActive(next.getObjectSize()) &&
                 registerItemUploadOperation(Long.valueOf(next.getKey()), false))) {
                break;
            } else {
                next = super.getNextUpdatedItem();
            }
        }
        return next;
    }

    private void handleUpdatedItem(Tuple item, SyncItem syncItem) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "handleUpdatedItem");
        }
        String itemPath = item.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("item_path"));
        if (itemPath != null && itemPath.startsWith("file://")) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "The item is stored locally");
            }
            // The prefix is removed because FileAdapter takes a plain file system path.
            itemPath = itemPath.substring("file://".length());
            try {
                FileAdapter fa = new FileAdapter(itemPath);
                String existingFileName = fa.getName();
                String updatedFileName = item.getStringField(metadata.getColIndexOrThrow("name"));

                // A renamed item whose new name is not a plain file name keeps its old local file.
                // The dirty download below still runs.
                if (!existingFileName.equals(updatedFileName) && !isPlainFileName(updatedFileName)) {
                    Log.error(TAG_LOG, "Invalid item name, local file not renamed: " + updatedFileName);
                } else if (!existingFileName.equals(updatedFileName)) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "The item has been renamed. Renaming local file");
                    }
                    // Step 1: build the new path
                    String newItemPath = itemPath.substring(0, itemPath.lastIndexOf(FileAdapter.getFileSeparator()));
                    // Step 2: build the new, full pathname
                    StringBuffer newItemFullPath = new StringBuffer();
                    // Example: "/sd/DCIM/a.jpg" renamed to "b.jpg" becomes "/sd/DCIM" plus the
                    // platform separator plus "b.jpg".
                    newItemFullPath.append(newItemPath);
                    newItemFullPath.append(FileAdapter.getFileSeparator());
                    newItemFullPath.append(updatedFileName);
                    // Step 3: create a new row to update the metadata table
                    Tuple updated = metadata.createNewRow(item.getKey());
                    // The new path is stored before the rename is tried. On failure,
                    // restoreItemToRemote below undoes the row change.
                    updated.setField(metadata.getColIndexOrThrow("item_path"), "file://" + newItemFullPath.toString());
                    // Step 4: update the metadata table
                    try {
                        metadata.open();
                        metadata.update(updated);
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "Error while updating path for item: " + existingFileName);
                    } finally {
                        try {
                            metadata.close();
                        } catch (IOException ioe) {
                        }
                    }
                    // Step 5: notify the self updates handler and rename the item locally
                    SelfUpdatesHandler.getInstance().selfUpdateStarted(itemPath);
                    // Both the old and new paths are marked as self updates for the whole rename,
                    // and the finally block unmarks them on every path out.
                    SelfUpdatesHandler.getInstance().selfUpdateStarted(newItemFullPath.toString());
                    try {
                        if (!fa.rename(newItemFullPath.toString())) {
                            syncItem.setSyncStatus(9);
                            // Rename failed, restore modifications in the metadata table
                            MediaMetadataUtils.restoreItemToRemote(item, metadata);
                            throw new NonBlockingSyncException(9, "Local storage error");
                        } else {
                            new FileAdapter(newItemFullPath.toString());
                        }
                    } finally {
                        SelfUpdatesHandler.getInstance().selfUpdateEnded(itemPath);
                        SelfUpdatesHandler.getInstance().selfUpdateEnded(newItemFullPath.toString());
                    }
                    // Refresh pathname in the media providers
                    controller.getMediaUtils().refreshMediaProvider(itemPath);
                    // Both paths are refreshed, so the media provider drops the old entry and
                    // picks up the new one.
                    controller.getMediaUtils().refreshMediaProvider(newItemFullPath.toString());
                }
                // If the remote item is dirty (i.e. a new upload is available on server)
                // we start the download of the new binary.
                downloadItemIfDirty(item);
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Error while handling item update", ex);
                // I/O errors mark the item with status 2 and are not rethrown.
                syncItem.setSyncStatus(2);
            }
        }
    }

    private Tuple retrieveItemTuple(SyncItem item) {
        Tuple result = null;
        // The key must be numeric. Otherwise NumberFormatException reaches the caller.
        Long itemId = Long.valueOf(item.getKey());
        QueryResult qr = null;
        try {
            metadata.open();
            qr = metadata.query(metadata.createQueryFilter(itemId));
            if (qr.hasMoreElements()) {
                result = qr.nextElement();
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find item with id: " + itemId);
                }
            }
            // Close the result set
            qr.close();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve item with id: " + itemId);
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {
            }
        }
        return result;
    }

    /**
     * Starts a download only when the flag is exactly 1. The return value is true even when the
     * bandwidth saver or a missing URL kept downloadItem from scheduling anything.
     */
    private boolean downloadItemIfDirty(Tuple item) {
        boolean started = false;
        Long dirty = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_dirty"));
        if (dirty != null && dirty.longValue() == 1) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Remote item binary is dirty, starting download");
            }
            downloadItem(item);
            started = true;
        }
        return started;
    }

    /**
     * Same rule as downloadItemIfDirty, applied to preview_remote_dirty.
     */
    private boolean downloadPreviewIfDirty(Tuple item) {
        boolean started = false;
        Long dirty = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("preview_remote_dirty"));
        if (dirty != null && dirty.longValue() == 1) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Remote preview is dirty, starting download");
            }
            downloadPreview(item);
            started = true;
        }
        return started;
    }

    private void downloadItem(Tuple item) {
        long itemSize = item.getLongField(item.getColIndexOrThrow("size"));

        // The size check happens here, so calls outside a sync, where syncContext is null, always
        // go ahead.
        if (isSaveBandwidthActive(itemSize)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Bandwidth saver prevented item download");
            }
        } else {
            String remoteUrl = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url"));
            // An item without a remote URL cannot be fetched. performPendingOperationsForItem
            // refreshes such rows from the server.
            if (StringUtil.isNotNullNorEmpty(remoteUrl)) {
                // Create the download task
                Long itemId = (Long)item.getKey();
                String fileName = item.getStringField(metadata.getColIndexOrThrow("name"));
                // The target is the item's current path from MediaMetadataUtils, and the task
                // updates the item_* columns when it finishes.
                String filePath = MediaMetadataUtils.getItemPath(item);
                ItemDownloadTask task = new ItemDownloadTask(remoteUrl,
                                                             fileName,
                                                             itemId,
                                                             new File(filePath).getPath(),
                                                             getTempDataDirectory(),
                                                             metadata,
                        "item_remote_url",
                        "item_path",
                        "item_remote_dirty");
                startDownloadTask(task, "item_path", TasksPriorities.DOWNLOAD_PRIORITY);
            }
        }
    }

    private void downloadPreview(Tuple item) {
        String remoteUrl = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("preview_remote_url"));
        if (StringUtil.isNotNullNorEmpty(remoteUrl)) {
            Long itemId = (Long)item.getKey();
            // Previews are stored under the same name composePreviewFileName gives for this key,
            // inside the thumbnails directory.
            String fileName = composeThumbFileName(PREVIEW_SUFFIX, itemId);
            // Previews skip the bandwidth check and use the task variant whose name says it
            // ignores 40X errors. The task updates the preview_* columns.
            ItemDownloadTask task = new ItemDownloadTaskIgnoreError40X(remoteUrl,
                                                           fileName,
                                                           itemId,
                                                           getThumbnailsDataDirectory(),
                                                           getTempDataDirectory(),
                                                           metadata,
                                                           "preview_remote_url",
                                                           "preview_path",
                                                           "preview_remote_dirty");
            startDownloadTask(task, "thumbnail_path", TasksPriorities.PREVIEW_PRIORITY);
        }
    }

    protected void startDownloadTask(ItemDownloadTask task,
                                     String localPathColumn,
                                     int priority) {
        // The sync flag and the source link are set before the duplicate check, so they are set on
        // the task being compared.
        task.setBelongToSync();
        task.setSyncSource(this);
        // Check if the task is already running or scheduled
        if (taskExecutor.findTask(task) == null) {
            // Schedule the task at the right priority
            taskExecutor.scheduleTaskWithPriority(task, priority, TaskType.TYPE_DOWNLOAD);
        }
    }

    /**
     * Cancels any existing ItemUploadTask for the item before scheduling a new ExtendedUploadTask.
     * When registerOperation is true and registration fails while an old task exists, the old
     * task's registration and queue entry are removed and registration is tried again. Scheduling
     * then goes ahead whether or not that second attempt succeeded.
     */
    protected void uploadItem(Long itemId, boolean registerOperation) {
        // Retrieve the item tuple
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
        if (item == null) {
            Log.error(TAG_LOG, "Cannot find item with id: " + itemId);
        } else {
            long itemSize = item.getLongField(item.getColIndexOrThrow("size"));
            // Like downloads, uploads are withheld only during a sync whose context lets the
            // bandwidth saver apply.
            if (isSaveBandwidthActive(itemSize)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Bandwidth saver prevented item upload");
                }
            } else {
                Task t = new ItemUploadTask(itemId, metadata, excludedMetadata, controller);
                ItemUploadTask realTask = (ItemUploadTask) controller.getNetworkTaskExecutor().findTask(t);
                // The probe is a plain ItemUploadTask, whose id lacks the "Extended" prefix that
                // ExtendedUploadTask adds.
                if (realTask != null) {
                    if(controller.getNetworkTaskExecutor().isRunning(realTask)) {
                        Log.debug(TAG_LOG, "Requesting cancel for running task " + realTask.getId() + " " + realTask);
                    } else {
                        Log.error(TAG_LOG, "Requesting cancel for " + realTask.getId() + " " + realTask);
                    }
                    realTask.cancel();
                }
                // Callers from applyItemsStatus pass false, because they already hold the
                // registration from the getNext methods.
                if (registerOperation && !registerItemUploadOperation(itemId, true)) {
                    // Sanity check
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.error(TAG_LOG, "Item upload already registered");
                    }
                    // Enforce the removal of a possible pending upload and
                    // retry to register the operation
                    if (realTask != null) {
                        realTask.deregisterItemUploadOperation();
                        controller.getNetworkTaskExecutor().removeItemUploadTask(realTask);
                        registerItemUploadOperation(itemId, true);
                    }
                }
                // Check if the task is already running or scheduled
                ExtendedUploadTask task =
                    new ExtendedUploadTask(itemId, metadata, excludedMetadata, controller);
                task.setSyncSource(this);
                task.setBelongToSync();
                // A matching ExtendedUploadTask already queued or running is left alone, and no
                // second one is scheduled.
                if (controller.getNetworkTaskExecutor().findTask(task) == null) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.error(TAG_LOG, "Starting extended upload task for uploading item " + itemId);
                    }
                    // Schedule the task
                    taskExecutor.scheduleTaskWithPriority(task, TasksPriorities.UPLOAD_PRIORITY, TaskType.TYPE_UPLOAD);
                } else {
                    Log.error(TAG_LOG, "Found a duplicate ExtendedUpload task " + task + ", returning");
                }
            }
        }
    }

    /**
     * After the normal upload finishes, it downloads the preview when the item has become remote
     * and its preview is flagged dirty.
     */
    private class ExtendedUploadTask extends ItemUploadTask {

        public ExtendedUploadTask(Long id, Table metadata, Table excludedMetadata, Controller controller) {
            super(id, metadata, excludedMetadata, controller);
        }

        @Override
        public String getId() {
            // The prefix gives this task an id that differs from a plain ItemUploadTask for the
            // same item.
            return "Extended" + super.getId();
        }

        @Override
        public void run() {
            // The preview step runs only after the base upload returns, and only when the row
            // still exists and is remote. Its errors are logged and not rethrown.
            super.run();
            try {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
                if (item != null) {
                    if (MediaMetadataUtils.isRemoteItem(item)) {
                        item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
                        downloadPreviewIfDirty(item);
                    }
                } else {
                    Log.error(TAG_LOG, "Internal error, cannot find item in table " + id);
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Exception while retrieving item tuple", ex);
            }
        }
    }

    /**
     * Returns true if upload and download attempts should be withheld.
     */
    protected boolean isSaveBandwidthActive(long itemSize) {
        // A sync context is required to verify if bandwidth saver should stop the sync.
        // If a sync context is available and the sync is not to be forced, the bandwidth
        // saver state is checked.
        if ((syncContext == null || syncContext.getOverrideBandwidthSaverBehavior()) ||
            !bandwidthSaverController.isBandwidthSaverNeeded()) {
            // The bandwidth saver is not applied when there is no sync context, when the context
            // overrides it, or when the controller reports it is not needed.
            return false;
        } else if(bandwidthSaverController.getLargeItemCheckNeeded()) {
            // Only items bigger than the configured threshold are blocked
            return itemSize > customization.getMaxAllowedFileSizeThresholdForBWS();
        } else {
            // When the saver is needed and no size check applies, every transfer is withheld. With
            // the size check, the limit is strictly greater than: with a 10 MB threshold, a 10 MB
            // item is allowed and an 11 MB item is blocked.
            return true;
        }
    }

    /**
     * Performs the pending operations for all the items.
     */
    protected void performPendingOperations() throws SyncException {
        // Walks every row of the ordered media view and applies performPendingOperationsForItem to
        // each.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Perform pending operations");
        }
        // A cancellation raised here propagates to endSync.
        cancelIfNeeded();
        MediaOrderedView orderedView = null;
        QueryResult qr = null;
        try {
            metadata.open();

            // Create the ordered media view
            orderedView = mediaMetadata.createMediaOrderedView(metadata);
            // The ordered view is built over the open metadata table, and both are closed in the
            // finally block.
            qr = orderedView.getItems();
            while(qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                // An error for one item is logged and the walk moves on to the next one.
                try {
                    performPendingOperationsForItem(item);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Error while performing pending operation for item: " +
                              item.getKey(), e);
                }
                // A cancellation raised here is caught by the catch below, so it ends the walk
                // quietly instead of propagating.
                cancelIfNeeded();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Error while performing pending operations", ex);
        } finally {
            if (qr != null) {
                qr.close();
            }

            if (orderedView != null) {
                try { orderedView.close(); } catch (Exception e) {}
            }
            try { metadata.close(); } catch (Exception e) {}
        }
    }

    /**
     * Three checks run per row. Local items with a dirty remote binary are downloaded. Items not
     * yet validated are refreshed with the aggressive retriever, and otherwise a stuck upload is
     * restarted. Remote items with no remote URL are refreshed from the server. Exceptions from
     * the refreshes reach performPendingOperations, which logs them.
     */
    protected void performPendingOperationsForItem(Tuple item) throws Exception {
        // Retrieve the item key
        Long id = item.getLongField(metadata.getColIndexOrThrow("id"));

        //
        // Check if the item binary need to be downloaded
        // (i.e. the item is dirty)
        //
        if (MediaMetadataUtils.isLocalItem(item)) {
            // Only local items are checked for a newer server binary.
            downloadItemIfDirty(item);
        }

        // Retrieve upload status and GUID
        Long uploadStatus = item.getLongField(metadata.getColIndexOrThrow("upload_content_status"));
        String guid = item.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("guid"));
        // If the item is not yet validated, check its status on the server
        if (uploadStatus == MediaMetadata.ITEM_NOT_YET_VALIDATED) {
        	if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item is not yet validated. Check from server");
            }
            // Validation goes through the aggressive retriever. If the server rejects the item,
            // getRemoteItem records the upload status mapped from the error code.
            refreshMetadata(id, guid, true);
        } else {
	        // Retrieve data
	        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
	        // Any value other than exactly 1 counts as not synchronized.
	        int synced = item.getLongField(item.getColIndexOrThrow("synchronized")) == 1 ? 1 : 0;

            if (uploadStatus == MediaMetadata.ITEM_NOT_UPLOADED && guid != null) {
                Log.error(TAG_LOG, "Item with GUID set to " + guid + " but marked as not uploaded!" +
                    " Fixing it by setting GUID, pending-upload status and synchronized status.");
                // The stored row is repaired first, and the local variables are then set to match,
                // so the upload check below sees the repaired state.
                updateItemUploadStatus(id, MediaMetadata.ITEM_UPLOAD_PENDING, guid);
                uploadStatus = MediaMetadata.ITEM_UPLOAD_PENDING;
                synced = 1;
            }

            // Restarts the upload only for a local file that is synchronized but still pending or
            // partially uploaded, and registers the operation first.
            if (isLocalFile(itemPath) && synced == 1 &&
                (uploadStatus == MediaMetadata.ITEM_UPLOAD_PENDING ||
                uploadStatus == MediaMetadata.ITEM_PARTIALLY_UPLOADED)) {
                // If the item was marked as local, synchronized but not yet uploaded
                // than there is something wrong and the item should be uploaded
                uploadItem(id, true);
            }
        }

        if (MediaMetadataUtils.isRemoteItem(item)) {
            //
            // Local item is missing, check if metadata should be refreshed
            //
            if (requiresMetadataRefreshFromServer(item)) {
                // Any refresh failure, such as the item not being found online, becomes a
                // JSONException thrown from refreshMetadata.
                refreshMetadata(id, guid, false);
            }
        }
    }

    /**
     * Writes the status and, when a guid is given, also the guid and synchronized=1. The upload
     * status manager is notified even when the write failed.
     */
    private void updateItemUploadStatus(Long id, long uploadStatus, String guid) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateItemUploadStatus: " + uploadStatus);
        }
        try {
            metadata.open();
            Tuple updated = metadata.createNewRow(id);
            updated.setField(metadata.getColIndexOrThrow("upload_content_status"), uploadStatus);
            if (guid != null) {
                updated.setField(metadata.getColIndexOrThrow("guid"), guid);
                updated.setField(metadata.getColIndexOrThrow("synchronized"), (long)1);
            }
            metadata.update(updated);
        } catch (Exception ioe) {
            Log.error(TAG_LOG, "Cannot update upload status", ioe);
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {
            }
        }
        // Update the registry
        itemUploadStatusManager.manageItemUploadStatus(id, uploadStatus, metadata, excludedMetadata, this);
    }

    private boolean isLocalFile(String path) {
        return path != null && (path.startsWith("file://") || path.startsWith("/"));
    }

    /**
     * Returns true if the metadata should be refreshed for this item.
     */
    protected boolean requiresMetadataRefreshFromServer(Tuple item) {
        // The only trigger is a missing or empty item_remote_url, because downloadItem cannot
        // start without it.
        boolean required = false;
        // The refresh is required when the remote url is not set so that we miss
        // the path to the remote item to start the download
        String remoteUrl = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url"));
        if (StringUtil.isNullOrEmpty(remoteUrl)) {
            required = true;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item remote url is not set, metadata refresh is required");
            }
        }
        return required;
    }

    private SyncItem refreshMetadata(Long id, String guid, boolean requiresContentValidation) throws JSONException{
        return refreshMetadata(id, guid, requiresContentValidation, true);
    }

    /**
     * Fetches the item by guid and rewrites the row through updateItem. updateItem also runs
     * itemsReceived, so renames, label and origin changes, and dirty downloads all happen as for a
     * normal update.
     */
    private SyncItem refreshMetadata(Long id, String guid, boolean requiresContentValidation, boolean notifyObservers) throws JSONException{
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshMetadata " + guid);
        }
        SyncItem syncItem = getRemoteItem(id, guid, requiresContentValidation);

        // A null item means the server call failed or found nothing, and is reported as a
        // JSONException.
        if (syncItem == null) {
            Log.error(TAG_LOG, "Metadata cannot be refreshed");
            throw new JSONException("No proper JSON response to process");
        }
        try {
            metadata.open();
            // The remote item was built with the guid as its key. It is switched to the local id
            // so that updateItem writes the right row.
            syncItem.setKey(String.valueOf(id));
            updateItem(syncItem, notifyObservers);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot refresh metadata");
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {
            }
        }
        return syncItem;
    }

    private TranscodedVersion refreshMetadataTemporaryInfo(Long id, String guid) throws JSONException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshMetadataTemporaryInfo " + guid);
        }
        TranscodedVersion xcoded;
        // Uses the normal retriever, never the aggressive one, and writes only the URL and path
        // columns through updateRemoteTemporaryInfo.
        SyncItem syncItem = getRemoteItem(id, guid, false);

        if (syncItem == null) {
            Log.error(TAG_LOG, "Metadata cannot be refreshed");
            throw new JSONException("No proper JSON response to process");
        }
        syncItem.setKey(String.valueOf(id));
        xcoded = updateRemoteTemporaryInfo(syncItem);

        return xcoded;
    }

    /**
     * Returns a ThumbnailItem keyed by the guid, in state 'U', or null when the server call fails
     * or returns nothing. A SapiException is not rethrown. Its code is mapped to an upload status,
     * which is stored for the local item when a mapping exists.
     */
    private SyncItem getRemoteItem(Long luid, String guid, boolean requiresContentValidation) throws JSONException {
        ThumbnailItem thumbnailItem = null;
        SapiRemoteItemsRetriever retriever = null;
        // Get the SapiSyncHandler
        SapiSyncHandler mediaSapiHandler = createSapiSyncHandler();
        // Create the remote items retriever
        SapiRemoteItemsRetriever.RemoteItemInfo remoteItemInfo = null;
        try {
            // The aggressive retriever is the one built with the data tag. Callers ask for it only
            // for content validation.
            if (requiresContentValidation) {
                retriever = createAggressiveSapiRemoteItemsRetriever(mediaSapiHandler);
            } else {
                retriever = createSapiRemoteItemsRetriever(mediaSapiHandler);
            }
            remoteItemInfo = retriever.getItem(guid);
        } catch (SapiException ex) {
            // Update the item upload status
            Long uploadStatus = MediaMetadataUtils.getUploadStatusFromSapiErrorCode(ex.getCode());
            // When the error code maps to no upload status, the row is left unchanged.
            if (uploadStatus != null) {
                updateItemUploadStatus(luid, uploadStatus, guid);
            }
            return thumbnailItem;
        }
        if (null != remoteItemInfo) {
            MediaJSONObject fileObject = new MediaJSONObject(
                                                      remoteItemInfo.singleItem.item,
                                                      remoteItemInfo.singleItem.serverUrl);
            thumbnailItem = new ThumbnailItem(guid,
                                              getType(),
                                              'U',
                                              null,
                                              fileObject);

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Retrieved remote item with URL " + fileObject.getUrl());
            }
        } else {
            Log.error(TAG_LOG, "Item not found online");
        }
        return thumbnailItem;
    }

    /**
     * Creates the SapiSyncHandler needed to access the sapi link. Can be
     * overridden by subclasses to provide a different implementation of the
     * SapiSyncHandler
     * @return the SapiSyncHandler
     */
    protected SapiSyncHandler createSapiSyncHandler() {
        // A new handler is built from the shared configuration on every call, so each remote
        // lookup and parent resolution gets its own.
        return new SapiSyncHandler(configuration);
    }

    /**
     * Same as refreshItemMetadata(Tuple, boolean), notifying the observers.
     */
    public Tuple refreshItemMetadata(Tuple item) {
        return refreshItemMetadata(item, true);
    }

    /**
     * Refresh the metadata associated with the given item. The metadata must already
     * exists in the local storage and is identified using the item guid.
     * @param item the item tuple
     * @param notifyObservers notify any listener for the metadata update
     * @return the refreshed tuple of the item
     */
    public Tuple refreshItemMetadata(Tuple item, boolean notifyObservers) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemMetadata " + item.getKey());
        }
        // The guid is read from the caller's tuple, so the tuple must include the guid column.
        String guid = item.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("guid"));
        try {
            refreshMetadata((Long)item.getKey(), guid, false, notifyObservers);
            // On success the tuple is read again, so the caller gets the refreshed values. On any
            // failure the original tuple is returned unchanged.
            item = MediaMetadataUtils.retrieveItemTuple(item.getKey(), getMetadataTable());
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to refresh metadata for guid: " + guid);
        }
        return item;
    }

    /**
     * Refresh the remote temporary info (urls and paths) associated with the
     * given item, identified using the item guid.
     * @param item the item tuple
     * @return the transcoded version of the item, null if the refresh failed
     */
    public TranscodedVersion refreshItemTemporaryMetadata(Tuple item) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemTemporaryMetadata " + item.getKey());
        }
        TranscodedVersion xcoded = null;
        String guid = item.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("guid"));
        try {
            // Returns null when the refresh fails for any reason. The caller cannot tell a failure
            // from a successful refresh that returned no version.
            xcoded = refreshMetadataTemporaryInfo((Long)item.getKey(), guid);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to refresh metadata for guid: " + guid);
        }
        return xcoded;
    }

    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        // A new downloader is created per call, tied to this source and its temp and thumbnails
        // directories.
        return new ItemPreviewDownloader(item, getMetadataTable(),
                tempDataDirectory, thumbnailsDataDirectory, this);
    }

    /**
     * Affects only URLs and etags chosen after the call. Rows already stored keep their old values
     * until they are updated again.
     */
    public void setPreferredThumbnailDimension(Dimension preferredThumbDimension) {
        this.preferredThumbDimension = preferredThumbDimension;
    }

    public void setPreferredPreviewDimension(Dimension preferredPreviewDimension) {
        this.preferredPreviewDimension = preferredPreviewDimension;
    }
}
