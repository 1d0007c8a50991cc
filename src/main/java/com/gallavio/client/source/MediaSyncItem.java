/*
 * Sync item for media whose name, size and modification time come from a wrapped MediaJSONObject.
 * When no object is present it falls back to an empty name, a size of 0 and a time of -1.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.MediaJSONSyncItem;
import com.gallavio.sapisync.source.SapiSyncItem;

public class MediaSyncItem extends SapiSyncItem implements MediaJSONSyncItem {

    private MediaJSONObject mediaObject = null;

    public MediaSyncItem(MediaSyncItem copy) {
        super(copy);
        // The copy holds the same MediaJSONObject reference as the source item rather than a new
        // object.
        mediaObject = copy.getMediaJSONObject();
    }

    /**
     * Built from a key only, the item has no media object, so the accessors return their
     * fallbacks.
     */
    public MediaSyncItem(String key) {
        super(key);
    }

    public MediaSyncItem(String key, String type,
                       char state, String parent, MediaJSONObject jsonFileObject) {
        super(key, type, state, parent);
        mediaObject = jsonFileObject;
    }

    public MediaSyncItem(String key, String type, char state, String parent,
                         JSONObject injsonFileObject, String baseUrl) throws JSONException {

        // Wraps the raw JSON with the base URL before delegating; a JSONException from that
        // wrapping propagates to the caller.
        this(key, type, state, parent, new MediaJSONObject(injsonFileObject, baseUrl));
    }

    public MediaJSONObject getMediaJSONObject() {
        return mediaObject;
    }

    public long getContentSize() {
        return mediaObject != null?mediaObject.getSize():0;
    }

    @Override
    public long getObjectSize() {
        return getContentSize();
    }

    public long getLastModified() {
        return mediaObject != null?mediaObject.getLastModifiedDate():-1;
    }

    @Override
    public String getName() {
        return mediaObject != null?mediaObject.getName():"";
    }
}
