/*
 * Supplies cast details for the music item last passed to setTuple. That covers its identifier in
 * the form tag:id, a metadata map keyed by cast metadata names, its remote URL and its content
 * type. setTuple must be called before itemIdentifier(), getItemMetadataFields, getItemUrl and
 * getItemContentType, because they all read the stored tuple. The URL and content type come from a
 * RemoteItemInfoProvider built on the plugin's sync source, and the stored mime field is the other
 * source for the content type.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.RemoteItemInfoProvider;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

/**
 * Class that provides information about music items to the ChromeCast library
 */
public class MusicItemCastInfo implements ItemCastInfo {

    /**
     * Used when the item has no mime value.
     */
    private static final String DEFAULT_MIME_TYPE = "video/mp3";

    private Tuple tuple;
    private Tuple lastItem = null;
    private String lastUrl = null;
    private String lastContentType = null;
    private SourcePlugin sourcePlugin;
    private RemoteItemInfoProvider remoteItemInfoProvider;

    public MusicItemCastInfo(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        // Requires the plugin's sync source to be a SapiSyncSource; any other type fails the cast
        // here.
        remoteItemInfoProvider = new RemoteItemInfoProvider(
                (SapiSyncSource)sourcePlugin.getSyncSource(), controller, sourcePlugin);
    }

    @Override
    public String itemIdentifierTemp(Tuple item) {
        // Uses the given item rather than the stored tuple, so it works before setTuple.
        return itemIdentifier(item.getLongField(item.getColIndexOrThrow("id")));
    }

    @Override
    public String itemIdentifier() {
        return itemIdentifier(tuple.getLongField(tuple.getColIndexOrThrow("id")));
    }

    @Override
    public String itemIdentifier(Long id) {
        StringBuilder builder = new StringBuilder();
        builder.append(sourcePlugin.getTag());
        builder.append(":");
        // For a plugin tag T and id 42, the result is "T:42".
        builder.append(id);
        return builder.toString();
    }

    @Override
    public HashMap<String, String> getItemMetadataFields() {
        // Entries are added only for non-empty values, except the title, which is always present.
        HashMap<String, String> bundle = new HashMap<String, String>();

        // Artist
        String artist = tuple.getStringField(
                tuple.getColIndexOrThrow("trackArtist"));
        if (StringUtil.isNotNullNorEmpty(artist)) {
            bundle.put("com.google.android.gms.cast.metadata.ARTIST", artist);
        }

        // Title
        String title = tuple.getStringField(
                tuple.getColIndexOrThrow("trackTitle"));
        if (StringUtil.isNotNullNorEmpty(title)) {
            // When the track title is empty, the file name is used as the title.
            bundle.put("com.google.android.gms.cast.metadata.TITLE", title);
        } else {
            // Fallback to file name
            bundle.put("com.google.android.gms.cast.metadata.TITLE",
                    tuple.getStringField(tuple.getColIndexOrThrow("name")));
        }

        // Album title
        String albumTitle = tuple.getStringField(
                tuple.getColIndexOrThrow("trackAlbum"));
        if (StringUtil.isNotNullNorEmpty(albumTitle)) {
            bundle.put("com.google.android.gms.cast.metadata.ALBUM_TITLE", albumTitle);
        }

        String trackNumber = tuple.getStringField(
                tuple.getColIndexOrThrow("trackNumber"));
        if (StringUtil.isNotNullNorEmpty(trackNumber)) {
            bundle.put("com.google.android.gms.cast.metadata.ALBUM_TITLE", albumTitle);
        }

        return bundle;
    }

    @Override
    public int getMediaType() {
        return 3;
    }

    @Override
    public String getItemUrl() {
        if (lastItem == null || tuple != lastItem || lastUrl == null) {
            // The first element of the link info is the URL, and an optional second element gives
            // the content type.
            String[] linkInfo = remoteItemInfoProvider.getRemoteLinkInfo(tuple,
                    sourcePlugin.getMetadataTable());
            lastUrl = linkInfo[0];
            if (linkInfo.length > 1) {
                lastContentType = linkInfo[1];
            }
        }
        return lastUrl;
    }

    @Override
    public String getItemContentType() {
        if (lastItem == null || tuple != lastItem || lastContentType == null) {
            // A missing mime field gives null here and then the default type.
            lastContentType = tuple.getStringFieldOrNullIfUndefined(
                    tuple.getColIndexOrThrow("mime"));
            if (StringUtil.isNullOrEmpty(lastContentType)) {
                lastContentType = DEFAULT_MIME_TYPE;
            }
        }
        return lastContentType;
    }

    @Override
    public String getPreviewURL() {
        // Music items have no preview image, so null is returned.
        return null;
    }

    @Override
    public void setTuple(Tuple item) {
        // Required before the methods that read the current item.
        tuple = item;
    }

}
