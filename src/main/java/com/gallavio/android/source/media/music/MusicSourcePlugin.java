/*
 * Configures the music source. init registers the audio content URI and the view and controller
 * classes. setupSyncSource builds the sync source over the metadata and excluded tables, limited
 * to mp3, aac and m4a. fillItemWithMetadata writes tags read from the track file into the item
 * tuple, falling back to the file name for the title. getMetadataInfo first looks for a factory
 * for the item's origin; only dropbox has one, and every other case goes to the superclass. Most
 * other overrides return fixed capability flags.
 */
package com.gallavio.android.source.media.music;

import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.GallavioMusicSyncSource;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataVersion2;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.metadata.MusicMetadata;
import com.gallavio.client.source.metadata.MusicMetadataVersion2;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.order.MusicOrderedView;
import com.gallavio.client.source.order.SummaryOrderedView;
import com.gallavio.client.source.origin.dropbox.DropboxMusicMetadataItemInfoFactory;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MusicSourcePlugin extends MediaSourcePlugin {
    
    private static final String TAG_LOG = MusicSourcePlugin.class.getSimpleName();
    /**
     * Matched as a substring of the item URI in isMimeTypeOrUriSupported.
     */
    private final String AUDIO_URI = "audio/media";
    
    
    public static final String SAPI_DATA_TYPE = "audio";

    /**
     * Maps an origin name to its metadata factory. It is filled once in the constructor, with
     * dropbox as the only key, and is only read in getMetadataInfo.
     */
    private final Map<String, MetadataItemInfoFactory> originBasedMetadataItemInfoFactory;
    
    /**
     * This is the list of codecs that the application does not support.
     */
    private final String[] codecsNotSupported = new String[] { "alac" }; 

    public MusicSourcePlugin() {
        super(SourcePluginManager.MUSIC_ID, "music");
        originBasedMetadataItemInfoFactory = new HashMap<String, MetadataItemInfoFactory>();
        // The dropbox factory is bound to the origin handler's entry for dropbox.
        originBasedMetadataItemInfoFactory.put("dropbox",
        new DropboxMusicMetadataItemInfoFactory(getOriginMetadataHandler().getMetadataOrigin("dropbox")));
    }
    
    @Override
    protected ItemPlayer createItemPlayer() {
        return new LinkToBackgroundMediaPlayer(controller, this);
    }
    
     @Override
    public void init(Controller controller) {
        super.init(controller);
        setSapiDataType(SAPI_DATA_TYPE);
        setProviderUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        setSourceDetailedWidgetClass(MusicFullView.class);
        setSelectiveUploadWidgetClass(MusicSelectiveUploadView.class);
        setSummaryThumbnailViewClass(MusicSquareThumbnailView.class);
        setDetailedThumbnailViewClass(MusicRowThumbnailView.class);
        setOpenItemScreenControllerClass(AndroidOpenTrackScreenController.class);
        // Setup is reported complete only after every class and URI above has been set.
        getConfig().sourceSetupCompleted();
    }
    
    @Override
    public Vector<String> getSupportedOrigins() {
        Vector<String> supportedOrigins = new Vector<String>();
        supportedOrigins.add("dropbox");
        return supportedOrigins;
    }
        
    // ---------------------------------------------------------- Public methods
    @Override
    public ContentResolver getContentResolver() {
        // A new resolver is built on every call.
        return new MusicContentResolver(controller, this, getAppContext());
    }
    
    @Override
    protected SyncSource setupSyncSource(SourceConfig sc) {
        MediaTracker mediaTracker = new MediaTracker(
                getMetadataTable(), 
                getExcludedMetadataTable());
        
        String storeToDirectory = getDefaultStoreToDirectory();
        Vector<String> monitorDirectories = new Vector<String>();
        // The store directory is also the only monitored directory. If getDefaultStoreToDirectory
        // returns null, null is both stored and monitored.
        monitorDirectories.add(storeToDirectory);
        
        GallavioMusicSyncSource syncSource =
            new GallavioMusicSyncSource(sc, mediaTracker, storeToDirectory, getThumbnailsDirectory(), getTempDirectory(),
                monitorDirectories, getMediaMetadata(), controller.getLabels(), getLabelMembership(), getFolders(),
                getOriginMetadataHandler(), controller);

        // Set just the extensions supported. The sync source doesn't know
        // that we discriminate against ALAC.
        String[] supported = new String[] {"mp3", "aac", "m4a"};
        syncSource.setSupportedExtensions(supported);
        syncSource.setDataTag("audios");

        return syncSource;
    }
    
    @Override
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, Localization localization) {
        String origin = null;
        try { 
            // A missing origin column, or any failed lookup, leaves origin null, so the superclass
            // handles the item.
            origin = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin"));
        } catch (Exception e) {}

        if (StringUtil.isNotNullNorEmpty(origin)) {
                // An origin with no entry in the map, such as anything other than dropbox, also
                // falls through to the superclass.
                MetadataItemInfoFactory originBasedMetadataInfoFactory = originBasedMetadataItemInfoFactory.get(origin);
                if (originBasedMetadataInfoFactory != null) {
                        return originBasedMetadataInfoFactory.getMetadataInfo(item, localization);
                }
        }
        
        return super.getMetadataInfo(item, localization);
    }
    
    @Override
    public boolean isSourcePlayable() {
        return true;
    }
    
    @Override
    public boolean isSourcePlayableInMultiSelectMode() {
        return true;
    }
    
    @Override
    public boolean isSourceSharable() {
        return false;
    }
    
    @Override
    public boolean supportsEmptyItems() {
        return false;
    }    

    @Override
    protected MediaMetadata createMediaMetadata() {
        return new MusicMetadata(this);
    }
    
    @Override
    public MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new MusicMetadataVersion2(this);
    }
    
    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table table) {
        return new MusicOrderedView(table, this, controller);
    }

    @Override
    public MediaOrderedView createSummaryMediaOrderedView(Table table) {
        return new SummaryOrderedView(table, this, controller, MusicOrderedView.getCriterion());
    }

    @Override
    public boolean isCodecSupported(String codec) {
        // The match is exact and case sensitive. "alac" is rejected, while "ALAC" or a null codec
        // returns true.
        for (String itemCodec : codecsNotSupported) {
            if (itemCodec.equals(codec)) {
                return false;
            }
        }
        return true;
    }    
    
    /**
     * Fills the metadata of an item with the music metadata read from its
     * file. The item is filled in immediately, so null is returned.
     *
     * @param item the item to fill in
     * @param file the file associated to the item
     * @param isNewItem true if the committed item is a new item, false if it is
     *        something that already exists
     * @param contentUpdated true if the committed item corresponds to an item
     *        whose content is updated
     * @return null
     */
    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isNewItem, boolean contentUpdated) {

        // The superclass fill runs first, and the music fields below are written over its result.
        super.fillItemWithMetadata(item, file, isNewItem, contentUpdated);

        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
        String fileName = item.getStringField(item.getColIndexOrThrow("name"));
       
        if (itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }

        // Basic fields
        String trackTitle = null;
        String trackAlbum = null;
        String trackArtist = null;
        String trackDuration = null;
        String trackNumber = null;
        String trackGenre = null;

        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
        
        // A null result leaves every track field null, so only the file-name title below gets
        // written.
        MediaUtils.MusicContentMetadata musicMetadata = mediaUtils.getMusicMetadata(itemPath);
        
        if (musicMetadata != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Retrieved music metadata from file: " + itemPath);
            }
            trackTitle  = musicMetadata.title;
            trackAlbum  = musicMetadata.album;
            trackArtist = musicMetadata.artist;
            trackDuration = musicMetadata.duration;
            trackNumber = musicMetadata.trackNumber;
            trackGenre = musicMetadata.genre;
        }
        
        // Check that there is at least the title
        if (StringUtil.isNullOrEmpty(trackTitle)) {
            // The title is the file name without its last extension. For example, "song.live.mp3"
            // becomes "song.live".
            trackTitle = stripExtension(fileName);
        }
        
        Table metadataTable = getMetadataTable();
        
        // Now save the metadata
        addFieldIfNotEmpty(metadataTable, item, "trackTitle", trackTitle);
        // Null or empty values are skipped, so any value the tuple already holds for that column
        // stays.
        addFieldIfNotEmpty(metadataTable, item, "trackAlbum", trackAlbum);
        addFieldIfNotEmpty(metadataTable, item, "trackArtist", trackArtist);
        addFieldIfNotEmpty(metadataTable, item, "trackNumber", trackNumber);
        addFieldIfNotEmpty(metadataTable, item, "trackGenre", trackGenre);
        
        if (StringUtil.isNotNullNorEmpty(trackDuration)) {
            long duration = 0;
            try {
                // A duration that does not parse, such as "3:45", is still written, but as 0.
                duration = Long.parseLong(trackDuration);
            } catch (Exception e) {
                // Mh, sometimes the duration is not a long. Just ignore this
                // value (no crash!)
            }            
            // The column index comes from the metadata table, the same table used for the other
            // track fields.
            item.setField(metadataTable.getColIndexOrThrow("trackDuration"), duration);
        }
        
        // Every field is set before this return, so no commit callback is needed.
        return null;
    }
    
    /**
     * Cuts at the last dot: "a.b.mp3" becomes "a.b", a name with no dot is unchanged, ".mp3"
     * becomes "", and a null or empty name returns null.
     */
    private String stripExtension(String fileName) {
        if (StringUtil.isNullOrEmpty(fileName)) {
            return null;
        }
        int pos = fileName.lastIndexOf(".");
        if (pos != -1) {
            fileName = fileName.substring(0, pos);
        }
        return fileName;
    }
    
    @Override
    public boolean shallCheckForUnprotectedItems() {
        return true;
    }

    @Override
    public boolean getSupportsSelectiveUpload() {
        return true;
    }
    
    @Override
    public int getNumberOfItemsToImportOnFirstScan() {
        // Zero means the first scan imports no items.
        return 0;
    }
    
    @Override
    public boolean getIgnoreOlderItemsOnFirstSync() {
        return true;
    }

    private void addFieldIfNotEmpty(Table table, Tuple t, String column, String value) {
        if (StringUtil.isNotNullNorEmpty(value)) {
            t.setField(table.getColIndexOrThrow(column), value);
        }
    }

    @Override
    protected Class<? extends FullSourceViewController> getFullSourceViewItemControllerClass() {
        return AndroidMusicFullViewController.class;
    }
    
    @Override
    public boolean isMimeTypeOrUriSupported(String mimeType, String uri) {
            // A MIME type containing "audio" is enough. Otherwise the URI must contain
            // audio/media, and in that case the URI must not be null.
            return (mimeType != null && mimeType.contains("audio")) || uri.contains(AUDIO_URI);
    }

    @Override
    public String getDefaultStoreToDirectory() {
        // This uses the platform's public Music directory. It returns null if that directory is
        // unavailable or ensureDirectoryCreation reports failure.
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (externalStoragePublicDirectory != null) {
            if (ensureDirectoryCreation(externalStoragePublicDirectory)) {
                return externalStoragePublicDirectory.getPath();
            }
        }
        return null;
    }
    
    @Override
    protected long getMaxItemSize() {
        // The size limit comes from the customization, not from a value fixed in this plugin.
        return customization.getMaxAllowedFileSizeForItems();
    }

    @Override
    public boolean supportsShareOfItems() {
        return false;
    }

    @Override
    public ItemCastInfo getItemCastInfo() {
        return null;
    }
}
