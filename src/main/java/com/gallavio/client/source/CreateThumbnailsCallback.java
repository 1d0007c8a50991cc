package com.gallavio.client.source;

import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

/**
 * After local metadata is committed, creates thumbnails for an item and, on the digitalLife
 * branch, also a preview.
 */
public class CreateThumbnailsCallback implements LocalItemMetadataFiller.MetadataCommittedCallback {

    private ThumbnailsFactory thumbnailsFactory;

    public CreateThumbnailsCallback(ThumbnailsFactory thumbnailsFactory) {
        this.thumbnailsFactory = thumbnailsFactory;
    }

    @Override
    public void metadataCommitted(Tuple localItem, Table metadataTable, boolean digitalLife, boolean fileContentChanged) {

        // Works only when the file content changed and a factory is present; otherwise the
        // existing paths are kept.
        if (fileContentChanged && thumbnailsFactory != null) {
            // We need to generate a thumbnail.
            String thumbnailPath = null, previewPath = null;

            if (digitalLife) {
                // Generate both the thumbnail and the preview.
                thumbnailPath = thumbnailsFactory.createThumbnail(localItem, true);
                previewPath = thumbnailsFactory.createPreview(localItem, true);
            } else {
                // First try to get thumbnail from the MediaProvider.
                thumbnailPath = thumbnailsFactory.createThumbnailFromMediaProvider(localItem);

                // If there is no thumbnail from MediaProvider we try to create it.
                if (StringUtil.isNullOrEmpty(thumbnailPath)) {
                    thumbnailPath = thumbnailsFactory.createThumbnail(localItem, false);
                }
            }

            // A new row with the same key is filled only with the path columns that were produced.
            // updateItem then writes it, even when both paths are empty.
            Tuple thumbItem = metadataTable.createNewRow(localItem.getKey());
            int index;

            if (StringUtil.isNotNullNorEmpty(thumbnailPath)) {
                /*
                 * Set the thumbnail_path field of the metadata row
                 */
                index = thumbItem.getColIndexOrThrow("thumbnail_path");
                thumbItem.setField(index, thumbnailPath);
            }

            if (StringUtil.isNotNullNorEmpty(previewPath)) {
                /*
                 * Set the preview_path field of the metadata row
                 */
                index = thumbItem.getColIndexOrThrow("preview_path");
                thumbItem.setField(index, previewPath);
            }

            MediaMetadataUtils.updateItem(thumbItem, metadataTable);
        }
    }
}
