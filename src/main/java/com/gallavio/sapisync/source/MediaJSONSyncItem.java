package com.gallavio.sapisync.source;

/**
 * A sync item that carries the media metadata of the server API.
 */
public interface MediaJSONSyncItem {

    MediaJSONObject getMediaJSONObject();
}
