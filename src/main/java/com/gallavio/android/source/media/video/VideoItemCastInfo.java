/*
 * Supplies casting details for one video item at a time. setTuple selects the item and the other
 * calls read it, so setTuple must come first. Identifiers join the plugin tag and the item id. The
 * playable URL and content type come from the remote item info provider, and the preview URL from
 * the preview provider. Results are cached in the last* fields, but lastItem is updated only in
 * getPreviewURL, so URL and content-type caching takes effect only after getPreviewURL has run for
 * the current item.
 */
package com.gallavio.android.source.media.video;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.PreviewProvider;
import com.gallavio.client.source.RemoteItemInfoProvider;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

public class VideoItemCastInfo implements ItemCastInfo{

    private Tuple tuple;
    private static final String DEFAULT_MIME_TYPE = "video/mp4";
    /**
     * These caches belong to lastItem, which is compared with the selected tuple by reference, not
     * by content.
     */
    private String lastUrl = null;
    private Tuple lastItem = null;
    private String lastPreviewUrl = null;
    private String lastContentType = null;
    private SourcePlugin sourcePlugin;
    private PreviewProvider previewProvider;
    private RemoteItemInfoProvider remoteItemInfoProvider;

    public VideoItemCastInfo(SourcePlugin sourcePlugin, Controller controller){

        this.sourcePlugin = sourcePlugin;

        previewProvider = new PreviewProvider((SapiSyncSource)sourcePlugin.getSyncSource(), controller);
        remoteItemInfoProvider = new RemoteItemInfoProvider((SapiSyncSource)sourcePlugin.getSyncSource(), controller, sourcePlugin);
    }

    @Override
    public String itemIdentifierTemp(Tuple item) {
        // Builds the same identifier as itemIdentifier(), but for the given row instead of the
        // selected one.
        return itemIdentifier(item.getLongField(item.getColIndexOrThrow("id")));
    }

    @Override
    public String itemIdentifier() {
        return itemIdentifier(tuple.getLongField(tuple.getColIndexOrThrow("id")));
    }

    @Override
    public String itemIdentifier(Long id) {
        StringBuilder sb = new StringBuilder();
        // For id 42 this yields the plugin tag followed by ":42".
        sb.append(sourcePlugin.getTag()).append(":").append(id);
        return sb.toString();
    }
    @Override
    public HashMap<String,String> getItemMetadataFields() {
        HashMap<String,String> props = new HashMap<String,String>();
        props.put("com.google.android.gms.cast.metadata.TITLE", tuple.getStringField(tuple.getColIndexOrThrow("name")));
        return props;
    }

    @Override
    public int getMediaType() {
        return 1;
    }

    @Override
    public String getItemUrl() {

        // Fetches again unless the cached URL belongs to the selected item. A successful fetch
        // also fills lastContentType from the second element, which getItemContentType then
        // returns without reading the mime column.
        if (lastItem == null || tuple != lastItem || lastUrl == null) {


            String[] info = remoteItemInfoProvider.getRemoteLinkInfo(tuple, sourcePlugin.getMetadataTable());
            if(info != null){
                lastUrl = info[0];
                lastContentType = info[1];
            } else {
                lastUrl = null;
            }
        }
        return lastUrl;

    }

    @Override
    public String getItemContentType() {
        // A null or empty mime column falls back to video/mp4.
        if (lastItem == null || tuple != lastItem || lastContentType == null) {
            lastContentType = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("mime"));
            // Falling back to the default mime type when the item has none
            if (StringUtil.isNullOrEmpty(lastContentType)) {
                lastContentType = DEFAULT_MIME_TYPE;
            }
        }
        return lastContentType;
    }

    @Override
    public String getPreviewURL() {
        if (lastItem == null || tuple != lastItem || lastPreviewUrl == null) {
            lastPreviewUrl = previewProvider.getRemotePreviewUrl(tuple, sourcePlugin.getMetadataTable());
            // Switching items clears the URL and content type so that they are fetched again for
            // the new item.
            if (tuple != lastItem) {
                lastUrl = null;
                lastContentType = null;
            }
            lastItem = tuple;
        }
        return lastPreviewUrl;
    }

    @Override
    public void setTuple(Tuple item) {
        tuple = item;
    }
}
