package com.gallavio.android.source.media;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.android.activities.adapter.FoldersAdapter;
import com.gallavio.android.activities.adapter.MetadataAdapter;
import com.gallavio.android.activities.view.AndroidSourceBarViewFactory;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ServiceImportRescheduleStrategyProvider;
import com.gallavio.client.engine.BlackListedItemMessage;
import com.gallavio.client.engine.BlackListedItemMessageHandler;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.source.ExternalAppManager;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.client.source.LabelMembershipBusProxy;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.MetadataLabelsProxy;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MediaMetadataVersion2;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.order.SummaryOrderedView;
import com.gallavio.client.source.origin.OriginMetadataHandler;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Media base plugin.
 * A default implementation is provided for the basic actions of scanner,
 * metadata and ids management.
 */
public abstract class MediaSourcePlugin extends AndroidSourcePlugin
        implements ThumbnailsFactory, LocalItemMetadataFiller, MetadataItemInfoFactory {

    private static final String TAG_LOG = MediaSourcePlugin.class.getSimpleName();

    /**
     * Created on the first call to getOriginMetadataHandler, from the origins this plugin reports
     * through getSupportedOrigins, and reused afterwards.
     */
    private OriginMetadataHandler originMetadataHandler;

    /**
     * Created in init and registered with the bus for blacklisted-item messages; null before init.
     */
    private BlackListedItemMessageHandler blackListedItemMessageHandler;

    /**
     * Built in init and returned by getMediaScanner, which yields null if called before init.
     */
    private MediaScanner mediaScanner;

    /**
     * May be null when createMediaStorageHandler is overridden to return null; init only starts
     * the monitor when it is present, while the monitoring methods further down call it without a
     * check and so assume it exists.
     */
    private MediaStorageHandler mediaStorageHandler;

    /**
     * Lazily built by getMediaMetadata; initPrivateDataDirectory reads this field directly rather
     * than through the getter, so the object must already exist when that method runs.
     */
    private MediaMetadata mediaMetadata;

    /**
     * Lazily built by getLabelMembership; its table is wired to the metadata table in init and
     * joined in getLabelsForSource.
     */
    private LabelMembership labelMembership;

    /**
     * Column names and URI of the platform thumbnail provider, set by subclasses through the
     * protected setters and passed unchanged to the provider lookup in
     * createThumbnailFromMediaProvider; all three stay null unless a subclass sets them.
     */
    private String thumbnailsProviderDataColumn;
    private String thumbnailsProviderItemIdColumn;
    private Uri thumbnailsProviderUri;

    /**
     * Built in init from the controller's services import monitor and the source's remote URI;
     * getSyncTaskRescheduleStrategy returns it, so it yields null before init.
     */
    private ServiceImportRescheduleStrategyProvider serviceImportRescheduleStrategy;

    // Limit to consider a creation valid (say 5 seconds)
    protected final long INVALID_CREATION_DATE_LIMIT = 5000L;

    /**
     * Handed out by reference from getInitialImportItems, so every caller fills and reads this
     * same list instance.
     */
    private ArrayList<Tuple> initialImportItems = new ArrayList<>();
    
    public MediaSourcePlugin(int id, String tag) {
        super(id, tag);
    }

    /**
     * Creates the handler on first use and returns the same instance on every later call.
     */
    protected OriginMetadataHandler getOriginMetadataHandler() {
        if (originMetadataHandler == null) {
            originMetadataHandler = new OriginMetadataHandler(MediaSourcePlugin.this, getSupportedOrigins());
        }
        return originMetadataHandler;
    }

    public SourceHolderFragment createSourceHolderFragment(Tuple t,
                                                           ItemPreviewDownloader itemPreviewDownloader,
                                                           MetadataItemInfoFactory metadataItemInfoFactory,
                                                           Bundle args) {

        // The fragment already carries the zoom flag from getSourceHolderFragment;
        // boundBasicBundle then replaces those arguments with a new bundle holding the same flag,
        // and the preview binding attaches the best local representation of the item.
        SourceHolderFragment f = getSourceHolderFragment(t);
        boundBasicBundle(f);
        boundPreviewDownloader(f,t,itemPreviewDownloader);

        Bundle b = new Bundle();

        // Arguments are merged in order: the fragment's own first, then the caller's args, so a
        // key present in both takes the caller's value; metadata infos are added last.
        Bundle fromFragment = f.getArguments();

        if(fromFragment != null) {
            b.putAll(f.getArguments());
        }

        b.putAll(args);

        // The infos come from the factory passed in, not from this plugin, so callers can
        // substitute another metadata source; localization is inherited state.
        List<MetadataItemInfoFactory.MetadataInfo> infos = metadataItemInfoFactory.getMetadataInfo(t, localization);

        // The "metadata_infos" key is only set when there is at least one info; a null or empty
        // list leaves it absent from the bundle.
        if(infos != null && !infos.isEmpty()) {
            SourceHolderFragment.ParcelableMetadataInfo[] parcelableMetadataInfo =
                    new SourceHolderFragment.ParcelableMetadataInfo[infos.size()];

            for (int i=0;i<infos.size();i++) {
                parcelableMetadataInfo[i] = new SourceHolderFragment.ParcelableMetadataInfo(infos.get(i));
            }

            b.putParcelableArray("metadata_infos", parcelableMetadataInfo);
        }
        f.setArguments(b);

        return f;
    }

    /**
     * The plugin itself implements MetadataItemInfoFactory, so it serves as the default factory
     * for createSourceHolderFragment.
     */
    public MetadataItemInfoFactory getBaseMetadataItemInfoFactory() {
        return this;
    }

    /**
     * Replaces any arguments the fragment already had with a fresh bundle holding only the zoom
     * flag; createSourceHolderFragment reads the arguments back afterwards, so this must run
     * before that merge.
     */
    private void boundBasicBundle(SourceHolderFragment f) {
        Bundle b = new Bundle();
        b.putBoolean("setZoomable", isItemZoomableInPreviewScreen());
        f.setArguments(b);
    }

    protected void boundPreviewDownloader(    final SourceHolderFragment f,
                                              final Tuple t,
                                              final ItemPreviewDownloader itemPreviewDownloader) {

        // Defaults to trying the full item first, before falling back to the preview and then the
        // thumbnail.
        boundPreviewDownloader(f,t,itemPreviewDownloader,true);
    }

    protected void boundPreviewDownloader(    final SourceHolderFragment f,
                                              final Tuple t,
                                              final ItemPreviewDownloader itemPreviewDownloader,
                                              boolean includeFullItem) {

        // Stays null unless the search reaches the thumbnail, so a representation backed by the
        // full item or the preview carries no remote upgrade.
        OpenItemRepresentation.RemoteNeaterVersion remoteNeaterVersion = null;
        String bestLocation = null;
        if (includeFullItem) {
            FileLocation itemLocation = FileLocation.createItemLocationFromTuple(t);
            bestLocation = itemLocation.getLocalPath();
        }
        // Tried when the full item was skipped or has no local path.
        if (bestLocation == null) {
            FileLocation previewLocation = FileLocation.createPreviewLocationFromTuple(t);
            bestLocation = previewLocation.getLocalPath();
        }

        // Only when neither the full item nor the preview has a local path does the representation
        // use the thumbnail and attach a deferred download; the downloader is called only when the
        // representation invokes get().
        if (bestLocation == null) {
            FileLocation thumbnailLocation = FileLocation.createThumbnailLocationFromTuple(t);
            bestLocation = thumbnailLocation.getLocalPath();
            remoteNeaterVersion = new OpenItemRepresentation.RemoteNeaterVersion() {
                @Override
                public Object get() {
                    return itemPreviewDownloader.download();
                }
            };
        }
        OpenItemRepresentation representation = new OpenItemRepresentation(bestLocation).withRemoteNeaterVersion(remoteNeaterVersion);
        f.setResource(representation);
    }

    protected Class<SourceHolderFragment> getSourceHolderFragmentClass() {
        return SourceHolderFragment.class;
    }

    /**
     * Builds a plain fragment carrying the zoom flag; the tuple is not read here, so subclasses
     * that override this can choose a fragment per item.
     */
    protected SourceHolderFragment getSourceHolderFragment(Tuple t) {
        SourceHolderFragment f = new SourceHolderFragment();
        Bundle b = new Bundle();
        b.putBoolean("setZoomable", isItemZoomableInPreviewScreen());
        f.setArguments(b);
        return f;
    }
    
    /**
     * Default is false; subclasses override it to let the preview screen zoom, and both
     * getSourceHolderFragment and boundBasicBundle read it.
     */
    protected boolean isItemZoomableInPreviewScreen() {
        return false;
    }

    @Override
    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        // Requires the sync source to be the media sync source type, which builds the downloader
        // for the given item.
        return ((GallavioMediaSyncSource)getSyncSource()).createItemPreviewDownloader(item);
    }

    @Override
    public void init(Controller controller) {
        // The inherited init runs first so controller, sync source and customization are in place
        // for the steps below.
        super.init(controller); 

        // Create and setup the view factory helper.
        AndroidSourceBarViewFactory viewFactory = new AndroidSourceBarViewFactory();
        // Installs the source bar view factory before any view is built for this plugin.
        setSourceBarViewFactory(viewFactory);

        // Create scanner
        mediaScanner = new MediaScanner(this,controller);

        // Reading the metadata tables here also creates the shared MediaMetadata, which
        // initPrivateDataDirectory relies on further down in this method.
        Table metadataTable = getMetadataTable();
        Table excludedMetadataTable = getExcludedMetadataTable();

        // Create the proxy that will handle media sync source data update
        MetadataBusProxy busProxy = new MetadataBusProxy(metadataTable, this);
        // The main table's bus proxy is registered as prioritized, while the excluded table's
        // proxy, the labels proxy and the membership proxy use plain registration.
        metadataTable.registerPrioritizedObserver(busProxy);
        MetadataBusProxy excludedBusProxy = new MetadataBusProxy(excludedMetadataTable, this);
        excludedMetadataTable.registerObserver(excludedBusProxy);

        // Observe the metadata table with a proxy on the label membership table
        Table labelMembershipTable = getLabelMembership().getTable();
        // Attached to the metadata table so metadata changes are seen together with the label
        // membership table.
        MetadataLabelsProxy labelsProxy = new MetadataLabelsProxy(labelMembershipTable);
        metadataTable.registerObserver(labelsProxy);

        LabelMembershipBusProxy labelMembershipBusProxy = new LabelMembershipBusProxy(this,labelMembershipTable);
        labelMembershipTable.registerObserver(labelMembershipBusProxy);

        // Runs after the metadata object exists, since the thumbnail path reset inside it reads
        // that object through the field.
        initPrivateDataDirectory();

        // A subclass returning null here skips monitoring; the monitor is started only for a
        // non-null handler.
        mediaStorageHandler = createMediaStorageHandler();
        if (mediaStorageHandler != null) {
            mediaStorageHandler.startFileStorageMonitor();
        }
        // The handler keeps a reference to this plugin and the controller, and is bound to
        // blacklisted-item messages for the rest of the plugin's life.
        blackListedItemMessageHandler = new BlackListedItemMessageHandler(MediaSourcePlugin.this, controller);
        BusService.registerMessageHandler(BlackListedItemMessage.class,
                blackListedItemMessageHandler);

        // Needs the sync source and its config to exist already, since the remote URI is read from
        // them here.
        serviceImportRescheduleStrategy = new ServiceImportRescheduleStrategyProvider(controller.getServicesImportMonitor(),
                getSyncSource().getConfig().getRemoteUri());
        // Opening and closing each table once makes it exist on storage before use; a failure is
        // only logged, so init still completes.
        try {
            metadataTable.open();
            metadataTable.close();

            excludedMetadataTable.open();
            excludedMetadataTable.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to create metadata tables", ex);
        }
    }

    /**
     * Init the plugin private data directory.
     */
    public void initPrivateDataDirectory() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initPrivateDataDirectory");
        }

        // Check if we have to reset files path on the metadata because
        // the SDCard has been removed while the application was running
        try {
            // When the SD card is present but the thumbnails directory is missing, stored local
            // thumbnail and preview paths point to files that no longer exist, so both metadata
            // tables have them cleared before the directory is recreated below.
            String thumbnailsDirectory = getThumbnailsDirectory();
            FileAdapter dataDir = new FileAdapter(thumbnailsDirectory);
            
            if(PlatformFactory.createFileSystemInfo().isSDCardAvailable()) {
                if (!dataDir.exists()) {
                    // The thumbnails paths are for sure invalid if the SD card was
                    // removed. We must reset them
                    resetMetadataThumbnailsPath(mediaMetadata.getMetadataTable());
                    resetMetadataThumbnailsPath(mediaMetadata.getExcludedMetadataTable());
                }
            } else {
                // With no SD card the stored paths are left untouched, since the directory cannot
                // be checked.
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "SD Card is currently not available");
                }
            }
        } catch (Throwable t) {
            // Any failure during the check is logged and the directory creation below still runs.
            Log.error(TAG_LOG, "Cannot check metadata integrity", t);
        }

        // Creation follows the check, so a missing thumbnails directory is seen before it is
        // recreated; an IOException here is logged at info level and leaves the directories to a
        // later attempt.
        try {
            // Create data directory
            String thumbsDirectory = getThumbnailsDirectory();
            FileAdapter thumbsDir   = new FileAdapter(thumbsDirectory);
            if (!thumbsDir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating data directory " + thumbsDir.getDirectoryPath());
                }
                thumbsDir.mkdirs();
            }

            String tmpDirectory = getTempDirectory();
            FileAdapter tempDir     = new FileAdapter(tmpDirectory);
            if (!tempDir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating temp directory " + tempDir.getDirectoryPath());
                }
                tempDir.mkdirs();
            }
        } catch (IOException ioe) {
            // There has been an error while creating the directories.
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot create data or temp directory, will retry later", ioe);
            }
        }
    }

    private void resetMetadataThumbnailsPath(Table metadata) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetMetadataThumbnailsPath");
        }

        QueryResult qr = null;
        try {
            metadata.open();

            QueryFilter queryFilter = new QueryFilter();
            queryFilter.setProjection(new String[]{"id", "thumbnail_path", "preview_path"});
            qr = metadata.query(queryFilter);

            Tuple item;
            while(qr.hasMoreElements()) {
                item = qr.nextElement();

                int thumbIdx = item.getColIndexOrThrow("thumbnail_path");
                int previewIdx = item.getColIndexOrThrow("preview_path");
                String thumbPath = item.getStringFieldOrNullIfUndefined(thumbIdx);
                String previewPath = item.getStringFieldOrNullIfUndefined(previewIdx);

                // A partial row keyed by the item id is created lazily, so a row needing both
                // fields cleared is written once and a row with no local paths is not written at
                // all.
                Tuple updated = null;
                // Invalid paths must be removed
                if(thumbPath != null && thumbPath.startsWith("file://")) {
                    updated = metadata.createNewRow((Long)item.getKey());
                    updated.setField(thumbIdx, "");
                }
                if(previewPath != null && previewPath.startsWith("file://")) {
                    if(updated == null) {
                        updated = metadata.createNewRow((Long)item.getKey());
                    }
                    updated.setField(previewIdx, "");
                }
                if(updated != null) {
                    metadata.update(updated);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "cannot reset metadata thumbnails path", ex);
        } finally {
            // The result and the table are closed in every case, and errors while closing are
            // ignored so they cannot hide the original failure.
            if(qr != null) {
                try {
                    qr.close();
                } catch (Exception ex) { }
            }
            try {
                metadata.close();
            } catch (Exception ex) { }
        }
    }

    /**
     * Instances MediaStorageHandler to handle file system modification on storages that should be monitored.
     * @return MediaStorageHandler object
     */
    protected MediaStorageHandler createMediaStorageHandler() {
        return new MediaStorageHandler(getAppContext(), MediaSourcePlugin.this);
    }

    @Override
    protected SourceConfig createSourceConfig() {

        // Get the default source uri
        String defaultUri = customization.getDefaultSourceUri(getId());
        SourceConfig sc = new SourceConfig(getTag(), "application/*", defaultUri);
        sc.setEncoding       ("none");
        sc.setSyncMode       (200);

        // Set the storage for the anchors.
        SapiSyncAnchor anchor = new SapiSyncAnchor();
        // A fresh anchor per config holds the synchronization anchors for this source.
        sc.setSyncAnchor(anchor);

        return sc;
    }

    @Override
    protected RefreshablePluginConfig setupSourcePluginConfig(SourceConfig sc) {

        // The config is loaded from the source config, then given the size limit from
        // getMaxItemSize, which the base class sets to 0.
        MediaSourcePluginConfig config =
            new MediaSourcePluginConfig(getAppContext(), this, customization, configuration);

        config.load(sc);
        config.setMaxItemSize(getMaxItemSize());
        return config;
    }

    @Override
    protected ExternalAppManager createExternalAppManager() {
        return new MediaExternalAppManager(getAppContext(), this);
    }

    /**
     * Returns true
     * @return true
     */
    @Override
    public boolean isMedia() {
        return true;
    }
    
    /**
     * @return false
     */
    @Override
    public boolean isRefreshSupported(int direction) {
        return false;
    }

    @Override
    public boolean getUseBandwidthSaver() {
        // The bandwidth saver choice comes from the customization's media setting rather than a
        // per-plugin value.
        return customization.useBandwidthSaverMedia();
    }

    /**
     * Default 0; subclasses return their own limit, which setupSourcePluginConfig copies into the
     * plugin config.
     */
    protected long getMaxItemSize() {
        return 0;
    }

    @Override
    public MediaOrderedView createSummaryMediaOrderedView(Table table) {
        return new SummaryOrderedView(table, this, controller);
    }

    public MetadataAdapter createMetadataAdapter(   Context context,
                                                    ThumbnailViewFactory thumbnailViewFactory,
                                                    ThumbnailViewBinder thumbnailViewBinder,
                                                    Table metadata,
                                                    MetadataAdapter.MetadataSectionFactory metadataSectionFactory) {

        // Whether the adapter loads metadata asynchronously comes from the inherited
        // getUseAsyncMetadataAdapter; the other arguments pass through unchanged.
        return new MetadataAdapter( context, thumbnailViewFactory,
                                    thumbnailViewBinder, metadata,
                                    metadataSectionFactory,
                                    getUseAsyncMetadataAdapter());
    }

    public FoldersAdapter createFoldersAdapter( Context context,
                                                FolderViewFactory folderViewFactory,
                                                FolderViewBinder folderViewBinder,
                                                Table folders) {
        return new FoldersAdapter(context, folderViewFactory, folderViewBinder, folders);
    }

    protected void setThumbnailsProviderUri(Uri uri) {
        this.thumbnailsProviderUri = uri;
    }

    public Uri getThumbnailsProviderUri() {
        return thumbnailsProviderUri;
    }

    protected void setThumbnailsProviderItemIdColumn(String column) {
        this.thumbnailsProviderItemIdColumn = column;
    }

    public String getThumbnailsProviderItemIdColumn() {
        return thumbnailsProviderItemIdColumn;
    }

    protected void setThumbnailsProviderDataColumn(String column) {
        this.thumbnailsProviderDataColumn = column;
    }

    public String getThumbnailsProviderDataColumn() {
        return thumbnailsProviderDataColumn;
    }
    
    /**
     * @return the plugin private data directory
     */
    public String getPrivateDirectory() {
        // Joins the application's private data directory and the plugin tag with the platform
        // separator; with data directory D, tag T and separator "/", the result is "D/T".
        StringBuffer dataDirectory = new StringBuffer();
        String      cardDirectory = AndroidUtils.getPrivateDataDirectory();
        dataDirectory.append(cardDirectory).append(FileAdapter.getFileSeparator())
            .append(getTag());
        return dataDirectory.toString();
    }

    /**
     * @return the plugin file thumbnails directory
     */
    public String getThumbnailsDirectory() {
        // Appends ".thumbnails" to the private directory, so with data directory D and tag T the
        // result is "D/T/.thumbnails".
        StringBuffer directory = new StringBuffer(getPrivateDirectory());
        directory.append(FileAdapter.getFileSeparator()).append(".thumbnails");
        return directory.toString();
    }

    /**
     * Provides a temporary directory to the plugin for staging purposes.
     * @return the path of the temporary directory
     */
    @Override
    public String getTempDirectory() {
        // Unlike the thumbnails directory, the temp directory sits under a shared ".tmp" folder:
        // with data directory D and tag T it is "D/.tmp/T".
        StringBuffer tempDirectory = new StringBuffer();
        String      cardDirectory = AndroidUtils.getPrivateDataDirectory();
        tempDirectory.append(cardDirectory).append(FileAdapter.getFileSeparator()).append(".tmp")
            .append(FileAdapter.getFileSeparator()).append(getTag());
        return tempDirectory.toString();
    }

    @Override
    public MediaSourcePluginScanner getMediaScanner() {
        return mediaScanner;
    }

    public MediaStorageHandler getMediaStorageHandler() {
        return mediaStorageHandler;
    }

    @Override
    public void reset() {
        // Clears inherited state first, then empties the thumbnail and temp directories, creating
        // them if absent, and finally resets both metadata tables.
        super.reset();

        // Remove all the thumbnails and all the files in the tmp directory
        resetDirectory(getThumbnailsDirectory());
        resetDirectory(getTempDirectory());

        // Remove all the items
        resetTable(getMetadataTable());
        
        resetTable(getExcludedMetadataTable());
    }

    /**
     * Creates the missing parts of the directory path, or removes the files
     * contained in the directory if it already exists
     * @param directory the name of the directory
     */
    private void resetDirectory(String directory) {
        try {

            // Splitting on the separator lets each prefix of the path be checked in turn; for
            // components A, B and C the loop visits A, then A/B, then A/B/C.
            String[] components = StringUtil.split(directory,""+FileAdapter.getFileSeparator());

            StringBuffer currDir = new StringBuffer();

            for (int i=0;i<components.length;++i) {
                String comp = components[i];

                if (currDir.length() > 0) {
                    currDir.append(FileAdapter.getFileSeparator());
                }
                currDir.append(comp);

                String dir = currDir.toString();

                // A prefix of zero or one character, such as an empty first component or a bare
                // root, is skipped without being created or listed.
                if (dir.length() <= 1) {
                    // Skip root creation to avoid an error
                    continue;
                }

                FileAdapter d = new FileAdapter(dir);
                // Missing prefixes are created; only an existing final directory has its listed
                // entries deleted, and a failure on one entry is logged while the loop goes on.
                if (!d.exists()) {
                    d.mkdirs();
                } else if (i == components.length - 1) {
                    // Reset only the last one

                    // Get all the files in the directory
                    Enumeration files = d.list(false);
                    // Remove each file
                    while (files.hasMoreElements()) {
                        String f = (String)files.nextElement();
                        FileAdapter fi = new FileAdapter(dir + FileAdapter.getFileSeparator() + f);
                        try {
                            fi.delete();
                            fi.close();
                        } catch (IOException ioe) {
                            Log.error(TAG_LOG, "Cannot remove file ", ioe);
                        }
                    }
                }
                // Each adapter is closed after use, whether the prefix was created, cleared or
                // left alone.
                d.close();
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot reset directory: " + directory, ex);
        }
    }

    /**
     * Opens the table, resets it and always closes it; an IOException from reset is logged and one
     * from close is ignored.
     */
    private void resetTable(Table table) {
        try {
            table.open();
            table.reset();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot reset table: " + table.getName(), ex);
        } finally {
            try {
                table.close();
            } catch (IOException ioe) { }
        }
    }

    @Override
    public Table getMetadataTable() {
        // Delegates to the lazily created MediaMetadata, so the first call to either table getter
        // builds it.
        return getMediaMetadata().getMetadataTable();
    }

    @Override
    public Table getExcludedMetadataTable() {
        return getMediaMetadata().getExcludedMetadataTable();
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        // Created on first access and reused, so the metadata and excluded tables always come from
        // the same object.
        if (mediaMetadata == null) {
            mediaMetadata = createMediaMetadata();
        }
        return mediaMetadata;
    }
    
    /**
     * Create media source plugin metadata handler.
     * This method can be overridden if needed.
     * @return MediaMetadata object
     */
    protected MediaMetadata createMediaMetadata() {
        // Overridable factory used only by getMediaMetadata.
        return new MediaMetadata(this);
    }
    
    @Override
    public MediaMetadataVersion2 createMediaMetadataVersion2() {
        // Unlike getMediaMetadata, a new object is returned on every call.
        return new MediaMetadataVersion2(this);
    }

    @Override
    public LabelMembership getLabelMembership() {
        // Created on first access and reused, so init and getLabelsForSource share the same
        // membership table.
        if (labelMembership == null) {
            labelMembership = createLabelsMembership();
        }
        return labelMembership;
    }

    protected LabelMembership createLabelsMembership() {
        return new LabelMembership(MediaSourcePlugin.this);
    }

    @Override
    public String createThumbnail(Tuple item, boolean isDigitalLife) {
        long itemId = item.getLongField(item.getColIndexOrThrow("id"));
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
        
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createThumbnail for item " + itemPath);
        }

        if (itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }
        
        StringBuffer id = new StringBuffer();
        id.append(itemId);
        
        if(!isDigitalLife) {
            id.append("_excluded");
        }
        
        GallavioMediaSyncSource ffss = (GallavioMediaSyncSource)getSyncSource();
        String thumbFileName = ffss.composeThumbnailFullName(id.toString());
        Dimension preferredSize = controller.getMediaUtils().getPreferredThumbnailDimension();

        // Thumbnails are cropped to a square at the preferred thumbnail size; previews use the
        // same helper without cropping.
        boolean thumbCreated = createThumbnail(itemPath, thumbFileName, preferredSize.getW(), preferredSize.getH(), true);
        return thumbCreated ? "file://" + thumbFileName : null;
    }

    @Override
    public String createThumbnailFromMediaProvider(Tuple item) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createThumbnailFromMediaProvider");
        }

        // Media provider thumbnails are not used on LT15i devices
        if("LT15i".equalsIgnoreCase(devInfo.getDeviceModel())) {
            // One device model is excluded from provider thumbnails, and null here lets callers
            // fall back to another source.
            return null;
        }

        AndroidMediaUtils mediaUtils = (AndroidMediaUtils)PlatformFactory.createMediaUtils();

        // Looks up the provider id for the item's stored path; -1 means no match, which leads to
        // null.
        long itemProviderId = mediaUtils.getMediaItemIdFromProvider(getProviderUri(), MediaMetadataUtils.getItemPath(item));
        if(itemProviderId != -1) {

            String mediaProviderThumbnailPath =
                    mediaUtils.getMediaProviderThumbnailPath(itemProviderId,
                                                             getThumbnailsProviderUri(),
                                                             getThumbnailsProviderItemIdColumn(),
                                                             getThumbnailsProviderDataColumn());

            if(mediaProviderThumbnailPath != null && mediaProviderThumbnailPath.endsWith(".jpg")) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Using media provider thumbnail");
                }
                return "provider://" + itemProviderId;
            }
        }

        return null;
    }

    @Override
    public String createPreview(Tuple item, boolean isDigitalLife) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createPreview");
        }

        long itemId = item.getLongField(item.getColIndexOrThrow("id"));
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));

        if (itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }
        
        StringBuffer id = new StringBuffer();
        id.append(itemId);
        if(!isDigitalLife) {
            id.append("_excluded");
        }

        GallavioMediaSyncSource ffss = (GallavioMediaSyncSource)getSyncSource();
        String previewFileName = ffss.composePreviewFullName(id.toString());
        Dimension preferredSize = controller.getMediaUtils().getPreferredPreviewDimension();

        boolean previewCreated = createThumbnail(itemPath, previewFileName, preferredSize.getW(), preferredSize.getH(), false);
        return previewCreated ? "file://" + previewFileName : null;
    }

    /**
     * No-op hook that subclasses can override to add fields specific to their media type.
     */
    public void addSpecificMetadata(Tuple item) {}

    @Override
    public MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isNewItem, boolean contentUpdated) {

        // New items get an empty thumbnail, preview and remote URL, a creation date from EXIF or
        // file time, not-uploaded status, unsynchronized and undeleted flags, the MIME type from
        // the file extension, and the offline folder as parent.
        if (isNewItem) {
            // Add file thumbnail info
            item.setField(item.getColIndexOrThrow("thumbnail_path"), "");
            item.setField(item.getColIndexOrThrow("preview_path"),   "");
            item.setField(item.getColIndexOrThrow("item_remote_url"),   "");

            item.setField(item.getColIndexOrThrow("creation_date"),   getCreationDate(file));
            item.setField(item.getColIndexOrThrow("upload_content_status"),   MediaMetadata.ITEM_NOT_UPLOADED);
            item.setField(item.getColIndexOrThrow("synchronized"),   0l);
            item.setField(item.getColIndexOrThrow("deleted"),   0l);
            item.setField(item.getColIndexOrThrow("mime"),           getMimeType(file));
            item.setField(item.getColIndexOrThrow("parent_folder_id"),           getParentFolderId());
        }
        // dirty_content is set only for new or content-changed items; an unchanged existing item
        // keeps whatever value it had.
        if (isNewItem || contentUpdated) {
            // mark the content as dirty
            item.setField(item.getColIndexOrThrow("dirty_content"), 1l);
        }
        // Populate the item with data
        item.setField(item.getColIndexOrThrow("name"),      file.getName());
        // add the "file://" prefix in order to distinguish this cases
        // the path is a string and not a uri
        item.setField(item.getColIndexOrThrow("item_path"),      "file://" + file.getPath());
        // last_modified and modification_date both take the file's timestamp; the row is always
        // marked locally dirty and not remotely dirty.
        item.setField(item.getColIndexOrThrow("last_modified"),  file.lastModified());
        item.setField(item.getColIndexOrThrow("modification_date"), file.lastModified());
        item.setField(item.getColIndexOrThrow("size"),           file.length());
        item.setField(item.getColIndexOrThrow("dirty"),          1l);
        item.setField(item.getColIndexOrThrow("item_remote_dirty"),          0l);

        // Returns null, so no callback runs after the row is committed.
        return null;
    }

    /**
     * Create thumbnail implementation. This method should be overridden by
     * specific media plugin.
     * @param inFile
     * @param outFile
     * @param width
     * @param height
     * @param cropToSquare
     * @return false
     */
    protected boolean createThumbnail(String inFile, String outFile, int width, int height, boolean cropToSquare) {
        // Base version creates nothing and returns false, which makes createThumbnail and
        // createPreview return null until a subclass overrides this.
        return false;
    }
    
    protected long getItemIdForMediaProvider(Tuple item) {
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));

        if(itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Requiring media provider id for item " + itemPath);
        }

        AndroidMediaUtils utils = (AndroidMediaUtils)PlatformFactory.createMediaUtils();
        return utils.getMediaItemIdFromProvider(getProviderUri(), itemPath);
    }

    /**
     * Return true if the file is modified with respect to the local database information.
     * @param itemPath is the file path
     * @param itemTuple is the local database information related to the file
     * @return true if the file is modified
     */
    public boolean isLocalFileUpdated(String itemPath, Tuple itemTuple) {
        // Only the file size is compared; a missing file counts as not updated, and a file edited
        // to the same length, say 1000 bytes before and after, also reports false.
        boolean updated = false;
        File file = new File(itemPath);
        
        if (file.exists()) {

            // Compare with the file size for update
            long newSize = file.length();
                
            int index = itemTuple.getColIndexOrThrow("size");
            long oldSize = itemTuple.getLongField(index);
            if (newSize != oldSize) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG,
                             "File content has been updated: itemPath=" + itemPath +
                             " oldSize=" + oldSize + " newSize=" + newSize);
                }
                updated = true;
            }
        }
        
        return updated;
    }
    
    /**
     * Get the mimetype of the given file
     * @return String mimetype
     */
    private String getMimeType(File file) {
        // The extension is taken from the file name only, then mapped to a type by the platform
        // map.
        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
        return mimeTypeMap.getMimeTypeFromExtension(mimeTypeMap.getFileExtensionFromUrl(file.getName()));
    }

    /**
     * @return the number of items to import on first scan.
     * By default return 0, any subclass can change this behaviour overriding this method.
     */
    public int getNumberOfItemsToImportOnFirstScan() {
        // Default 0; subclasses override it to import a number of items on the first scan.
        return 0;
    }

    public boolean getIgnoreOlderItemsOnFirstSync() {
        // Default true; subclasses override it to import older items on the first sync.
        return true;
    }

    public ArrayList<Tuple> getInitialImportItems() {
        return initialImportItems;
    }

    @Override
    public CursorQueryResult getLabelsForSource() {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Loading labels for source " +this.getTag());
        }
        // Names of the returned schema columns, in the same order as the six expressions selected
        // below, so the distinct member count is exposed as item_count.
        String[] columns = {"_id",
                "guid",
                "name",
                "set_id",
                "origin",
                "item_count"
        };

        Cursor innercursor = null;
        // The label table comes from the controller and is cast to SQLiteTable because the query
        // below needs its raw query method.
        Labels labels = controller.getLabels();
        SQLiteTable table = (SQLiteTable) labels.getTable();
        String tableName = table.getName();
        // distinct is needed to remove false duplicates on join with membership
        String selection = labels.createMembershipAndMetadataSelection(this);

        // Table names used to build the three-table join and the grouping key.
        String membershipName = getLabelMembership().getTable().getName();
        String metadataName = getMetadataTable().getName();
        try{

            // The membership table is checked before the label table is opened for the join.
            getLabelMembership().getTable().checkMigration();

            table.open();
            // Selects each label's id, guid, name, set id and origin with the count of distinct
            // member items, joins labels, membership and metadata through the selection, groups by
            // membership label id and orders by name case-insensitively.
            innercursor = table.rawQuery(new String[]{  tableName+"._id",
                            tableName+".guid",
                            tableName+".name",
                            tableName+".set_id",
                            tableName+".origin",
                            "COUNT(DISTINCT " +membershipName + ".item_id)"},
                            null,selection,null,
                            tableName+", "+membershipName+", "+metadataName,membershipName+".label_id",null,
                            tableName+".name COLLATE NOCASE ASC ",null,true);

            // The cursor is positioned on its first row before it is wrapped; if the query throws,
            // it stays null and the error is only logged.
            innercursor.moveToFirst();

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to attach table", ex);
        } finally {
            // The labels table is closed right after the query, before the cursor is wrapped and
            // returned.
            table.close();
        }

        // The result exposes only the sub-schema named by the six columns above.
        return new CursorQueryResult(innercursor, table.getSchema().createSubSchema(columns));
    }

    private Object getCreationDate(File file) {

        // The file's last-modified time is the default whenever EXIF holds no date or parsing
        // fails.
        long creationDate = file.lastModified();
        try {

            ExifInterface exif = new ExifInterface(file.getPath());
            if(exif != null && exif.getAttribute(ExifInterface.TAG_DATETIME) != null) {

                // Date and time use the format "YYYY:MM:DD HH:MM:SS"
                // We must format them according the full iso format
                // to be parsed using the DateUtil helper:
                //  - remove colons
                //  - remove single quotes
                //  - replace blank with 'T'
                String dateIso = exif.getAttribute(ExifInterface.TAG_DATETIME);
                // Turns the EXIF form "YYYY:MM:DD HH:MM:SS" into "YYYYMMDDTHHMMSS" by dropping
                // colons and quotes and replacing the space with T, the layout the parser expects.
                dateIso = StringUtil.replaceAll(dateIso, ":", "");
                dateIso = StringUtil.replaceAll(dateIso, "'", "");
                dateIso = StringUtil.replaceAll(dateIso, " ", "T");

                Calendar cal = DateUtil.parseDateTime(dateIso);
                // Set the milliseconds at 0
                cal.set(Calendar.MILLISECOND, 0);

                // The parsed calendar has its milliseconds set to 0, so the stored value is a
                // whole second.
                creationDate = cal.getTime().getTime();
            }
        } catch (Exception ex) {
            // When some error occurs, we use the lastModified date.
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot parse EXIF creation date " + file.lastModified());
            }
        }

        // A result under 5000 ms after the epoch, for example 0, is treated as invalid and
        // replaced by the file's last-modified time.
        if(creationDate < INVALID_CREATION_DATE_LIMIT) {
            creationDate = file.lastModified();
        }

        return creationDate;
    }

    /**
     * Uses the offline folder's id when one exists, otherwise the no-folder id.
     */
    private Long getParentFolderId() {
        Folder offlineFolder = getFolders().retrieveOfflineFolder();
        return offlineFolder != null ? Long.valueOf(offlineFolder.getId()) : Long.valueOf(Folders.FOLDER_ID_NONE);
    }

    /**
     * Default is an empty list; subclasses supply the directories their media lives in, which also
     * seed the monitored list.
     */
    public Vector<String> getDirectoriesToScan() {
        return new Vector<String>();
    }

    /**
     * Built once by getDirectoriesToMonitor and only grown afterwards; the add methods below
     * iterate and add to it, so they need it to have been built first.
     */
    private Vector<String> monitoredDirectories = null;

    public Vector<String> getDirectoriesToMonitor() {
        // On the first call the list starts from getDirectoriesToScan and gains the parent
        // directory of every stored local item; later calls return the same cached list.
        if (monitoredDirectories == null) {
            monitoredDirectories = getDirectoriesToScan();

            QueryResult res = null;
            Table metadataTable = getMetadataTable();
            try {
                metadataTable.open();
                QueryFilter queryFilter = new QueryFilter();
                queryFilter.setProjection(new String[]{"name",
                        "size",
                        "item_path"
                });
                res = metadataTable.query(queryFilter);

                while(res.hasMoreElements()) {
                    Tuple tuple = res.nextElement();
                    // Adds without starting the monitor, since this runs while the list is being
                    // built.
                    addToMonitoredDirectoryForItem(tuple);
                }
            } catch (IOException e) {
            } finally {
                // The result and table are closed after the scan; close errors are ignored.
                try {
                    res.close();
                } catch (Exception e) {}
                try {
                    metadataTable.close();
                } catch (Exception e) {}
            }
        }
        return monitoredDirectories;
    }

    private void addToMonitoredDirectoryForItem(Tuple item) {
        String filePath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        if(filePath != null && filePath.startsWith("file://")) {
            filePath = filePath.replace("file://", "");
            File metadataFile = new File(filePath);
            addParentToMonitoredDrectory(metadataFile, false);
        }
    }

    public void addParentToMonitoredDrectory(File metadataFile) {
        // Public entry that also restarts the storage monitor when a new directory is added.
        addParentToMonitoredDrectory(metadataFile, true);
    }

    private void addParentToMonitoredDrectory(File metadataFile, boolean startMonitor) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Finding parent of " + metadataFile.getPath() + metadataFile.getName() + " and adding to monitored directories");
        }
        try {
            // Skip the file if it already lies in a monitored directory,
            // comparing canonical paths
            String metadataFileCanonicalPath = MediaMetadataUtils.convertToLegacyEmulatedPath(metadataFile.getCanonicalPath());

            // A file counts as already covered when its name placed in a monitored directory
            // resolves to its own canonical path: with "/s/DCIM" monitored, "/s/DCIM/a.jpg" is
            // skipped, while "/s/Other/a.jpg" adds "/s/Other".
            for(String monitoredDirectory:monitoredDirectories) {
                File localFile = new File(monitoredDirectory, metadataFile.getName());
                String localFileCanonicalPath = MediaMetadataUtils.convertToLegacyEmulatedPath(localFile.getCanonicalPath());
                if(metadataFileCanonicalPath.equals(localFileCanonicalPath)) {
                    return;
                }
            }

            // Only an existing file adds its parent, stored as given rather than in canonical
            // form.
            if (metadataFile.exists()) {
                monitoredDirectories.add(metadataFile.getParent());
                if (startMonitor) {
                    mediaStorageHandler.startFileStorageMonitor();
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to add monitored directory", ex);
        }
    }

    @Override
    public void startFileStorageMonitorForItems(Collection<Tuple> items) {
        // Every item's directory is added first and the monitor is started once afterwards, rather
        // than once per item.
        for (Tuple item : items) {
            addToMonitoredDirectoryForItem(item);
        }
        mediaStorageHandler.startFileStorageMonitor();
    }

    @Override
    public void startFileStorageMonitorForDirectory(String directory) {
        // Nothing happens for a directory that does not exist.
        File directoryFile = new File(directory);
        if (directoryFile.exists()) {
            try {
                // The directory itself is compared in canonical form against each monitored entry,
                // and it is stored in canonical form when added.
                String directoryFileCanonicalPath = MediaMetadataUtils.convertToLegacyEmulatedPath(directoryFile.getCanonicalPath());

                for(String monitoredDirectory:monitoredDirectories) {
                    File monitoredDirectoryFile = new File(monitoredDirectory);
                    String monitoredDirectoryFileCanonicalPath = MediaMetadataUtils.convertToLegacyEmulatedPath(monitoredDirectoryFile.getCanonicalPath());
                    if(monitoredDirectoryFileCanonicalPath.equals(directoryFileCanonicalPath)) {
                        return;
                    }
                }

                monitoredDirectories.add(directoryFileCanonicalPath);
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to add monitored directory", ex);
            }
            // The monitor restarts after an add and also after a logged IOException, but not when
            // the directory was already monitored, since that case returns early.
            mediaStorageHandler.startFileStorageMonitor();
        }
    }

    public Vector<String> getStoragesToMonitor() {
        // Monitors a single storage: the SD card root reported by the platform.
        String root = PlatformFactory.createFileSystemInfo().getSDCardRoot();
        Vector<String> storagePathRoots = new Vector<String>();
        storagePathRoots.add(root);
        return storagePathRoots;
    }

    /**
     * Ensures the given directory exists, creating it if needed
     *
     * @param directory the directory to check
     * @return true if the directory exists or has been created
     */
    protected boolean ensureDirectoryCreation(File directory) {
        // Returns true for an existing directory, otherwise the result of creating it with all its
        // parents.
        boolean ensured = true;
        if (!directory.exists()) {
            ensured = directory.mkdirs();
        }

        return ensured;
    }

    @Override
    public RescheduleStrategyProvider getSyncTaskRescheduleStrategy() {
        return serviceImportRescheduleStrategy;
    }

    @Override
    public HashMap<String, Long> getGuidsIdsMapping() {
        // Maps each guid to its row id; if two rows share a guid, the row returned later by the
        // query wins.
        HashMap<String, Long> itemsGuidsIdsMapping = new HashMap<String, Long>();
        QueryResult qr = null;
        Table metadata = getMetadataTable();

        try {
            metadata.open();
            QueryFilter qf = metadata.createQueryFilter();
            qf.setProjection(new String[]{"id", "guid"});
            qr = metadata.query(qf);

            // On an IOException the map holds whatever rows were read before the failure, and it
            // is returned either way.
            if (qr!=null) {
                while (qr.hasMoreElements()) {
                    Tuple tuple = qr.nextElement();
                    itemsGuidsIdsMapping.put(
                            tuple.getStringField(tuple.getColIndexOrThrow("guid")),
                            tuple.getLongField(tuple.getColIndexOrThrow("id"))
                    );
                }
            }

        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot retrieve item id", ioe);
        } finally {
            if (qr!=null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch (IOException e) { }
        }
        return itemsGuidsIdsMapping;
    }

    @Override
    public SourceThumbnailsView createSourceThumbnailsView(Widget parent) {
        // Delegates unchanged to the inherited implementation.
        return super.createSourceThumbnailsView(parent);
    }

    /**
     * Subclasses decide which MIME types or URIs they accept.
     */
    public abstract boolean isMimeTypeOrUriSupported(String mimeType, String uri);

    @Override
    public abstract String getDefaultStoreToDirectory();

    /**
     * Return the {@link FullSourceViewController} implementation class to be used
     * in the FullSourceViewController to handle media items.
     */
    protected abstract Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass();

}
