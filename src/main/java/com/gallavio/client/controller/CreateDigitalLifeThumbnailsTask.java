/*
 * Regenerates a media item's thumbnail and preview through its source plugin and writes the
 * resulting paths back into the item's table. run reads the stored thumbnail path and decides
 * whether to rebuild it, then always asks for a preview. It then builds a fresh row with the
 * item's key and hands it to MediaMetadataUtils.updateItem. Both creation helpers return null
 * unless the plugin is a ThumbnailsFactory.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class CreateDigitalLifeThumbnailsTask extends BasicTask {
    private static final String TAG_LOG = CreateDigitalLifeThumbnailsTask.class.getSimpleName();

    private Table table;
    private Tuple item;
    private final SourcePlugin sourcePlugin;

    public CreateDigitalLifeThumbnailsTask(Table table, Tuple item, SourcePlugin sourcePlugin){
        this.table = table;
        this.item = item;
        this.sourcePlugin = sourcePlugin;
    }

    public void run() {
        try {
            String currentThumbnailPath =
                    item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("thumbnail_path"));

            String thumbnailPath = currentThumbnailPath;

            if( (StringUtil.isNullOrEmpty(currentThumbnailPath)) || (currentThumbnailPath.startsWith("provider://")) ||
                    (currentThumbnailPath.contains("_excluded"))) {
                thumbnailPath = createThumbnail(item);
            }

            String previewPath = createPreview(item);

            // Create a new row with the same key as the item
            Tuple newItem = table.createNewRow(item.getKey());

            if (StringUtil.isNotNullNorEmpty(thumbnailPath)) {
                newItem.setField(newItem.getColIndexOrThrow("thumbnail_path"), thumbnailPath);
            }
            if (StringUtil.isNotNullNorEmpty(previewPath)) {
                newItem.setField(newItem.getColIndexOrThrow("preview_path"), previewPath);
            }
            MediaMetadataUtils.updateItem(newItem, table);
        } catch (Exception e) {
            Log.error(TAG_LOG,"Failed to update media metadata",e);
        }
    }

    public String getId() {
        return item.toString();
    }

    protected String createThumbnail(Tuple item){
        String originalPath = null;
        if(sourcePlugin instanceof ThumbnailsFactory){
            ThumbnailsFactory thumbnailsFactory = (ThumbnailsFactory)sourcePlugin;
            originalPath = thumbnailsFactory.createThumbnail(item, true);
        }
        return originalPath;
    }

    protected String createPreview(Tuple item){
        String previewPath = null;
        if(sourcePlugin instanceof ThumbnailsFactory){
            ThumbnailsFactory thumbnailsFactory = (ThumbnailsFactory)sourcePlugin;
            previewPath = thumbnailsFactory.createPreview(item, false);
        }
        return previewPath;
    }
}
