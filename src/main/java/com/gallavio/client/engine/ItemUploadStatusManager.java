package com.gallavio.client.engine;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.OperationsRegistry;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

/**
 * Acts on a new upload content status of an item: while the content is still to be sent (pending
 * or partially uploaded) the upload stays registered; any other status ends the upload, so its
 * registration is freed. An illicit or infected item also leaves the digital life.
 */
public class ItemUploadStatusManager {

    private static final String TAG_LOG = ItemUploadStatusManager.class.getSimpleName();

    public ItemUploadStatusManager() {
    }

    /**
     * The registration freed is the "upload" operation under the source's name and this id.
     */
    public void manageItemUploadStatus(Long id, long uploadStatus, Table metadata, Table excludedMetadata,
                                       GallavioMediaSyncSource source) {
        // Content still to be sent: nothing changes, and the registration stays.
        if (uploadStatus == MediaMetadata.ITEM_UPLOAD_PENDING
                || uploadStatus == MediaMetadata.ITEM_PARTIALLY_UPLOADED) {
            return;
        }
        OperationsRegistry.getInstance().deregisterOperation("upload", source.getName(), id);
        // Refused content also leaves the digital life, after its registration has been freed.
        if (uploadStatus == MediaMetadata.ITEM_ILLICIT || uploadStatus == MediaMetadata.ITEM_INFECTED) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Item " + id + " refused by the server with status " + uploadStatus);
            }
            MediaMetadataUtils.removeFromDigitalLife(id, metadata, excludedMetadata);
        }
    }
}
