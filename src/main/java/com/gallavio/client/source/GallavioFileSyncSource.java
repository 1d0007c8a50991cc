/*
 * Declares the file sync source as its own subtype of GallavioMediaSyncSource, so that file media
 * can be given a distinct type while sharing all of the media source's behaviour.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.origin.OriginMetadataProvider;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.client.ChangesTracker;

import java.util.Vector;

/**
 * Adds nothing to GallavioMediaSyncSource; it exists as a separate type for the file source.
 */
public class GallavioFileSyncSource extends GallavioMediaSyncSource {

    public GallavioFileSyncSource(SourceConfig config,
                                  ChangesTracker changesTracker,
                                  String storeToDirectory,
                                  String thumbnailsDataDirectory,
                                  String tempDataDirectory,
                                  Vector monitoredDirs,
                                  MediaMetadata mediaMetadata,
                                  Labels labels,
                                  LabelMembership labelMembership,
                                  Folders folders,
                                  OriginMetadataProvider originMetadataProvider,
                                  Controller aController) {
        // Arguments are forwarded purely by position, so the superclass's parameter order, not
        // these parameter names, decides which directory plays which role; the music source passes
        // different names in the same slots.
        super(config, changesTracker, storeToDirectory, thumbnailsDataDirectory, tempDataDirectory, monitoredDirs,
              mediaMetadata, labels, labelMembership, folders,
              originMetadataProvider, aController);
    }
}
