package com.gallavio.client.engine;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * Downloads the full content of an item.
 */
public class FullItemDownloader extends ItemDownloader {

    public FullItemDownloader(Tuple item,
                              Table metadata,
                              String tempDirectory,
                              String targetDirectory, 
                              ItemMetadataRefresher itemMetadataRefresher) {
        super(item, metadata, tempDirectory, targetDirectory, itemMetadataRefresher);
    }

    /**
     * Begins the download of the item
     */
    public void download() {
        super.download(DownloadType.FULL_ITEM);
    }
}
