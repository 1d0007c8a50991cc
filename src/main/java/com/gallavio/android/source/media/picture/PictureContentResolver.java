package com.gallavio.android.source.media.picture;

import android.content.Context;
import android.provider.MediaStore.Images;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.storage.Tuple;

import java.io.File;
import java.util.List;

public class PictureContentResolver extends ContentResolver {

    private Configuration configuration;
    private MediaContentResolver contentResolver;
    private Context context;

    public PictureContentResolver(
            Controller controller,
            SourcePlugin sourcePlugin, 
            Context context) {
        super(sourcePlugin);
        this.context = context;
        this.contentResolver = controller.getContentResolver();
        this.configuration = controller.getConfiguration();
    }

    /**
     * Matches on exact size and a title prefix: "IMG_1.jpg" becomes "IMG_1%", so the extension
     * does not need to match the stored title.
     */
    @Override
    protected String getItemPathFromMediaProvider(Tuple item) {
        // Build the query to find the item in the media store by size and title
        String[] columns = {
                Images.Media.DATA
        };
        StringBuilder selection = new StringBuilder();
        selection
            .append(Images.Media.SIZE).append(" == ?")
            .append(" AND ").append(Images.Media.TITLE).append(" LIKE ?");
        String title = item.getStringField(item.getColIndexOrThrow("name"));
        if(title.contains(".")) {
            // Only the last extension is removed: "a.b.jpg" gives "a.b".
            title = title.substring(0, title.lastIndexOf("."));
        }
        title += "%";
        String[] selectionArgs = {
                String.valueOf(item.getLongField(item.getColIndexOrThrow("size"))),
                title
        };
        return contentResolver.getRemoteStatus(sourcePlugin, columns, selection.toString(),
                selectionArgs, Images.Media.DATA);
    }
    
    @Override
    public boolean getAndUpdateModifiedItems(LocalOperationsHandler localOpHandler) {
        boolean thereAreModifiedItems = false;

        // Build the query to obtain the modified images
        String[] columns = {
                Images.Media.TITLE,
                Images.Media.SIZE,
                Images.Media.DATA
        };
        StringBuilder selection = new StringBuilder();
        // Items edited after being added and changed since the last recorded modification date,
        // excluding paths that contain this app's package name.
        selection
            .append(Images.Media.DATE_ADDED).append(" < ").append(Images.Media.DATE_MODIFIED)
            .append(" AND ").append(Images.Media.DATE_MODIFIED).append(" > ?")
            .append(" AND ").append(Images.Media.DATA).append(" NOT LIKE ?");
        String[] selectionArgs = {
                String.valueOf(configuration.getLastItemModificationDate()),
                "%" + context.getPackageName() + "%"
        };

        List<MediaContentResolver.MediaStoreItem> mediaStoreItems = contentResolver.getItems(sourcePlugin, columns,
                selection.toString(), selectionArgs);

        // Create renamed nodes for all the images that have the right modification date
        if (mediaStoreItems != null) {
            for (MediaContentResolver.MediaStoreItem item : mediaStoreItems) {
                String path = item.getItem().get(Images.Media.DATA);
                if(path != null) {
                    // Local paths are prefixed by 'file://'
                    if(!path.startsWith("file://")) {
                        path = "file://" + path;
                    }
                    File f = new File(path);
                    // The same file is given as source and target, recording an in-place change
                    // rather than a move.
                    localOpHandler.handleRenameOperation(f, f);
                    thereAreModifiedItems = true;
                }
            }
        }

        // Look for images added after their modification date, which may have been moved from
        // another folder; such moves are handled as renames.
        selection = new StringBuilder();
        // The same selectionArgs as the first query are reused, so both use the same date and
        // package filter.
        selection
            .append(Images.Media.DATE_ADDED).append(" > ").append(Images.Media.DATE_MODIFIED)
            .append(" AND ").append(Images.Media.DATE_MODIFIED).append(" > ?")
            .append(" AND ").append(Images.Media.DATA).append(" NOT LIKE ?");

        mediaStoreItems = contentResolver.getItems(sourcePlugin, columns, selection.toString(),
                selectionArgs);

        // Create renamed nodes for all the images that have been moved between folders
        if (mediaStoreItems != null) {
            for (MediaContentResolver.MediaStoreItem item : mediaStoreItems) {
                String path = item.getItem().get(Images.Media.DATA);
                if(path != null) {
                    // Local paths are prefixed by 'file://'
                    if(!path.startsWith("file://")) {
                        path = "file://" + path;
                    }
                    // The file at its current location
                    File destinationFile = new File(path);
                    // Keep only the name of the parent folder
                    path = path.substring(0, path.lastIndexOf("/"));
                    path = path.substring(path.lastIndexOf("/") + 1);
                    // Build the query to obtain the old path
                    StringBuilder oldSelection = new StringBuilder();
                    oldSelection
                        .append("item_path").append(" LIKE '%").append(path.replace("'", "''")).append("%'")
                        .append(" AND ").append("size").append(" = ")
                        .append(item.getItem().get(Images.Media.SIZE));
                    // The file at its previous location
                    File originFile = contentResolver.getFileBeforeRename(sourcePlugin,
                            oldSelection.toString());
                    // Without a stored item of matching folder and size, no rename is recorded.
                    if (originFile != null) {
                        localOpHandler.handleRenameOperation(originFile, destinationFile);
                        thereAreModifiedItems = true;
                    }
                }
            }
        }
        return thereAreModifiedItems;
    }
}
