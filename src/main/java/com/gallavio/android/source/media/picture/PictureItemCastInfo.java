/*
 * Describes one picture for casting: identifier, title metadata, media type, MIME type and a
 * remote preview URL. setTuple sets the current item, and the getters that describe that item read
 * it, so setTuple must be called before them. URLs come from a PreviewProvider built on the
 * plugin's sync source and its metadata table.
 */
package com.gallavio.android.source.media.picture;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.PreviewProvider;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

public class PictureItemCastInfo implements ItemCastInfo {

    private static final String DEFAULT_MIME_TYPE = "image/jpeg";
    private Tuple tuple;
    private PreviewProvider previewProvider;
    private SourcePlugin sourcePlugin;
    private String lastUrl = null;
    private Tuple lastItem = null;

    public PictureItemCastInfo(SourcePlugin sp, Controller controller) {
        this.sourcePlugin = sp;
        // The cast throws ClassCastException if the plugin's sync source is not a SapiSyncSource.
        previewProvider = new PreviewProvider((SapiSyncSource) sp.getSyncSource(), controller);
    }
    public String itemIdentifierTemp(Tuple item) {
        return itemIdentifier(item.getLongField(item.getColIndexOrThrow("id")));
    }
    public String itemIdentifier() {
        return itemIdentifier(tuple.getLongField(tuple.getColIndexOrThrow("id")));
    }
    /**
     * Joins the plugin tag and the id with a colon, e.g. tag "pictures" and id 42 give
     * "pictures:42".
     */
    public String itemIdentifier(Long id) {
        StringBuilder result = new StringBuilder();
        result.append(sourcePlugin.getTag())
            .append(":")
            .append(id);
        return result.toString();
    }
    public HashMap<String, String> getItemMetadataFields() {        
        HashMap<String, String> bundle = new HashMap<String, String>();
        bundle.put("com.google.android.gms.cast.metadata.TITLE", tuple.getStringField(tuple.getColIndexOrThrow("name")));
        return bundle;
    }
    public int getMediaType() {
        // Cast media type for photos
        return 4;
    }
    public String getItemUrl() {
        // Compares references: a new tuple object, even one equal to the last, fetches again, as
        // does a missing cached URL, so a null result is retried on the next call; setting the
        // same tuple object again reuses the URL.
        if(lastItem == null || tuple != lastItem || lastUrl == null) {
            lastUrl = previewProvider.getRemotePreviewUrl(tuple, sourcePlugin.getMetadataTable());
            lastItem = tuple;
        }
        return lastUrl;
    }
    public String getItemContentType() {
        String ct = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("mime"));
        // A null or empty mime field falls back to image/jpeg.
        if(!StringUtil.isNotNullNorEmpty(ct)) {
            ct = DEFAULT_MIME_TYPE;
        }
        return ct;
    }
    public String getPreviewURL() {
        // Unlike getItemUrl, this asks the provider on every call.
        return previewProvider.getRemotePreviewUrl(tuple, sourcePlugin.getMetadataTable());
    }
    public void setTuple(Tuple tuple) {
        this.tuple = tuple;
    }
}
