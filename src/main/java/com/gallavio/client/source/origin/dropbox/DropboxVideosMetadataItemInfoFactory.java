/*
 * Builds the list of detail entries shown for a video. File name, size and last modified come from
 * the item, then the Dropbox path from the linked Dropbox row when one exists, and last the
 * published info. The item's key serves as the metadata id for that lookup.
 */
package com.gallavio.client.source.origin.dropbox;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

public class DropboxVideosMetadataItemInfoFactory implements MetadataItemInfoFactory {
    private static final String TAG_LOG = DropboxVideosMetadataItemInfoFactory.class.getSimpleName();
    
    private final OriginMetadata dropboxMetadata;

    public DropboxVideosMetadataItemInfoFactory(OriginMetadata dropboxMetadata) {
        this.dropboxMetadata = dropboxMetadata;
    }

    /**
     * The metadata for a video is name of the file, size, last modified,
     * dropbox path and published
     * @param item the item for which display the metadata
     * @return a list of metadata info
     */    
    public List<MetadataInfo> getMetadataInfo(Tuple item, Localization localization) {
        List<MetadataInfo> mdInfo = new ArrayList<MetadataInfo>();

        TupleUtils.addFileNameInfo(item, mdInfo, localization);
        TupleUtils.addFileSizeInfo(item, mdInfo, localization);
        TupleUtils.addLastModifiedInfo(item, mdInfo, localization);
        
        // The key must be a Long for this cast. The path goes between last modified and published,
        // and is left out when no Dropbox row is linked.
        Tuple dropboxItem = dropboxMetadata.getItemWithMetadataId((Long) item.getKey());
        if(dropboxItem != null) {
            addDropboxPath(dropboxItem, mdInfo, localization);
        }
        TupleUtils.addPublishedToInfo(item, mdInfo, localization);
        
        return mdInfo;
    }
    
    /**
     * Reads the path by column name. A missing column is caught and logged so the entries already
     * added are kept, and a null path adds no entry.
     */
    private void addDropboxPath(Tuple tuple, List<MetadataItemInfoFactory.MetadataInfo> infos, Localization localization) {
        try {
            String dropboxPath = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(DropboxMetadata.DROPBOX_PATH));
            if (dropboxPath != null) {
                infos.add(new MetadataInfo(DropboxMetadata.DROPBOX_PATH, localization.getLanguage("open_item_info_dropbox_path"), dropboxPath));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add dropbox path info", ex);
        }
    }
}
