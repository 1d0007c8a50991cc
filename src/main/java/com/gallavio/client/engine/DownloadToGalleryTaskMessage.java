/*
 * Download message whose constructor only takes an ItemDownloadToGalleryTask as its task.
 */
package com.gallavio.client.engine;

public class DownloadToGalleryTaskMessage extends DownloadTaskMessage {

    public DownloadToGalleryTaskMessage(int code, ItemDownloadToGalleryTask request) {
        super(code, request);
    }
}
