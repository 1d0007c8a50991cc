/*
 * Carries the result of a preview download over the bus: the item id, the local path and the name
 * of the item's metadata table. A null path marks a failed download.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

public class ItemPreviewDownloaderMessage extends BusMessage {
    private Long id;
    private String path;
    private String metadataName;

    public ItemPreviewDownloaderMessage(Long id, String path, String metadataName) {
        this.id = id;
        this.path = path;
        this.metadataName = metadataName;
    }

    public Long getId() {
        return id;
    }

    public String getMetadataName() {
        return metadataName;
    }

    public String getPath() {
        return path;
    }

    public boolean isDownloadSuccessful() {
        return path != null;
    }
}
