/*
 * Acts as the family source plugin and wires together everything that source needs. The
 * constructor builds the plugin config, a FamilySyncSource over the family items metadata table,
 * and a FamilyRefreshMonitor; init must then be called to prepare the thumbnail and temp
 * directories and to attach a MetadataBusProxy observer to that table. Family-level data (model
 * metadata, members, invites) lives in three holders: storeFamilyModel replaces them together and
 * resetFamilyModel clears them. reset also rewinds the sync anchor and clears item metadata.
 * Per-item work such as gallery download tasks and mime types is handed to the source plugin that
 * matches the item's media_type column.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.engine.SourceRefreshMonitor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.RefreshablePluginMonitor;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.TypedTupleFillerFactory;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Widget;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

public class FamilyPlugin implements RefreshablePlugin {

    private static final String TAG_LOG = FamilyPlugin.class.getSimpleName();

    public static final String FAMILY_REMOTE_URI = "family";
    public static final String FAMILY_SAPI_DATA_TYPE = "family";
    public static final String FAMILY_SOURCE_NAME = "family";

    /**
     * Set through setSourceDetailedWidgetClass; it stays null until then, and
     * createSourceDetailedWidget fails while it is null.
     */
    private Class detailedWidgetClass = null;

    private final FamilyModelMetadatas familyModelMetadatas = new FamilyModelMetadatas();
    private final FamilyItemsMetadata familyItemsMetadata = new FamilyItemsMetadata();
    private final FamilyMembers familyMembers = new FamilyMembers();
    private final FamilyInvites familyInvites = new FamilyInvites();

    private final Configuration configuration;
    private final RefreshablePluginConfig familyPluginConfig;
    private final SyncSource syncSource;
    private final String sideMenuLabel;
    private SourceRefreshMonitor refreshMonitor;
    private String label;
    private final SourcePluginManager sourcePluginManager;
    private final Localization localization;

    /**
     * Create a plugin for the family.
     * @param controller The controller for this application
     */
    public FamilyPlugin(Controller controller) {
        configuration = controller.getConfiguration();
        // Must be assigned before setupSyncSource runs on the next statement, because
        // setupSyncSource calls familyPluginConfig.load; reordering these lines would make that
        // call hit a null field.
        familyPluginConfig = new RefreshablePluginConfig(
                this,
                controller.getCustomization(),
                configuration,
                true);
        syncSource = setupSyncSource(familyItemsMetadata, controller);
        sideMenuLabel = controller.getLocalization().getLanguage("family_wall_sidemenu_label");
        // The monitor receives this plugin and later casts it back to FamilyPlugin to reach the
        // sync source and the items metadata.
        refreshMonitor = new FamilyRefreshMonitor(this, configuration, controller.getNotificationController());
        label = controller.getLocalization().getLanguageWithSource("type", getTag());
        this.sourcePluginManager = controller.getSourcePluginManager();
        this.localization = controller.getLocalization();
    }

    /**
     * Initializes the private data directories and registers the metadata
     * table observer.
     */
    public void init() {
        initPrivateDataDirectory();

        // Kept out of the constructor, so nothing touches the file system or the table until init
        // is called.
        Table mediaMetadata = getFamilyItemsMetadata().getMetadataTable();
        MetadataBusProxy mediaMetadataBusProxy = new MetadataBusProxy(mediaMetadata, this);
        // From here on, changes to the family items table are reported through the proxy, which is
        // bound to this plugin.
        mediaMetadata.registerObserver(mediaMetadataBusProxy);
    }

    public FamilyItemsMetadata getFamilyItemsMetadata() {
        return familyItemsMetadata;
    }

    public Table getMetadataTable() {
        return getFamilyItemsMetadata().getMetadataTable();
    }

    public FamilyModelMetadatas getFamilyModelMetadatas() {
        return familyModelMetadatas;
    }

    public FamilyMembers getFamilyMembers() {
        return familyMembers;
    }

    public FamilyInvites getFamilyInvites() {
        return familyInvites;
    }

    public Table getFamilyMembersTable() {
        return getFamilyMembers().getTable();
    }

    /**
     * Creates a family ordered view.
     */
    public FamilyOrderedView createFamilyOrderedView() {
        // Each call builds a fresh view over the items metadata and the members; no view is
        // cached.
        return new FamilyOrderedView(familyItemsMetadata, familyMembers);
    }

    /**
     * Check if the source is enabled.
     * @return true if the source is enabled, false otherwise
     */
    public boolean isEnabled() {
        return getConfig().getEnabled();
    }

    /**
     * Set the detailed widget for this source.
     * @param detailedViewClass
     */
    public void setSourceDetailedWidgetClass(Class detailedViewClass) {
        this.detailedWidgetClass = detailedViewClass;
    }

    /**
     * Create the source's detailed widget. The widget is created by calling the
     * default constructor on the class passed in the setSourceDetailedWidgetClass.
     */
    public Widget createSourceDetailedWidget() {
        // The class needs an accessible no-argument constructor for newInstance. If no class was
        // set, or instantiation fails for any reason, the method ends with IllegalStateException
        // instead of returning null.
        Widget w = null;
        if(detailedWidgetClass != null) {
            try {
                w = (Widget)detailedWidgetClass.newInstance();
            } catch (Exception e) {
                // The logging call has its own guard; if logging with the exception fails, a plain
                // message is logged instead.
                try {
                    Log.error(TAG_LOG, "Cannot create detailed family widget", e);
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Cannot instantiate detailed family widget");
                }
            }
        }
        if(w == null) {
            throw new IllegalStateException("Cannot create detailed family widget");
        }
        return w;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public int getId() {
        return SourcePluginManager.FAMILY_ID;
    }

    public String getTag() {
        return FAMILY_SOURCE_NAME;
    }

    public String getLabel() {
        return label;
    }

    public String getSapiDataType() {
        return FAMILY_SAPI_DATA_TYPE;
    }

    public boolean isMedia() {
        return true;
    }

    /**
     * Does no preparation and always reports 0.
     */
    public int prepareRefresh(int refreshSectionType) {
        return 0;
    }

    public RefreshablePluginMonitor getMonitor() {
        return refreshMonitor;
    }

    public int getUiSourceIndex() {
        return Integer.MAX_VALUE;
    }

    public RefreshablePluginConfig getConfig() {
        return familyPluginConfig;
    }

    public String getSideMenuLabel() {
        return sideMenuLabel;
    }

    public RescheduleStrategyProvider getSyncTaskRescheduleStrategy() {
        // Returns null, so this plugin supplies no reschedule strategy of its own.
        return null;
    }

    private SyncSource setupSyncSource(FamilyItemsMetadata metadata, Controller controller) {
        // The source name and the remote URI are both "family", and the MIME type accepts any
        // application subtype.
        SourceConfig fsc = new SourceConfig(FAMILY_SOURCE_NAME, "application/*", FAMILY_REMOTE_URI);
        fsc.setEncoding("none");
        fsc.setSyncMode(204);

        // The refresh monitor casts this anchor to SapiSyncAnchor to read its download anchor, so
        // the anchor must stay of this type.
        SyncAnchor anchor = new SapiSyncAnchor();
        fsc.setSyncAnchor(anchor);

        // Load the source configuration properties
        familyPluginConfig.load(fsc);

        // Create a tuple filler that is able to instantiate the correct implementation of a
        // typed tuple according to the item type.
        TypedTupleFillerFactory tupleFillerFactory = new TypedTupleFillerFactory(controller.getSourcePluginManager());

        // The thumbnail and temp paths depend only on the platform directory and the constant tag,
        // so computing them during construction is stable.
        return new FamilySyncSource(
                fsc,
                metadata,
                tupleFillerFactory,
                getThumbnailsDirectory(),
                getTempDirectory(),
                controller);
    }

    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        // This cast holds because setupSyncSource always builds a FamilySyncSource.
        return ((FamilySyncSource)getSyncSource()).createItemPreviewDownloader(item);
    }

    protected String getThumbnailsDirectory() {
        // For example, with a private data directory "/data" and separator "/", this yields
        // "/data/family/.thumbnails".
        StringBuffer metadataThumbnailsDirectory = new StringBuffer(getPrivateDirectory());
        // Thumbnails are stored in a sub dir
        metadataThumbnailsDirectory
            .append(FileAdapter.getFileSeparator())
            .append(".thumbnails");
        return metadataThumbnailsDirectory.toString();
    }

    public String getTempDirectory() {
        // Unlike the thumbnails directory, this path sits under a shared ".tmp" folder and not
        // under the private directory. With "/data" and "/" it yields "/data/.tmp/family".
        StringBuffer metadataTempDirectory = new StringBuffer();
        metadataTempDirectory
            .append(PlatformEnvironment.getPrivateDataDirectory())
            .append(FileAdapter.getFileSeparator())
            .append(".tmp")
            .append(FileAdapter.getFileSeparator())
            .append(getTag());
        return metadataTempDirectory.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultStoreToDirectory() {
        // Items of this source are stored in its private directory
        return getPrivateDirectory();
    }

    public ItemDownloadTask createDownloadItemToGalleryTask(String filePath,
                                                            String fileName,
                                                            Long itemId,
                                                            String destination,
                                                            String tempDirectory,
                                                            Table tableManager,
                                                            Localization localization,
                                                            RescheduleStrategyProvider defaultRescheduleStrategyProvider) {
        // Family items can be of various media types, so the task is built by the plugin
        // registered for this item's media_type value.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, tableManager);
        int colIndex = item.getColIndexOrThrow("media_type");
        String type = item.getStringFieldOrNullIfUndefined(colIndex);
        SourcePlugin sourcePlugin = sourcePluginManager.getSource(type);
        Log.debug(TAG_LOG, "source plugin for item " + fileName + " of type " + type + " is " + sourcePlugin.getTag());
        ItemDownloadTask itemDownloadTask = sourcePlugin.createDownloadItemToGalleryTask(filePath, fileName,  itemId, destination, tempDirectory, tableManager, localization, defaultRescheduleStrategyProvider);
        // The task uses the family sync source
        itemDownloadTask.setSyncSource(getSyncSource());
        return itemDownloadTask;
    }

    /**
     * Gets the directory where metadata are stored.
     */
    protected String getPrivateDirectory() {
        // For example, "/data" and "/" give "/data/family"; this is also the default store-to
        // directory.
        StringBuffer metadataDirectory = new StringBuffer();
        metadataDirectory
            .append(PlatformEnvironment.getPrivateDataDirectory())
            .append(FileAdapter.getFileSeparator())
            .append(getTag());
        return metadataDirectory.toString();
    }

    /**
     * Init the data directory where metadata thumbnails are stored
     */
    private void initPrivateDataDirectory() {
        // Runs in two phases. First, if the SD card is available and the thumbnails directory is
        // missing, local thumbnail and preview paths in the metadata are cleared, since the cached
        // files are gone. Second, any missing thumbnails and temp directories are created.
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initPrivateDataDirectory");
        }
        try {
            // Any Throwable in this check is only logged, so init carries on to create the
            // directories.
            String sdRootPath = getThumbnailsDirectory();
            FileAdapter dir = new FileAdapter(sdRootPath);
            //We don't know if the SD card is available so, we check it
            if(PlatformFactory.createFileSystemInfo().isSDCardAvailable()) {
                //If it is available just check if we have thumbnails
                if (!dir.exists()) {
                    resetMetadataThumbnailsPath();
                }
            } else {
                //We don't know if it was already mounted or not so we can't process this.
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG,"SD Card is currently not available");
                }
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Cannot check metadata integrity", t);
        }

        // This phase must come after the check above. If the directory were created first, the
        // missing-directory test would never see a lost cache, and the stale paths would not be
        // reset.
        try {
            FileAdapter dir = new FileAdapter(getThumbnailsDirectory());
            if (!dir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating data directory " + dir.getDirectoryPath());
                }
                dir.mkdirs();
            }
            dir = new FileAdapter(getTempDirectory());
            if (!dir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating temp directory " + dir.getDirectoryPath());
                }
                dir.mkdirs();
            }
        } catch (IOException ioe) {
             if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot create data or temp directory, will retry later", ioe);
             }
        }
    }

    /**
     * Resets to empty string the thumbnail and preview paths of the items
     * that point to local files, since those files no longer exist.
     */
    protected void resetMetadataThumbnailsPath() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetMetadataThumbnailsPath");
        }
        Table tableManager = familyItemsMetadata.getMetadataTable();
        QueryResult qr = null;
        try {
            tableManager.open();
            qr = createFamilyOrderedView().getItems(new String[]{"_id",
                                                                "thumbnail_path",
                                                                "preview_path"});
            while (qr.hasMoreElements()) {
                Tuple item = qr.nextElement();
                int thumbPathColIndex = item.getColIndexOrThrow("thumbnail_path");
                String thumbnailPath = item.getStringFieldOrNullIfUndefined(thumbPathColIndex);
                int previewPathColIndex = item.getColIndexOrThrow("preview_path");
                String previewPath = item.getStringFieldOrNullIfUndefined(previewPathColIndex);

                Tuple t = null;

                // Check if the thumbnail path starts with 'file://' because in
                // this case the path to the thumb doesn't exist anymore
                if (thumbnailPath != null && thumbnailPath.startsWith("file://")) {
                    // The new row carries only the item key and the fields set on it, so the
                    // update changes just those columns.
                    t = tableManager.createNewRow((Long)item.getKey());
                    t.setField(t.getColIndexOrThrow("thumbnail_path"),"");
                }
                // Apply the reset for a preview path starting with file:// as well
                if (previewPath != null && previewPath.startsWith("file://")) {
                    // The same row object is reused when both paths need blanking, so each item
                    // gets one update call.
                    if (t == null) {
                        t = tableManager.createNewRow((Long)item.getKey());
                    }
                    t.setField(t.getColIndexOrThrow("preview_path"),"");
                }
                if (t != null) {
                    tableManager.update(t);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "cannot reset metadata thumbnails path",ex);
        } finally {
            // Both the query and the table are closed even after a failure, and errors while
            // closing are ignored.
            if (qr != null) try { qr.close(); } catch (Exception ignore) { }
            try { tableManager.close(); } catch (Exception ignore) { }
        }
    }

    public void storeFamilyModel(FamilyModel familyModel) {
        // An empty model clears all three holders. Otherwise metadata, invites and members are
        // each replaced, in that order.
        if (familyModel.isEmpty()) {
            resetFamilyModel();
        } else {
            storeFamilyModelMetadata(familyModel.getFamilyModelMetadata());
            storeFamilyInvites(familyModel.getInvites());
            storeFamilyMembers(familyModel.getMembers());
        }
    }

    public void storeFamilyModelMetadata(FamilyModel.FamilyModelMetadata familyModelMetadata) {
        // The metadata holder is always given a list with exactly this one entry, replacing
        // whatever was stored before.
        Vector<FamilyModel.FamilyModelMetadata> familyModelMetadataList = new Vector<FamilyModel.FamilyModelMetadata>();
        familyModelMetadataList.add(familyModelMetadata);
        familyModelMetadatas.setFamilyMetadataList(familyModelMetadataList);
    }

    public void storeFamilyInvites(Vector<FamilyModel.Invite> invites) {
        familyInvites.setInviteTickets(invites);
    }

    public void storeFamilyMembers(Vector<FamilyModel.Member> members) {
        familyMembers.setMembers(members);
    }

    public void reset() {
        // Clears the sync anchor as well as the item metadata and the family model.
        // resetFamilyModel alone keeps both the anchor and the items.
        SyncSource syncSource = getSyncSource();
        SyncAnchor anchor = syncSource.getSyncAnchor();
        anchor.reset();
        familyItemsMetadata.reset();
        resetFamilyModel();
    }

    public String inferMimeType(long itemId) {
        String mimeType = null;

        // Returns null when media_type is null or empty, or when no plugin is registered for it.
        // Otherwise the item's playable path is passed to that plugin to infer the type.
        Tuple item = familyItemsMetadata.getItem(itemId);
        int colIndex = item.getColIndexOrThrow("media_type");
        String type = item.getStringFieldOrNullIfUndefined(colIndex);
        if(!StringUtil.isNullOrEmpty(type)) {
            SourcePlugin sourcePlugin = sourcePluginManager.getSource(type);
            if(sourcePlugin != null) {
                String path = FileLocation.createItemLocationFromTuple(item).getPlayablePath();
                mimeType = sourcePlugin.inferMimeType(path);
            }
        }
        return mimeType;
    }

    public String getUsernameFromFamilyItem(Long itemId) {
        // Falls back to the localized "unknown_user_name" text when the item is not found, has no
        // owner, or the owner's member entry yields no display name.
        Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, getMetadataTable());
        FamilyMembers members = getFamilyMembers();
        if (itemTuple != null) {
            int colIndex = itemTuple.getColIndexOrThrow("owner");
            String owner = itemTuple.getStringFieldOrNullIfUndefined(colIndex);
            if (owner != null) {
                 Tuple tuple = members.getMemberWithUserId(owner);
                 String userName = FamilyMembers.formatMemberDisplayName(tuple);
                 if (userName != null) {
                    return userName;
                 }
            }
        }
        return localization.getLanguage("unknown_user_name");
    }

    public ItemCastInfo getItemCastInfo() {
        // Always null; this plugin provides no cast information.
        return null;
    }

    /**
     * Reset only the family related data
     */
    public void resetFamilyModel() {
        // Clears only the model metadata, members and invites. The items metadata table and the
        // sync anchor are left as they are.
        familyModelMetadatas.reset();
        familyMembers.reset();
        familyInvites.reset();
    }

}
