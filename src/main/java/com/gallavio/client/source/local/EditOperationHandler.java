/*
 * Handles a local file edit by passing the previous and current file to the base class update
 * flow. That flow searches the item, and then a twin, in the digital life and excluded tables, and
 * maps the outcome to a LocalOperationsHandler result code.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.util.Log;

import java.io.File;

public class EditOperationHandler extends BaseUpdateOperationHandler {

    private static final String TAG_LOG = "EditOperationHandler";

    public EditOperationHandler(MediaMetadata mediaMetadata,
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
            Log.debug(TAG_LOG, "Handling edit operation fromFile=" + fromFile.getPath() + " toFile=" + toFile.getPath());
        }
        // The result comes back unchanged, including -3 when a constraint refuses a changed item
        // and -4 when neither an item nor a twin matches fromFile.
        return handleUpdateOperation(fromFile, toFile);
    }
}
