/*
 * Handles a local rename or move by passing both the old and the new path to the shared update
 * logic. That logic finds the item stored under the old path and updates it to the new file. The
 * LocalOperationsHandler result code it produces is returned unchanged.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Handles a local file renamed (or moved) from one path to another: the item of the old path is
 * updated to the new file.
 */
public class RenameOperationHandler extends BaseUpdateOperationHandler {

    private static final String TAG_LOG = "RenameOperationHandler";

    public RenameOperationHandler(MediaMetadata mediaMetadata,
                                  LocalItemMetadataFiller localItemMetadataFiller,
                                  LocalTwinDetectionPolicy localTwinDetectionPolicy,
                                  LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
                                  DigitalLifeConstraint digitalLifeConstraint,
                                  ExcludedItemsConstraint excludedItemsConstraint) {
        super(mediaMetadata, localItemMetadataFiller,
                localTwinDetectionPolicy, localUpdateDetectionPolicy,
                digitalLifeConstraint, excludedItemsConstraint);
    }

    public int handleOperation(File fromFile, File toFile) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling rename operation fromFile=" + fromFile.getPath() + " toFile=" + toFile.getPath());
        }
        return handleUpdateOperation(fromFile, toFile);
    }
}
