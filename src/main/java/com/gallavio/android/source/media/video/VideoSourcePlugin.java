/*
 * Configures the video media source. It registers the video data type, the Android media store
 * URIs, the view classes and a sync source limited to common video extensions, and it answers the
 * capability flags that the rest of the client queries. The metadata shown for an item is chosen
 * by the item's origin: Facebook and Dropbox have their own factories, and every other origin gets
 * a generic video fallback. When an item is filled with metadata, its duration is read from the
 * media provider by the item's provider id. Content resolvers, cast info and ordered views are
 * created anew on each call.
 */
package com.gallavio.android.source.media.video;

import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.android.activities.VideoSourceHolderFragment;
import com.gallavio.android.source.media.CameraMediaStorageHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaStorageHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.CreateThumbnailsCallback;
import com.gallavio.client.source.GallavioVideoSyncSource;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataVersion2;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.metadata.VideoMetadata;
import com.gallavio.client.source.metadata.VideoMetadataVersion2;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.order.SummaryOrderedView;
import com.gallavio.client.source.order.VideoOrderedView;
import com.gallavio.client.source.origin.dropbox.DropboxVideosMetadataItemInfoFactory;
import com.gallavio.client.source.origin.facebook.FacebookVideoMetadataItemInfoFactory;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class VideoSourcePlugin extends MediaSourcePlugin {

    private static final String TAG_LOG = VideoSourcePlugin.class.getSimpleName();

    /**
     * Default mime type, set in the constructor.
     */
    private static final String DEFAULT_XCODED_VIDEOS_MIMETYPE = "video/mp4";

    /**
     * Substring that isMimeTypeOrUriSupported looks for in a URI.
     */
    private final String VIDEO_URI = "video/media";   // uri path for videos

    /**
     * Maps an item origin string to the factory that builds its metadata list. It is filled in the
     * constructor and read in getMetadataInfo.
     */
    private final Map<String, MetadataItemInfoFactory> originBasedMetadataItemInfoFactory = new HashMap<String, MetadataItemInfoFactory>();
    /**
     * The data type to be used in SAPI_SYNC for registering media plugin
     */
    public static final String SAPI_DATA_TYPE = "video";

    /**
     * Builds a video frame thumbnail through the platform media utils and returns the result of
     * createVideoThumbnail as is; cropToSquare is not passed on.
     */
    @Override
    protected boolean createThumbnail(String inFile, String outFile, int width, int height, boolean cropToSquare) {
        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
        return mediaUtils.createVideoThumbnail(inFile, outFile, width, height);
    }

    /**
     * Loads the video plugin
     */
    public VideoSourcePlugin() {
        super(SourcePluginManager.VIDEOS_ID, "videos");
        setDefaultMimeType(DEFAULT_XCODED_VIDEOS_MIMETYPE);

        // Both factories get their origin metadata from the origin metadata handler, under the
        // same keys that getSupportedOrigins lists.
        originBasedMetadataItemInfoFactory.put("facebook", new FacebookVideoMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("facebook")));
        originBasedMetadataItemInfoFactory.put("dropbox", new DropboxVideosMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("dropbox")));
    }

    @Override
    protected SourceHolderFragment getSourceHolderFragment(Tuple item) {
        return new VideoSourceHolderFragment();
    }

    @Override
    protected void boundPreviewDownloader(SourceHolderFragment fragment,
                Tuple item, ItemPreviewDownloader itemPreviewDownloader) {
        super.boundPreviewDownloader(fragment, item, itemPreviewDownloader, false);
    }

    /**
     * Picks the metadata list by origin. "facebook" and "dropbox" use their own factory. An
     * unknown, missing or empty origin, or an exception while reading the column, falls back to
     * the generic video metadata.
     */
    @Override
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, Localization localization) {
        String origin = null;
        try {
            origin = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin"));
        } catch (Exception e) {}
        if (StringUtil.isNotNullNorEmpty(origin)) {
            MetadataItemInfoFactory infoFactory = originBasedMetadataItemInfoFactory.get(origin);
            if (null != infoFactory) {
                return infoFactory.getMetadataInfo(item, localization);
            }
        }
        return TupleUtils.getVideosMetadataInfo(item, localization);
    }

    /**
     * Prepare the plugin
     */
    @Override
    public void init(Controller c) {
        // The base init runs first, and the settings below then apply the video-specific media
        // store columns and view classes.
        super.init(c);
        setSapiDataType(SAPI_DATA_TYPE);
        // These are the media store content and thumbnail URIs for external video, plus the
        // thumbnail table's video id and data columns, which tie thumbnails to items.
        setProviderUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        setThumbnailsProviderUri(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI);
        setThumbnailsProviderItemIdColumn(MediaStore.Video.Thumbnails.VIDEO_ID);
        setThumbnailsProviderDataColumn(MediaStore.Video.Thumbnails.DATA);
        setOpenItemScreenControllerClass(AndroidOpenVideoScreenController.class);

        //set video thumbnails widget
        setSummaryThumbnailViewClass(VideoThumbnailView.class);
        setDetailedThumbnailViewClass(VideoThumbnailView.class);
        setSourceDetailedWidgetClass(VideoChronologicalView.class);
        setSelectiveUploadWidgetClass(VideoSelectiveUploadView.class);
        // Marks the source setup as done
        getConfig().sourceSetupCompleted();
    }

    /**
     * @return the list of supported origins for the Videos plugin: Facebook and Dropbox
     */
    @Override
    public Vector<String> getSupportedOrigins() {
        // A fresh Vector is built on each call, so callers can change it without affecting the
        // plugin.
        Vector<String> supportedOrigins = new Vector<String>();
        supportedOrigins.add("facebook");
        supportedOrigins.add("dropbox");
        return supportedOrigins;
    }

    /**
     * Each call builds a new VideoContentResolver bound to this plugin and the app context.
     */
    @Override
    public ContentResolver getContentResolver() {
        return new VideoContentResolver(controller, this, getAppContext());
    }

    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        AndroidMediaUtils mediaUtils = (AndroidMediaUtils)controller.getMediaUtils();
        String storeToDirectory = getDefaultStoreToDirectory();
        Vector<String> monitoredDirectories = getDirectoriesToMonitor();
        // The tracker works on this plugin's metadata table and excluded metadata table.
        MediaTracker tracker = new MediaTracker(getMetadataTable(), getExcludedMetadataTable());
        // The sync source stores downloads in the default store-to directory, which is null when
        // the Movies folder cannot be created. It watches the directories returned by
        // getDirectoriesToMonitor.
        GallavioVideoSyncSource videoSyncSource = new GallavioVideoSyncSource(sc, tracker,
                            storeToDirectory, getThumbnailsDirectory(), getTempDirectory(),
                            monitoredDirectories, getMediaMetadata(), controller.getLabels(), getLabelMembership(), getFolders(),
                            getOriginMetadataHandler(), controller);

        //Adding the supported file extensions
        String [] supportedExtensions = { "3g2", "3gp", "3gpp", "asf", "avi", "flv", "m4u", "m4v", "mov", "movie",
                     "mp2", "mp4", "mpa", "mpe", "mpeg", "mpg", "wmv", "mkv"};
        // Only files with these extensions are handled by the sync source.
        videoSyncSource.setSupportedExtensions(supportedExtensions);

        // The data tag is the plugin tag, which ties synced items back to this plugin.
        videoSyncSource.setDataTag(getTag());
        return videoSyncSource;
    }

    @Override
    public boolean shallCheckForUnprotectedItems() {
        return true;
    }

    @Override
    public int getNumberOfItemsToImportOnFirstScan() {
        // No items are imported on the first scan.
        return 0;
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
    public boolean isSourcePlayable() {
        return true;
    }

    /**
     * Videos can be played one at a time, but not while several items are selected.
     */
    @Override
    public boolean isSourcePlayableInMultiSelectMode() {
        return false;
    }

    @Override
    public boolean supportsEmptyItems() {
        //in case of video sources empty items are not supported
        return false;
    }

    /**
     * Creates the adapter for video metadata
     */
    @Override
    protected MediaMetadata createMediaMetadata() {
        return new VideoMetadata(this);
    }

    /**
     * Creates the adapter for the meta tags of videos
     */
    @Override
    public MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new VideoMetadataVersion2(this);
    }

    /**
     * Specific MediaOrderedView implementation for videos
     */
    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table table) {

        return new VideoOrderedView(table, this, controller);
    }

    /**
     * Returns the specific MediaOrderedView implementation for videos summary view
     */
    @Override
    public MediaOrderedView createSummaryMediaOrderedView(Table table) {
        // The summary view uses the same criterion as the detailed video ordered view.
        return new SummaryOrderedView(table, this, controller, VideoOrderedView.getCriterion());
    }

    /* (non-Javadoc)
     * @see com.gallavio.client.source.SourcePlugin#getUseAsyncMetadataAdapter()
     */
    @Override
    public boolean getUseAsyncMetadataAdapter() {
        return true;
    }

    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file,
                boolean isNewItem, boolean contentUpdated) {
        // Base metadata is filled first, and then the duration is added from the media provider.
        super.fillItemWithMetadata(item, file, isNewItem, contentUpdated);
        // The duration is read from the media provider
        long itemId = getItemIdForMediaProvider(item);
        // -1 marks an item with no media provider id. In that case the duration is left unset and
        // only a debug line is logged.
        if (itemId != -1L) {
            MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
            long duration = mediaUtils.getVideoDuration(itemId);
            item.setField(item.getColIndexOrThrow("duration"), duration);
        } else if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Cannot obtain a valid media provider id for item");
        }
        // A new callback is returned whether or not the duration was found.
        return new CreateThumbnailsCallback(this);
    }

    @Override
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        return AndroidChronologicalFullViewController.class;
    }

    @Override
    public boolean isMimeTypeOrUriSupported(String mimetype, String uri) {
        // True for any mime type containing "video", such as "video/mp4". Failing that, it is true
        // for a URI containing "video/media", as in a media store video URI. When the mime type
        // does not match, uri must not be null.
        return (mimetype != null && mimetype.contains("video")) ||
                    (uri.contains(VIDEO_URI));
    }

    @Override
    public Vector<String> getDirectoriesToScan() {
        // Only the DCIM buckets are scanned; monitoring also covers the base plugin's download
        // directories.
        Vector<String> directoriesToScan = new Vector<String>();
        MediaUtils mediaUtils = controller.getMediaUtils();
        directoriesToScan.addAll(mediaUtils.getDCIMBuckets());
        return directoriesToScan;
    }
    /**
     * @return A list of directories looked for changes.
     */
    @Override
    public Vector<String> getDirectoriesToMonitor() {
        Vector<String> directoriesToMonitor = new Vector<String>();
        //Adding DCIM buckets to the directories to monitor
        MediaUtils mediaUtils = controller.getMediaUtils();
        directoriesToMonitor.addAll(mediaUtils.getDCIMBuckets());
        //Adding buckets used to store the downloaded items
        directoriesToMonitor.addAll(super.getDirectoriesToMonitor());
        // The two lists are joined as they are, with no removal of duplicates.
        return directoriesToMonitor;
    }

    /**
     * @return A list of potential storages to monitor.
     */
    @Override
    public Vector<String> getStoragesToMonitor() {
        MediaUtils mediaUtils = controller.getMediaUtils();
        return mediaUtils.getAllStorageCardsAvailable();
    }

    @Override
    public String getDefaultStoreToDirectory() {
        // Uses the public Movies folder. The method returns null when that folder is unavailable
        // or ensureDirectoryCreation fails.
        File defaultStoreToFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        if(defaultStoreToFolder != null && ensureDirectoryCreation(defaultStoreToFolder)) {
            return defaultStoreToFolder.getPath();
        } else {
            return null;
        }

    }

    @Override
    protected MediaStorageHandler createMediaStorageHandler() {
         return new CameraMediaStorageHandler(getAppContext(), this, controller.getMediaUtils());
    }

    @Override
    protected long getMaxItemSize() {
        // The size limit comes from the customization.
        return customization.getMaxAllowedFileSizeForItems();
    }

    @Override
    public boolean supportsShareOfItems() {
        return true;
    }

    /* (non-Javadoc)
    * @see com.gallavio.client.source.SourcePlugin#getItemCastInfo()
    */
    @Override
    public ItemCastInfo getItemCastInfo() {
        // A new cast info object is created on each call, so its caches belong to that instance
        // only.
        return new VideoItemCastInfo(this, controller);
    }


}
