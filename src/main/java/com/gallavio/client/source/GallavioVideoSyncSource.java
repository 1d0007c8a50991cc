/*
 * Extends the generic media sync source so that video tuples carry a duration.
 * populateTupleWithMetadata runs the superclass first, then writes the duration from the server
 * metadata, or -1 when it is absent or not a whole number. requiresMetadataRefreshFromServer reads
 * that column back, so any video stored with -1 is fetched again before the next sync. Videos
 * always report thumbnail support.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.origin.OriginMetadataProvider;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.util.Log;

import java.util.Hashtable;
import java.util.Vector;

public class GallavioVideoSyncSource extends GallavioMediaSyncSource {
    
    private static final String TAG_LOG = GallavioVideoSyncSource.class.getSimpleName();
    
    public GallavioVideoSyncSource(SourceConfig sourceConfig, ChangesTracker changesTracker, 
            String privateDataDir, String thumbnailsTempDir, 
            String thumbnailsDir, Vector monitoredDirectories, MediaMetadata metadata, 
            Labels labels, LabelMembership labelMembership, Folders folders, OriginMetadataProvider originMetadataProvider, Controller controller) {
        super(sourceConfig, changesTracker, privateDataDir, thumbnailsTempDir,
                thumbnailsDir, monitoredDirectories, metadata, labels, labelMembership,
                folders, originMetadataProvider, controller);
    }

    @Override
    public void populateTupleWithMetadata(Tuple item, MediaSyncItem mediaSyncItem, boolean hasPreviewURL) {
        super.populateTupleWithMetadata(item, mediaSyncItem, hasPreviewURL);
        
        MediaJSONObject mjo = mediaSyncItem.getMediaJSONObject();
        
        // -1 is kept when the metadata table or its duration key is missing, or when the value
        // fails to parse, such as null or '12.5'.
        long duration = -1;
        Hashtable metadata = mjo.getMetadata();
        if (metadata != null) {
            if (metadata.containsKey("duration")) {
                String d = (String)metadata.get("duration");
                try {
                    duration = Long.parseLong(d);
                } catch (Exception ex) {
                    Log.error(TAG_LOG, "Invalid duration " + d, ex);
                }
            }
        }
        // The column is written on every call, so a previously stored duration is overwritten with
        // -1 when the server no longer supplies one.
        item.setField(item.getColIndexOrThrow("duration"), duration);
    }
    
    /**
     * If the duration field is empty then force the refresh
     * @param item the metadata item
     * @return true if the metadata must be refreshed before a new sync
     */
    @Override
    protected boolean requiresMetadataRefreshFromServer(Tuple item) {
        // Defaults to refresh. The flag is cleared only when the superclass needs no refresh and
        // the stored duration is positive: 4200 gives false, while null, 0 or the -1 written by
        // populateTupleWithMetadata give true.
        boolean requiresMetatadataRefresh = true;
        if (!super.requiresMetadataRefreshFromServer(item)) {
            Long duration = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("duration"));
            if (duration == null || duration <= 0) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Video duration is not set. Require metadata refresh from server.");
                }
            } else {
                requiresMetatadataRefresh = false;
            }
        }
        return requiresMetatadataRefresh;
    }
    
    /**
     * Videos always support thumbnail
     * @param item the metadata tuple
     * @return true
     */
    @Override
    public boolean supportsThumbnails(Tuple item) {
        return true;
    }
}
