package com.gallavio.client.source.local;

import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Decides whether a local file changed with respect to the item it was stored as.
 */
public interface LocalUpdateDetectionPolicy {

    /**
     * Content and metadata changes are decided separately. A file may show either, both or
     * neither.
     */
    boolean isFileContentUpdated(File file, Tuple item);

    boolean isFileMetadataUpdated(File file, Tuple item);
}
