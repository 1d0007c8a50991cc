/*
 * Sets up the pictures source on top of the generic media source plugin. init gives the base class
 * the Android MediaStore image and thumbnail providers and the picture view, screen and widget
 * classes, then marks the config's source setup as completed. setupSyncSource builds a picture
 * sync source limited to image file extensions over the store-to and monitored directories. During
 * scans, fillItemWithMetadata reads EXIF data into the item's creation date, device and size
 * fields, and createThumbnail uses the EXIF orientation to rotate thumbnails. getMetadataInfo
 * picks a detail-list factory by the item's third-party origin and falls back to the generic
 * picture list.
 */
package com.gallavio.android.source.media.picture;

import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.AndroidChronologicalFullViewController;
import com.gallavio.android.source.media.CameraMediaStorageHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaStorageHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.CreateThumbnailsCallback;
import com.gallavio.client.source.GallavioPictureSyncSource;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.LabelsItemInfoFactory;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataVersion2;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.metadata.PictureMetadata;
import com.gallavio.client.source.metadata.PictureMetadataVersion2;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.order.PictureOrderedView;
import com.gallavio.client.source.order.SummaryOrderedView;
import com.gallavio.client.source.origin.dropbox.DropboxPicturesMetadataItemInfoFactory;
import com.gallavio.client.source.origin.facebook.FacebookMetadataItemInfoFactory;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * It represents the pictures source
 *
 */
public class PictureSourcePlugin extends MediaSourcePlugin {

    private static final String TAG_LOG = PictureSourcePlugin.class.getSimpleName();

    /**
     * The item type for the source
     */
    public static final String SAPI_DATA_TYPE = "picture";

    /**
     * The content provider image uri.
     */
    private final String PICTURE_URI = "images/media";

    // Metadata item info factories based on the item origin
    private final Map<String, MetadataItemInfoFactory> originBasedMetadataItemInfoFactory;

    /**
     * Constructor
     */
    public PictureSourcePlugin() {
        super(SourcePluginManager.PICTURES_ID, "pictures");
        // Keyed by origin name. The keys must match both the values stored in an item's "origin"
        // column and the list returned by getSupportedOrigins, or lookups in getMetadataInfo fall
        // through to the default list.
        originBasedMetadataItemInfoFactory = new HashMap<String, MetadataItemInfoFactory>();

        // Each factory is built with the metadata origin that the origin metadata handler returns
        // for the same key it is stored under.
        originBasedMetadataItemInfoFactory.put("facebook",
                new FacebookMetadataItemInfoFactory(getOriginMetadataHandler().
                getMetadataOrigin("facebook")));

         // DROPBOX
        originBasedMetadataItemInfoFactory.put("dropbox",
                new DropboxPicturesMetadataItemInfoFactory(getOriginMetadataHandler().
                getMetadataOrigin("dropbox")));
    }
    
    /**
     * @return the metadata detail list for the given item
     */
    @Override
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, Localization localization) {

        // Stays null if reading the "origin" field throws for any reason, for example when the
        // tuple has no such column, and a null origin leads to the generic list at the end.
        String metadataOrigin = null;
        try {
            metadataOrigin = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin"));
        } catch (Exception e) {}

        // Empty by default, which makes the later place-taken append a no-op for third-party
        // items.
        String placeTaken = "";

        // Place taken is derived from labels only when the label membership table has resources;
        // otherwise no label lookup is done at all.
        if(getLabelMembership().doesTableHaveResources()) {
            LabelsItemInfoFactory labelsItemInfoFactory = new LabelsItemInfoFactory(getLabelMembership());
            placeTaken = labelsItemInfoFactory.getPicturePlaceTakenFromLabelsAndMemberships(item);
        }
        //
        // If there is a third party metadata set for the item
        //
        List<MetadataItemInfoFactory.MetadataInfo> metadataInfo;
        if(StringUtil.isNotNullNorEmpty(metadataOrigin)) {

            // An origin with no registered factory, such as any value other than "facebook" or
            // "dropbox", gives null here.
            MetadataItemInfoFactory factory = originBasedMetadataItemInfoFactory.get(metadataOrigin);

            // The third party factory does not exist, so use the default way
            if(factory == null) {
                // The generic list already receives placeTaken, so this early return skips the two
                // appends below and adds no published-to info.
                metadataInfo = TupleUtils.getPicturesMetadataInfo(item, localization, placeTaken);
                return metadataInfo;

            } else {
                // Third-party lists do not include place taken themselves, so it is appended below
                // only when non-empty, followed by the published-to info on every third-party
                // path.
                metadataInfo = factory.getMetadataInfo(item, localization);
            }

            //
            // Append the PlaceTaken info
            //
            if(StringUtil.isNotNullNorEmpty(placeTaken)) {
                TupleUtils.addPlaceTakenInfo(item, metadataInfo, localization, placeTaken);
            }

            //
            // Append the Published to info.
            //
            TupleUtils.addPublishedToInfo(item, metadataInfo, localization);
            return metadataInfo;
        }

        metadataInfo = TupleUtils.getPicturesMetadataInfo(item, localization, placeTaken);
        return metadataInfo;
    }

    /**
     * @return the supported third party origins for the item
     */
    @Override
    public Vector<String> getSupportedOrigins() {
        // Must list the same origins as the factory map built in the constructor; a new origin
        // needs an entry in both.
        Vector<String> origins = new Vector<String>();
        origins.add("facebook");
        origins.add("dropbox");

        return origins;
    }
    
    @Override
    public void init(Controller controller) {
        super.init(controller);
        // The setters must run before sourceSetupCompleted below, because that call marks the
        // whole source configuration as finished.
        setSapiDataType(SAPI_DATA_TYPE);
        // Items come from external-storage images, and thumbnails are looked up in the thumbnails
        // table by its IMAGE_ID column, with the file path read from its DATA column.
        setProviderUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setThumbnailsProviderUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
        setThumbnailsProviderItemIdColumn(MediaStore.Images.Thumbnails.IMAGE_ID);
        setThumbnailsProviderDataColumn(MediaStore.Images.Thumbnails.DATA);
        setSummaryThumbnailViewClass(PictureThumbnailView.class);
        setDetailedThumbnailViewClass(PictureThumbnailView.class);
        setOpenItemScreenControllerClass(AndroidOpenPictureScreenController.class);
        setSourceDetailedWidgetClass(PictureChronologicalView.class);

        setSelectiveUploadWidgetClass(PictureSelectiveUploadView.class);

        // Call it here since the setup is completed
        this.getConfig().sourceSetupCompleted();
    }

    /**
     * @return true since the source supports selective upload.
     */
    @Override
    public boolean getSupportsSelectiveUpload() {
        return true;
    }

    /**
     * @return true since the source supports creating posts from the items of this
     * source.
     */
    @Override
    public boolean getSupportsPostToFamilyHub() {
        return true;
    }

    /**
     * @return whether the items of the source can be played in multi select mode
     */
    @Override
    public boolean isSourcePlayableInMultiSelectMode() {
        return false;
    }

    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {

        // May be null when the public Pictures directory is unavailable or cannot be created; it
        // is passed to the sync source unchanged.
        String storeToDirectory = getDefaultStoreToDirectory();
        Vector<String> monitoredDirectories = getDirectoriesToMonitor();

        // The tracker works over both the metadata table and the excluded-items table.
        MediaTracker tracker = new MediaTracker(getMetadataTable(), getExcludedMetadataTable());
        GallavioPictureSyncSource syncSource = new GallavioPictureSyncSource(
                    sc, tracker, storeToDirectory, getThumbnailsDirectory(),
                    getTempDirectory(), monitoredDirectories, getMediaMetadata(),
                    controller.getLabels(), getLabelMembership(),
                    getFolders(), getOriginMetadataHandler(), controller);
        // Only files with these extensions are accepted by the sync source.
        String[] extensions = {"gif", "jfif", "jif", "jpe", "jpeg", "jpg", "png"};
        syncSource.setSupportedExtensions(extensions);
        syncSource.setDataTag(getTag());
        return syncSource;
    }


    @Override
    public boolean shallCheckForUnprotectedItems() {
        return true;
    }

    /**
     * @return How many photos to import on first scan
     */
    @Override
    public int getNumberOfItemsToImportOnFirstScan() {
        // A first scan imports at most this many pictures.
        return 5;
    }

    @Override
    public boolean supportsEmptyItems() {
        return false;
    }

    @Override
    protected boolean isItemZoomableInPreviewScreen() {
        return true;
    }

    @Override
    protected boolean createThumbnail(String inFile, String outFile, int thumbnailWidth,
            int thumbnailHeight, boolean cropToSquare)
    {
        // Degrees from the EXIF orientation (0, 90, 180 or 270), passed to resizeImage so the
        // thumbnail is scaled, optionally cropped to a square, and rotated in one step.
        int counterRotate = computeCounterRotation(inFile);
        MediaUtils mediaUtils = controller.getMediaUtils();

        return mediaUtils.resizeImage(inFile, outFile, thumbnailWidth, thumbnailHeight,
                counterRotate, cropToSquare);
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees; for example ORIENTATION_ROTATE_270 gives
     * 270. A missing tag defaults to normal and yields 0, as does any mirrored or transposed
     * orientation. Unreadable files are logged and also yield 0, so this never throws.
     */
    protected int computeCounterRotation(String inFile) {
        int counterRotate = 0;

        try {
            ExifInterface exif = new ExifInterface(inFile);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                       ExifInterface.ORIENTATION_NORMAL);

            if(ExifInterface.ORIENTATION_ROTATE_90 == exifOrientation) {
                counterRotate = 90;
            } else if(ExifInterface.ORIENTATION_ROTATE_180 == exifOrientation) {
                counterRotate = 180;
            } else if(ExifInterface.ORIENTATION_ROTATE_270 == exifOrientation) {
                counterRotate = 270;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot determine orientation", e);
        }
        return counterRotate;
    }

    @Override
    protected MediaMetadata createMediaMetadata() {
        return new PictureMetadata(this);
    }
    
    @Override
    public MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new PictureMetadataVersion2(this);
    }
    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table table) {
        return new PictureOrderedView(table, this, controller);
    }

    @Override
    public MediaOrderedView createSummaryMediaOrderedView(Table table) {
        return new SummaryOrderedView(table, this, controller, PictureOrderedView.getCriterion());
    }

    @Override
    public boolean getUseAsyncMetadataAdapter() {
        return true;
    }

    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file,
                                                          boolean isNewItem, boolean contentUpdated)
    {
        // The base class fills the common fields first. If EXIF cannot be opened, the method
        // returns null, so no thumbnail callback is returned and the EXIF size fields keep their
        // previous values.
        super.fillItemWithMetadata(item, file, isNewItem, contentUpdated);
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file.getPath());
        } catch (IOException e) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Unable to extract EXIF information from local file " + file.getPath());
            }
            return null;
        }

        // First update metadata only if we have a new item
        if (isNewItem) {

            // Update creation date
            String creation = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (creation != null) {
                // Turns the EXIF form "YYYY:MM:DD HH:MM:SS" into "YYYYMMDDTHHMMSS" by removing
                // colons and quotes and replacing the space with "T", before handing it to
                // DateUtil.parseDateTime.
                creation = StringUtil.replaceAll(creation, ":", "");
                creation = StringUtil.replaceAll(creation, "'", "");
                creation = StringUtil.replaceAll(creation, " ", "T");
                try {
                    Calendar cal = DateUtil.parseDateTime(creation);
                    // Truncates to whole seconds, since EXIF dates carry no milliseconds.
                    cal.set(Calendar.MILLISECOND, 0);
                    long candidateCreationDate = cal.getTime().getTime();

                    // Dates not greater than 5000 are not considered valid
                    // creation dates; in that case the file creation date is kept.
                    if (candidateCreationDate > INVALID_CREATION_DATE_LIMIT) {
                        // Only new items get this value, so a picture's EXIF date never overwrites
                        // a creation date on later scans.
                        item.setField(item.getColIndexOrThrow("creation_date"),
                                candidateCreationDate);

                    }
                } catch (Exception e) {
                    // A malformed date is logged only at INFO level and leaves the creation date
                    // set by the base class untouched.
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Cannot parse EXIF creation date " + creation);
                    }
                }
            }

            // Update metadata
            String model = exif.getAttribute(ExifInterface.TAG_MODEL);
            // Model and maker are each stored only when non-empty, and like the date only for new
            // items.
            if (StringUtil.isNotNullNorEmpty(model)) {
                item.setField(item.getColIndexOrThrow("exif_device_model"),
                        model);
            }
            String maker = exif.getAttribute(ExifInterface.TAG_MAKE);
            if (StringUtil.isNotNullNorEmpty(maker)) {
                item.setField(item.getColIndexOrThrow("exif_device_maker"),
                        maker);
            }
        }

        // This will be executed at each scan, before storing the item
        int height = -1, width = -1;
        // Runs on every scan, not just for new items, so size fields follow content changes; -1
        // stands for a missing tag.
        height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
        width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
        // Both dimensions must be positive, otherwise neither field is written, so a half-known
        // size is never stored.
        if (height > 0 && width > 0) {
            item.setField(item.getColIndexOrThrow("exif_height"),
                    height);
            item.setField(item.getColIndexOrThrow("exif_width"),
                    width);
        }

        // Every item whose EXIF could be opened gets a thumbnail-creation callback, new or not.
        return new CreateThumbnailsCallback(this);
    }
    
    @Override
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        return AndroidChronologicalFullViewController.class;
    }

    /**
     * The mime type is checked first, so "image/jpeg" matches even with any uri. Otherwise
     * uri.contains runs, and a null uri throws when the mime type is null or lacks "image". A
     * content uri containing "images/media" matches with no mime type.
     */
    @Override
    public boolean isMimeTypeOrUriSupported(String mimeType, String uri) {
        //
        // If the mime type contains "image" or the uri contains "images/media"
        // then it refers to a picture
        //
        return (mimeType != null && mimeType.contains("image")) || (uri.contains(PICTURE_URI));
    }

    ///////////////////////////////////////////////////////////////////////////
    // BEGIN functions used to locate and store pictures in local folders //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Get the complete list of directories which should be searched.
     * This includes all the DCIM buckets.
     */
    @Override
    public Vector<String> getDirectoriesToScan() {
        // Scanning covers the DCIM buckets only, while monitoring also adds the parent plugin's
        // directories.
        Vector<String> directoriesToScan = new Vector<String>();

        MediaUtils mediaUtils = controller.getMediaUtils();
        directoriesToScan.addAll(mediaUtils.getDCIMBuckets());

        return directoriesToScan;
    }
    
    /**
     * Get the complete list of directories which should be monitored.
     * This includes all the DCIM buckets and the directories monitored
     * by the parent plugin.
     */
    @Override
    public Vector<String> getDirectoriesToMonitor() {
        Vector<String> directoriesToMonitor = new Vector<String>();
        
        MediaUtils mediaUtils = controller.getMediaUtils();
        // DCIM buckets come first, then the parent's directories; the Vector does not remove
        // duplicates between the two.
        directoriesToMonitor.addAll(mediaUtils.getDCIMBuckets());
        
        directoriesToMonitor.addAll(super.getDirectoriesToMonitor());
        return directoriesToMonitor;
    }

    @Override
    public Vector<String> getStoragesToMonitor() {
        MediaUtils mediaUtils = controller.getMediaUtils();
        // Every storage card reported as available by the media utils is monitored.
        return mediaUtils.getAllStorageCardsAvailable();
    }

    /**
     * @return the default directory where items of this source should be stored.
     */
    @Override
    public String getDefaultStoreToDirectory() {
        // Returns null when the public Pictures directory is unavailable or
        // ensureDirectoryCreation fails, so callers must handle a null path.
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (directory == null || !ensureDirectoryCreation(directory)) {
            return null;
        }
        return directory.getPath();
    }

    /////////////////////////////////////////////////////////////////////////
    // END functions used to locate and store pictures in local folders //
    /////////////////////////////////////////////////////////////////////////

    @Override
    protected MediaStorageHandler createMediaStorageHandler() {
        return new CameraMediaStorageHandler(getAppContext(),
                this, controller.getMediaUtils());
    }
    
    @Override
    protected long getMaxItemSize() {
        // The size limit comes from the customization settings rather than a value fixed in this
        // class.
        return customization.getMaxAllowedFileSizeForItems();
    }
    
    @Override
    public boolean supportsShareOfItems() {
        return true;
    }

    @Override
    public boolean supportPreviewsWhenSharingItems() {
        return true;
    }
    
    @Override
    public boolean haveGeolocalization() {
        return true;
    }

    @Override
    public ContentResolver getContentResolver() {
        return new PictureContentResolver(controller, this,  getAppContext());
    }
    
    @Override
    public ItemCastInfo getItemCastInfo() {
        return new PictureItemCastInfo(this, controller);
    }

    @Override
    public SourceThumbnailsView createSourceThumbnailsView(Widget parent) {
        // Runs on every creation, so the balloons help widget always points to the most recently
        // created pictures thumbnails view.
        SourceThumbnailsView resultView = super.createSourceThumbnailsView(parent);
        
        // balloons help for Picture source
        controller.getMainScreenController().setBalloonsHelpWidget(resultView);
        return resultView;
    }
}
