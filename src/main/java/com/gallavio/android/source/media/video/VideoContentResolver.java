/*
 * Detects videos in the Android media store that changed after the last recorded modification date
 * and passes them to a local operations handler as renames. It also looks up a synced item's media
 * store path by size and name. All queries go through the controller's media content resolver,
 * scoped to the plugin given at construction. Rows whose date_added is before date_modified are
 * reported with the same file as both old and new. Rows whose date_added is after date_modified
 * are matched to an earlier local entry by parent folder name and size.
 */
package com.gallavio.android.source.media.video;

import android.content.Context;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.Media;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.storage.Tuple;

import java.io.File;
import java.util.List;

public class VideoContentResolver extends ContentResolver {


    private Context context;
    private MediaContentResolver contentResolver;
    private Configuration configuration;

    /**
     * @see ContentResolver
     */
    public VideoContentResolver(Controller controller, SourcePlugin sourcePlugin, Context appContext) {
        super(sourcePlugin);
        context = appContext;
        contentResolver = controller.getContentResolver();
        configuration = controller.getConfiguration();
    }

    /**
     * Finds the media store DATA path for a synced item by matching its exact size, and its name
     * without the extension, against the TITLE column. The method returns whatever getRemoteStatus
     * yields for the DATA column.
     */
    @Override
    protected String getItemPathFromMediaProvider(Tuple item) {
        String fileNameUsedInMediaProvider = null;
        String[] projection = {MediaColumns.DATA};

        StringBuilder where = new StringBuilder();
        where.append(MediaColumns.SIZE).append(" == ? AND ")
                .append(MediaColumns.TITLE).append(" LIKE ?");
        // Only the last extension is dropped, so "clip.final.mp4" becomes "clip.final", and a name
        // with no dot is used whole. The title goes into LIKE with no wildcards, so it must match
        // the whole title, although any % or _ in the name still act as wildcards.
        String itemNameWithoutExt = item.getStringField(item.getColIndexOrThrow("name"));
        if (itemNameWithoutExt.contains(".")) {
            itemNameWithoutExt = itemNameWithoutExt.substring(0, itemNameWithoutExt.lastIndexOf("."));
        }
        String[] selectionArgs = {String.valueOf(item.getLongField(item.getColIndexOrThrow("size"))), itemNameWithoutExt};

        fileNameUsedInMediaProvider = contentResolver.getRemoteStatus(
                sourcePlugin,
                projection,
                where.toString(),
                selectionArgs,
                MediaColumns.DATA);
        return fileNameUsedInMediaProvider;
    }

    /**
     * @see com.gallavio.client.source.ContentResolver#getAndUpdateModifiedItems(com.gallavio.client.source.local.LocalOperationsHandler)
     */
    @Override
    public boolean getAndUpdateModifiedItems(LocalOperationsHandler localOperationsHandler) {
        // True if either pass handed at least one row to the handler; false when both passes find
        // nothing or return null.
        boolean localItemsModified = false;

        String[] projection = {Media.TITLE, Media.SIZE, Media.DATA};

        //checking for items modified after sync and with date_added < date_modified
        StringBuilder where = new StringBuilder();
        where.append(Media.DATE_ADDED).append(" < ")
            .append(Media.DATE_MODIFIED).append(" AND ")
            .append(Media.DATE_MODIFIED).append(" > ? AND ")
            .append(Media.DATA).append(" NOT LIKE ?");

        // Both queries share these arguments: the last modification date, and the package name,
        // which goes into NOT LIKE. Wrapped in wildcards, NOT LIKE drops any path that contains
        // the package name.
        String[] selectionArgs = {String.valueOf(configuration.getLastItemModificationDate()), "%" + context.getPackageName() + "%"};

        // First pass covers rows whose date_added is earlier than date_modified, that were
        // modified after the stored date, and whose path does not contain the app package name.
        List<MediaContentResolver.MediaStoreItem> items = contentResolver.getItems(sourcePlugin, projection, where.toString(), selectionArgs);
        if(items != null){
            for(MediaContentResolver.MediaStoreItem item : items){
                String path = item.getItem().get(Media.DATA);
                if(path != null) {

                    //building the current file URI
                    if(!path.startsWith("file://")) {
                        path = "file://" + path;
                    }
                    File newFile = new File(path);

                    // The same File is passed as old and new, so the handler sees an in-place
                    // change rather than a move. Rows with no DATA value are skipped and do not
                    // set the flag.
                    localOperationsHandler.handleRenameOperation(newFile, newFile);
                    localItemsModified = true;
                }
            }
        }


        //checking for items modified after sync and with date_added > date_modified
        where = new StringBuilder();
        where.append(Media.DATE_ADDED).append(" > ")
            .append(Media.DATE_MODIFIED).append(" AND ")
            .append(Media.DATE_MODIFIED).append(" > ?  AND ")
            .append(Media.DATA).append(" NOT LIKE ?");


        //in this case we need to retrieve the file as it was before the rename
        items = contentResolver.getItems(sourcePlugin, projection, where.toString(), selectionArgs);
        // Second pass reuses the same selectionArgs, so the date and package filters are the same
        // as in the first pass; only the date_added comparison is reversed.
        if(items != null) {

            for(MediaContentResolver.MediaStoreItem item : items) {
                String path = null;
                File newFile = null;
                File oldFile = null;

                path = item.getItem().get(Media.DATA);
                if(path != null) {

                    //building the current file URI
                    if(!path.startsWith("file://")) {
                        path = "file://" + path;
                    }
                    newFile = new File(path);

                    //looking up in the local status the old name for the selected file

                    //Keeping only the name of the parent directory
                    path = path.substring(0, path.lastIndexOf("/"));
                    path = path.substring(path.lastIndexOf("/") + 1);

                    StringBuilder whereOld = new StringBuilder();
                    // Single quotes in the folder name are doubled so the literal stays valid SQL.
                    // The SIZE value is appended unquoted, as read from the media store row. Any
                    // stored item_path that contains the folder name and has the same size
                    // matches.
                    whereOld.append("item_path").append(" LIKE '%").append(path.replace("'", "''")).append("%'").append(" AND ")
                                .append("size").append(" = ").append(item.getItem().get(Media.SIZE));
                    //getting the file before the rename operation
                    oldFile = contentResolver.getFileBeforeRename(sourcePlugin, whereOld.toString());
                }
                // If no earlier entry is found, or the row had no path, nothing is reported for
                // that row.
                if(oldFile != null) {
                    localOperationsHandler.handleRenameOperation(oldFile, newFile);
                    localItemsModified = true;
                }
            }
        }

        return localItemsModified;
    }

}
