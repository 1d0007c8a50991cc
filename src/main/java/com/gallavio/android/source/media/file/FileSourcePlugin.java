/*
 * Configures the media source for generic files. init registers the thumbnail, open-screen,
 * chronological and selective-upload classes, then marks the source setup as completed.
 * setupSyncSource builds a file sync source that stores into the public Downloads directory and
 * also monitors it. getMetadataInfo picks a factory based on the item's origin column, so an item
 * whose origin has its own factory gets that factory's metadata instead of the base one.
 * Thumbnail, preview and media-provider thumbnail creation all return null. Most other overrides
 * are fixed answers: playable, shareable, selective upload allowed, no excluded items, nothing
 * imported on the first scan.
 */
package com.gallavio.android.source.media.file;

import android.os.Environment;
import android.view.View;

import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.activities.AndroidOpenFileScreenFactory;
import com.gallavio.android.activities.FileSourceHolderFragment;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.android.fragments.AndroidFileSelectiveUploadView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.GallavioFileSyncSource;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.order.FileOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.order.SummaryOrderedView;
import com.gallavio.client.source.origin.dropbox.DropboxFilesMetadataItemInfoFactory;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The media source plugin for generic files
 */
public class FileSourcePlugin extends MediaSourcePlugin {

    /**
     * Data type handed to setSapiDataType during init.
     */
    public static final String SAPI_DATA_TYPE = "file";

    private static final String TAG_LOG = FileSourcePlugin.class.getSimpleName();

    /** Mapping between the item origin and used MetadataItemInfoFactory */
    private final Map<String, MetadataItemInfoFactory> originBasedMetadataItemInfoFactory = new HashMap<String, MetadataItemInfoFactory>();

    public FileSourcePlugin() {
        // Only "dropbox" gets a dedicated factory. getMetadataInfo looks it up by the item's exact
        // origin text, and the same string is the single entry returned by getSupportedOrigins.
        super(SourcePluginManager.FILES_ID, "files");

        // These are a special metadata items info factories, picked based on the origin
        originBasedMetadataItemInfoFactory.put("dropbox",
                new DropboxFilesMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("dropbox")));
    }

    @Override
    protected SourceHolderFragment getSourceHolderFragment(Tuple item) {
        // The holder shows a view built from the item itself, wrapped in a Box inside an
        // OpenItemRepresentation, rather than a downloaded image.
        FileSourceHolderFragment fragment = new FileSourceHolderFragment();
        View view = AndroidOpenFileScreenFactory.buildFileView(item, getAppContext());
        fragment.setImage(new OpenItemRepresentation(new Box(view)));
        return fragment;
    }

    @Override
    protected void boundPreviewDownloader(SourceHolderFragment f,
            Tuple item, ItemPreviewDownloader itemPreviewDownloader) {
        // Files have no preview to download
    }

    @Override
    public void init(Controller controller) {
        // super.init runs first. The class setters follow it, and sourceSetupCompleted is called
        // only after every class has been set.
        super.init(controller);

        setSapiDataType(SAPI_DATA_TYPE);
        // The same FileThumbnailView class serves both the summary and the detailed thumbnails.
        setSummaryThumbnailViewClass(FileThumbnailView.class);
        setDetailedThumbnailViewClass(FileThumbnailView.class);
        setOpenItemScreenControllerClass(AndroidOpenFileScreenController.class);
        setSourceDetailedWidgetClass(FileChronologicalView.class);
        setSelectiveUploadWidgetClass(AndroidFileSelectiveUploadView.class);

        getConfig().sourceSetupCompleted();
    }

    @Override
    public Vector<String> getSupportedOrigins() {
        // A new Vector is built on each call, with "dropbox" as its only entry.
        Vector<String> supportedOrigins = new Vector<String>();

        supportedOrigins.add("dropbox");

        return supportedOrigins;
    }

    @Override
    public ContentResolver getContentResolver() {
        // Each call creates a new FileContentResolver bound to the controller, this plugin and the
        // app context.
        return new FileContentResolver(controller, this, getAppContext());
    }

    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {

        // Make sure that all objects are created using the right table

        GallavioFileSyncSource syncSource = null;
        MediaTracker mediaTracker = new MediaTracker(getMetadataTable(),
                    getExcludedMetadataTable());

        // This is null when the Downloads directory is unavailable or cannot be created. The
        // monitored list then holds that single null entry.
        String storeToDirectory = getDefaultStoreToDirectory();
        Vector<String> monitorDirectories = new Vector<String>();
        // The store directory is also the only monitored directory.
        monitorDirectories.add(storeToDirectory);

        syncSource = new GallavioFileSyncSource(sc, mediaTracker,
                    storeToDirectory, getThumbnailsDirectory(),
                    getTempDirectory(), monitorDirectories,
                    getMediaMetadata(), controller.getLabels(), getLabelMembership(),
                    getFolders(), getOriginMetadataHandler(), controller);

        // Set data tag
        syncSource.setDataTag(getTag());


        return syncSource;
    }

    /**
     * A special implementation to apply the right MetadataItemInfoFactory based on the origin:
     * the standard MetadataItemInfoFactory will treat the file as a music, video or pictures
     * but for files we need to display different metadata.
     * For example: Dropbox metadata.
     */
    @Override
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, Localization localization) {
        String origin = null;
        try {
            // A missing origin column or any failure while reading it leaves origin null, which
            // falls through to the base factory.
            int colIndex = item.getColIndexOrThrow("origin");
            origin = item.getStringFieldOrNullIfUndefined(colIndex);
        } catch (Exception ignore) {
            // Ignore exceptions
        }

        // For example, origin "dropbox" returns the Dropbox factory's metadata. An empty origin,
        // or one with no map entry such as "local", uses super.getMetadataInfo.
        if (StringUtil.isNotNullNorEmpty(origin)) {
            MetadataItemInfoFactory specificMetadataItemInfoFactory = originBasedMetadataItemInfoFactory.get(origin);
            if (specificMetadataItemInfoFactory != null) {
                return specificMetadataItemInfoFactory.getMetadataInfo(item, localization);
            }
        }

        return super.getMetadataInfo(item, localization);

    }

    @Override
    public int getNumberOfItemsToImportOnFirstScan() {
        // Don't import any file on the first scan
        return 0;
    }

    @Override
    public boolean getIgnoreOlderItemsOnFirstSync() {
        return false;
    }

    @Override
    public boolean isSourcePlayable() {
        // Files can be clicked for open them on device
        return true;
    }

    @Override
    public boolean getForceSelectionOfDownloadLocation() {
        // If a file is going to be downloaded then it makes sense to let the user enter its own
        // file name and provide a history of folders used for download
        return true;
    }

    @Override
    public String createThumbnail(Tuple itemTuple, boolean isExcluded) {
        // No thumb for files
        return null;
    }

	@Override
    public String createPreview(Tuple itemTuple, boolean isExcluded) {
        return null;    // No preview for files
    }

    @Override
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        return AndroidChronologicalFullViewController.class;
    }

    @Override
    public boolean isMimeTypeOrUriSupported(String mimeType, String uri) {
        // The mimeType is not checked, only whether the uri contains the file prefix
        return uri.contains("file://");
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table metadataTable) {
        // The detailed view orders items with FileOrderedView.
        return new FileOrderedView(metadataTable, this, controller);
    }

    @Override
    public MediaOrderedView createSummaryMediaOrderedView(Table metadataTable) {
        // The summary view reuses FileOrderedView's criterion, so both views order items the same
        // way.
        return new SummaryOrderedView(metadataTable, this, controller,
                FileOrderedView.getCriterion());
    }

    @Override
    public boolean getSupportsSelectiveUpload() {
        return true;
    }

    @Override
    public boolean getSupportsPostToFamilyHub() {
    	return true;
    }

    @Override
    public boolean supportsExcludedItems() {
        return false;
    }

    @Override
    protected long getMaxItemSize() {
        // Same customization limit that the music selective-upload controller checks items
        // against.
        return customization.getMaxAllowedFileSizeForItems();
    }
    
    @Override
    public String createThumbnailFromMediaProvider(Tuple itemTuple) {
        return null;
    }

    @Override
    public String getDefaultStoreToDirectory() {
        // The && short-circuits, so ensureDirectoryCreation is never called with null. The result
        // is the Downloads path only if the directory exists or could be created, and null
        // otherwise.
        File defaultDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String internalDir = (defaultDownloadDir != null && ensureDirectoryCreation(defaultDownloadDir)
                ? defaultDownloadDir.getPath() : null);
        return internalDir;
    }

    @Override
    public boolean supportsShareOfItems() {
        return true;
    }

    @Override
    public ItemCastInfo getItemCastInfo() {
        // No cast info is offered for files.
        return null;
    }

}
