/*
 * Specialises the media sync source for music by copying track details from an item's JSON
 * metadata into the track columns of the local tuple. Everything else, including the base columns
 * filled before the track data, comes from GallavioMediaSyncSource.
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

public class GallavioMusicSyncSource extends GallavioMediaSyncSource {

    private static final String TAG_LOG = GallavioMusicSyncSource.class.getSimpleName();
    
    public GallavioMusicSyncSource(SourceConfig config,
                                   ChangesTracker changesTracker,
                                   String privateDataDirectory,
                                   String tempDirectory,
                                   String storeToDirectory,
                                   Vector monitoredDirs,
                                   MediaMetadata mediaMetadata,
                                   Labels labels,
                                   LabelMembership labelMembership,
                                   Folders folders,
                                   OriginMetadataProvider originMetadataProvider,
                                   Controller aController) {

        // Parameters are forwarded by position, in the same slots that the file source fills with
        // its own directory names.
        super(config, changesTracker, privateDataDirectory, tempDirectory, storeToDirectory, monitoredDirs,
              mediaMetadata, labels, labelMembership,
              folders, originMetadataProvider, aController);
    }

    @Override
    public void populateTupleWithMetadata(Tuple tuple, MediaSyncItem syncItem, boolean isNew) {
        // The base class fills the common columns first, and the track fields are then written on
        // top of them.
        super.populateTupleWithMetadata(tuple, syncItem, isNew);
        MediaJSONObject json = syncItem.getMediaJSONObject();
        Hashtable metadata = json.getMetadata();
        // When the item has no metadata map, the track columns are left untouched.
        if (metadata != null) {
            // Each value is cast to String; a key that is absent gives null, which is then written
            // as is, while a non-string value throws ClassCastException, which is not caught here.
            String title = (String)metadata.get("title");
            String trackNum = (String)metadata.get("track_number");
            String album = (String)metadata.get("album");
            String artist = (String)metadata.get("artist");
            String genre = (String)metadata.get("genre");
            String trackCodec = (String)metadata.get("codecname");
            String durationStr = (String)metadata.get("duration");
            long duration = -1;
            // Parsing failure is logged and stores -1, e.g. "215" stores 215, while a missing
            // duration throws NumberFormatException on null and stores -1.
            try {
                duration = Long.parseLong(durationStr);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Invalid duration " + durationStr, e);
            }
            // The tuple must have every one of these track columns, or getColIndexOrThrow throws;
            // the track number stays the raw string and is not parsed.
            tuple.setField(tuple.getColIndexOrThrow("trackTitle"), title);
            tuple.setField(tuple.getColIndexOrThrow("trackNumber"), trackNum);
            tuple.setField(tuple.getColIndexOrThrow("trackDuration"), duration);
            tuple.setField(tuple.getColIndexOrThrow("trackAlbum"), album);
            tuple.setField(tuple.getColIndexOrThrow("trackArtist"), artist);
            tuple.setField(tuple.getColIndexOrThrow("trackGenre"), genre);
            tuple.setField(tuple.getColIndexOrThrow("trackCodec"), trackCodec);
        }
    }
}
