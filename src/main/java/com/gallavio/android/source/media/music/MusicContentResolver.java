/*
 * Links music library items to audio rows in the Android media store and reports local file
 * changes to a LocalOperationsHandler. getItemPathFromMediaProvider matches an item by exact size
 * and by a display-name prefix that leaves out the extension. getAndUpdateModifiedItems runs two
 * media store queries for rows modified after the configured last modification date, leaving out
 * paths that contain the app's package name. Rows modified after they were added are reported as
 * renames onto themselves. Rows added after their modification date count as moved: their previous
 * file is looked up by folder name and size, and a rename from it is reported.
 */
package com.gallavio.android.source.media.music;

import android.content.Context;
import android.provider.MediaStore;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.storage.Tuple;

import java.io.File;
import java.util.List;

public class MusicContentResolver extends ContentResolver {

    /**
     * Shared media store access taken from the controller; the queries in this class go through
     * it.
     */
    private MediaContentResolver contentResolver;

    private Configuration configuration;

    private Context context;

    public MusicContentResolver(Controller controller, SourcePlugin sourcePlugin, Context ctx) {
        super(sourcePlugin);
        context = ctx;
        contentResolver = controller.getContentResolver();
        configuration = controller.getConfiguration();
    }

    /**
     * Does not take the file extension into account when matching the item
     * against the media provider.
     */
    @Override
    protected String getItemPathFromMediaProvider(Tuple metadataItem) {
        // Only the DATA column, the file path, is requested.
        String[] projection = new String[] { MediaStore.Audio.Media.DATA };

        StringBuilder selection = new StringBuilder();
        selection.append(MediaStore.Audio.Media.SIZE)
                .append(" == ? AND ")
                .append(MediaStore.Audio.Media.DISPLAY_NAME)
                .append(" LIKE ?");

        //Cut away the file extension
        String remoteTitle = metadataItem.getStringField(metadataItem.
                getColIndexOrThrow("name"));
        // Only the last extension is cut: "song.live.mp3" gives "song.live" and then "song.live%".
        // A name without a dot gets only the trailing "%".
        if (remoteTitle.contains(".")) {
            remoteTitle = remoteTitle.substring(0, remoteTitle.lastIndexOf("."));
        }
        // The trailing "%" makes LIKE a prefix match, so any display name of the same size that
        // starts with the title matches.
        remoteTitle += "%";

        // The arguments are bound in placeholder order: first the size, then the title pattern.
        String[] selectionArgs = new String[] {
                String.valueOf(metadataItem.getLongField(
                        metadataItem.getColIndexOrThrow("size"))),
                remoteTitle };

        return contentResolver.getRemoteStatus(sourcePlugin, projection, selection.toString(),
                selectionArgs, MediaStore.Audio.Media.DATA);
    }

    @Override
    public boolean getAndUpdateModifiedItems(LocalOperationsHandler handler) {
        boolean localChangesPending = false;
        String[] columns = new String[] { MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA };

        StringBuilder newSelection = new StringBuilder();
        // Selects rows whose modified date is later than their added date, modified after the
        // stored date, and whose path does not match the pattern.
        newSelection.append(MediaStore.Audio.Media.DATE_ADDED)
                .append(" < ")
                .append(MediaStore.Audio.Media.DATE_MODIFIED)
                .append(" AND ")
                .append(MediaStore.Audio.Media.DATE_MODIFIED)
                .append(" > ? AND ")
                .append(MediaStore.Audio.Media.DATA)
                .append(" NOT LIKE ?");

        // The second argument surrounds the package name with "%", so LIKE matches any path that
        // contains it anywhere.
        String[] newSelArgs = new String[] {
                String.valueOf(configuration.getLastItemModificationDate()),
                "%" + context.getPackageName() + "%" };

        List<MediaContentResolver.MediaStoreItem> items =
                contentResolver.getItems(sourcePlugin, columns, newSelection.toString(), newSelArgs);
        if (items != null) {
            for (MediaContentResolver.MediaStoreItem modifiedItem : items) {
                String newName = modifiedItem.getItem().get(MediaStore.Audio.Media.DATA);
                if (newName != null) {
                    if (!newName.startsWith("file://")) {
                        newName = "file://" + newName;
                    }
                    File file = new File(newName);
                    // The same file is passed as both old and new, which reports the file as
                    // changed in place.
                    handler.handleRenameOperation(file, file);
                    localChangesPending = true;
                }
            }
        }

        /* Items whose date_added is later than date_modified are treated as
         * moved to another folder. The old file is looked up so that a rename
         * operation can be simulated to keep the items in sync.
         */
        StringBuilder movedSelection = new StringBuilder();
        movedSelection.append(MediaStore.Audio.Media.DATE_ADDED)
                .append(" > ")
                .append(MediaStore.Audio.Media.DATE_MODIFIED)
                .append(" AND ")
                .append(MediaStore.Audio.Media.DATE_MODIFIED)
                .append(" > ? AND ")
                .append(MediaStore.Audio.Media.DATA)
                .append(" NOT LIKE ?");

        // Reuses the first query's arguments, so the same date and path exclusion apply.
        items =
                contentResolver.getItems(sourcePlugin, columns, movedSelection.toString(), newSelArgs);
        if (items != null) {
            for (MediaContentResolver.MediaStoreItem modifiedItem : items) {
                String newName = modifiedItem.getItem().get(MediaStore.Audio.Media.DATA);
                if (newName != null) {
                    if (!newName.startsWith("file://")) {
                        newName = "file://" + newName;
                    }
                    File file = new File(newName);
                    String oldNameWithoutExt =
                            newName.substring(0, newName.lastIndexOf("/"));
                    oldNameWithoutExt =
                            oldNameWithoutExt.substring(oldNameWithoutExt.lastIndexOf("/") + 1);

                    StringBuilder oldFileSelection = new StringBuilder();
                    // Matches earlier records whose item_path contains that folder name and whose
                    // size equals the media store size.
                    oldFileSelection.append("item_path")
                            .append(" LIKE '%")
                            // Escape quotes so folder names cannot break the SQL literal
                            .append(oldNameWithoutExt.replace("'", "''"))
                            .append("%'")
                            .append(" AND ")
                            .append("size")
                            .append(" = ")
                            .append(modifiedItem.getItem().get(MediaStore.Audio.Media.SIZE));

                    File fileBefore =
                            contentResolver.getFileBeforeRename(sourcePlugin, oldFileSelection.toString());
                    // When no earlier file is found, the row is skipped and no operation is
                    // reported for it.
                    if (fileBefore != null) {
                        handler.handleRenameOperation(fileBefore, file);
                        localChangesPending = true;
                    }
                }
            }
        }

        // True if either query led to at least one rename operation.
        return localChangesPending;
    }

}
