package com.gallavio.client.controller;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Data about where to find a media item so it can be played back:
 * local path (full local pathname), including file: URLs;
 * remote URL (full value as stored on server, including http:// prefix);
 * remote URL (full value of transcoded version available on server);
 * MIME type stored for the local path and/or remote URL
 * source plugin (if any) to ask for correct URL refreshed from the server
 * back-end
 */
public class FileLocation {

    private static final String TAG_LOG = FileLocation.class.getSimpleName();

    /** Handy "no file available" last resort for navigation and messages */
    public static final FileLocation NO_LOCATION = new FileLocation(null, null,
            -1);

    // ------------------------------------------------------- Private data
    private RefreshablePlugin refreshablePlugin = null;
    private String localPath = null;
    protected String remoteUrl = null;
    protected String mimeType = null;
    protected TranscodedVersion xcoded = TranscodedVersion.N_A;
    private final long itemId;

    // -------------------------------------------------------- Constructors
    /**
     * Create a new file location pointing to one ore more resource suitable
     * for playback, display or download.
     * At least one parameter must be not null, otherwise
     * use NO_LOCATION directly.
     * If needed, the refresh plugin in case of URLs not automatically known
     * to be valid will be set with withSourcePlugin(). The mime type of the
     * associated file can be added with withMimeType().
     * If the path comes with the 'file://' prefix, it is removed.
     * @param localPath full pathname of existing local file, possibly with a
     *        'file://' prefix, or null or empty string if no local version Must
     *        not be null if remoteUrl is null.
     * @param remoteUrl full URL of remote version of media item, or null
     *        or empty string if no remote URL available. Must not be null if
     *        localPath is null.
     * @param itemId the id of the item in the local database. The item id is
     * used to get the mime type when it has not been inserted.
     */
    protected FileLocation(String localPath, String remoteUrl, long itemId){
        if (StringUtil.isNotNullNorEmpty(localPath)) {
            if (localPath.startsWith("file://") && localPath.length() > 7) {
                this.localPath = localPath.substring(7);
            } else if (localPath.startsWith("/")) {
                this.localPath = localPath;
            }
            // must hold: isLocal() <-> localPath != null
        } else {
            this.localPath = null;
        }
        // An empty URL is stored as null, so isRemote() stays a plain null check.
        if (StringUtil.isNotNullNorEmpty(remoteUrl)) {
            this.remoteUrl = remoteUrl;
        } else {
            this.remoteUrl = null;
            // must hold: isRemote() <-> remoteUrl != null
        }

        this.itemId = itemId;
    }

    /**
     * @return true if either local file or remote URL available (or both)
     * Same as isLocal() || isRemote()
     */
    public boolean exists() {
        return isLocal() || isRemote();
    }

    /**
     * @return full local pathname without the 'file://' prefix if on the
     *         device, or null if no local path associated.
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * @return true if the file is available locally on the device
     */
    public boolean isLocal() {
        // must hold: isLocal() <-> localPath != null
        return localPath != null;
    }

    /**
     * @return true if file exists locally but not on the server
     */
    public boolean isLocalOnly() {
        return isLocal() && !isRemote();
    }

    /**
     * @return full remote URL, or null if no remote URL associated
     * Same as isRemote() ? getRemoteUrl() : null
     */
    public String getRemoteUrl() {
        return remoteUrl;
    }

    /**
     * @return true if the file exists as a resource on the server
     */
    public boolean isRemote() {
        // must hold: isRemote() <-> remoteUrl != null
        return remoteUrl != null;
    }

    /**
     * @return true if the file exists only on the server, but it has not been
     * downloaded to the system / sd card yet
     */
    public boolean isRemoteOnly() {
        return isRemote() && !isLocal();
    }


    // ------------------------------------------------------ Builder methods
    /**
     * Add source plugin to get valid access URL if needed for this location
     * @param plugin RefreshablePlugin this storable is refreshable with
     * @return this FileLocation
     */
    public FileLocation withSourcePlugin(RefreshablePlugin plugin) {
        refreshablePlugin = plugin;
        return this;
    }

    /**
     * Add MIME type to this location, possibly retrieved from the originating
     * plugin
     * @param mimeType the MIME type
     */
    public FileLocation withMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /**
     * Add an instance of TranscodedVersion to this location.
     * @param xcoded the TranscodedVersion instance to associate
     * @return this FileLocation
     */
    public FileLocation withTranscodedVersion(TranscodedVersion xcoded) {
        // Null is ignored, so xcoded is never null and getPlayablePath and getOrInferMimeType can
        // call it without a check.
        if (xcoded != null) {
            this.xcoded = xcoded;
        }
        return this;
    }

    /**
     * @return the local path with the 'file://' prefix if any, or otherwise
     * (remote only) the URL of the transcoded version if available or the
     * remote URL, or null if not available
     */
    public String getPlayablePath() {
        String path = null;
        if (isLocal()) {
            // The prefix removed in the constructor is added back; a local copy always takes
            // precedence over any remote or transcoded URL.
            path = "file://" + getLocalPath();
        } else if (isRemote()) {
            Log.debug(TAG_LOG, "No local path available");
            if (xcoded.isAvailable()) {
                Log.debug(TAG_LOG, "Using URL of transcoded version: " +
                        xcoded.getPlaybackUrl());
                path = xcoded.getPlaybackUrl();
            } else {
                path = getRemoteUrl();
            }
        } else {
            Log.error(TAG_LOG, "No local or remote address available");
        }
        return path;
    }

    /**
     * @return whether a transcoding request has been submitted to the server
     * but at the moment of interest is not completed yet
     */
    public boolean isTranscodingInProgress() {
        // A local copy is played directly, so transcoding state is not relevant when local.
        return isLocal() ? false : xcoded.isInProgress();
    }

    /**
     * @return a known MIME type for this location, taken from the transcoded
     * version, or the stored one, or inferred on the fly through the
     * FamilyPlugin/SourcePlugin or the file extension
     */
    public String getOrInferMimeType() {
        String type = null;
        // When a transcoded version exists, the stored MIME type is ignored, because the playable
        // URL may be the transcoded one.
        if (xcoded.isAvailable()) {
            if (xcoded.isMimeTypeKnown()) {
                Log.debug(TAG_LOG, "Using MIME type of transcoded version" +
                        xcoded.getMimeType());
                type = xcoded.getMimeType();
            } else {
                Log.debug(TAG_LOG, "MIME type of transcoded version is " +
                        "unknown");
                type = inferMimeType();
            }
        } else if (StringUtil.isNullOrEmpty(mimeType)) {
            type = inferMimeType();
        } else {
            Log.debug(TAG_LOG, "Using stored MIME type: " + mimeType);
            type = mimeType;
        }
        return type;
    }

    private String inferMimeType() {
        String inferredMimeType = null;
        // do we have a plugin to get the remote MIME type, like SourcePlugin?
        if (getRefreshablePlugin() != null) {
            // A SourcePlugin infers from the playable path; a FamilyPlugin infers from the
            // database item id. Either result is returned even if null, with no fallback to the
            // extension.
            if (getRefreshablePlugin() instanceof SourcePlugin) {
                inferredMimeType =
                        ((SourcePlugin)getRefreshablePlugin()).
                        inferMimeType(getPlayablePath());
                Log.debug(TAG_LOG, "Inferring MIME type from playable " +
                        "path/URL: guessed " + inferredMimeType);
                return inferredMimeType;
            } else if (getRefreshablePlugin() instanceof FamilyPlugin) {
                inferredMimeType = ((FamilyPlugin)getRefreshablePlugin()).
                        inferMimeType(itemId);
                return inferredMimeType;
            }
        }

        // Test if we can use the file extension to guess the mime type
        MimeTypeMap fileMimeTypeMap =
            PlatformFactory.createMimeTypeMap();
        String extension = fileMimeTypeMap.getFileExtensionFromUrl(
                getPlayablePath());

        inferredMimeType = fileMimeTypeMap.getMimeTypeFromExtension(extension);
        return inferredMimeType;
    }

    /**
     * @return existing refresh plugin this location is associated with, or
     * null if none associated, so no possible refresh of remote URL if needed
     */
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    /**
     * Return the location in human readable form
     */
    @Override
    public String toString() {
        return "local="+localPath+" remote="+remoteUrl +
                " xcoded="+xcoded.getPlaybackUrl();
    }

    /**
     * Helper method returning a FileLocation with item_path,
     * item_remote_url and mime taken from the specified Tuple.
     * @param item Tuple containing the fields to extract.
     */
    public static FileLocation createItemLocationFromTuple(Tuple item){
        String localPath = item.
                getStringFieldOrNullIfUndefined(
                item.getColIndexOrThrow("item_path"));
        String remoteUrl = item.
                getStringFieldOrNullIfUndefined(
                item.getColIndexOrThrow("item_remote_url"));
        String mimetype = item.
            getStringFieldOrNullIfUndefined(
            item.getColIndexOrThrow("mime"));
        // Unboxing getKey() throws if the tuple key is null or not a Long.
        return new FileLocation(localPath, remoteUrl, (Long)item.getKey()).
            withMimeType(mimetype);
    }

    /**
     * Helper method returning a FileLocation with thumbnail_path and
     * thumbnail_remote_url taken from the specified Tuple.
     * @param item Tuple containing the fields to extract.
     */
    public static FileLocation createThumbnailLocationFromTuple(Tuple item){
        String localPath = item.
                getStringFieldOrNullIfUndefined(
                item.getColIndexOrThrow("thumbnail_path"));
        String remoteUrl = item.
                getStringFieldOrNullIfUndefined(
                item.getColIndexOrThrow("thumbnail_remote_url"));
        // Unlike the item location, no MIME type is attached; getOrInferMimeType will infer it.
        return new FileLocation(localPath, remoteUrl, (Long)item.getKey());
    }

    /**
     * Helper method returning a FileLocation with preview_path and
     * preview_remote_url taken from the specified Tuple.
     * @param item Tuple containing the fields to extract.
     */
    public static FileLocation createPreviewLocationFromTuple(Tuple item){
        String localPath = item.
                getStringFieldOrNullIfUndefined(
                item.getColIndexOrThrow("preview_path"));
        String remoteUrl = item.
                getStringFieldOrNullIfUndefined(
                item.getColIndexOrThrow("preview_remote_url"));
        return new FileLocation(localPath, remoteUrl, (Long)item.getKey());
    }
}
