package com.gallavio.client.engine;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;

/**
 * Downloads an item preview.
 */
public class ItemPreviewDownloader extends ItemDownloader {

    private static final String TAG_LOG = ItemPreviewDownloader.class.getSimpleName();

    // The item metadata
    private Tuple item;

    private String metadataName;

    /**
     * Constructor.
     * 
     * @param item the item to be downloaded
     * @param metadata the items table
     * @param temporaryDirectory The temporary directory used to download items
     * @param targetDirectory The destination directory
     * @param itemMetadataRefresher the metadata refresher
     */
    public ItemPreviewDownloader(Tuple item, Table metadata, String temporaryDirectory, String targetDirectory,
            ItemMetadataRefresher itemMetadataRefresher) {
        super(item, metadata, temporaryDirectory, targetDirectory, itemMetadataRefresher);
        this.item = item;
        metadataName = metadata.getName();
    }

    /**
     * Download the item preview to the local file system and
     * set the path in the metadata table.
     * 
     * It sends a ItemPreviewDownloaderMessage notifying the result of the operation.
     */
    public String download() {
        // Always sends the message, with a null path on failure, so listeners hear about every
        // attempt.
        String path = super.download(DownloadType.PREVIEW);

        Bus.getInstance().sendMessage(
                new ItemPreviewDownloaderMessage((Long)item.getKey(), path, metadataName));
        return path;
    }
}
