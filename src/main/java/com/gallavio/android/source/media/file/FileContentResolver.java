/*
 * Runs media store queries for the files source through the app's MediaContentResolver and hands
 * every change found to the LocalOperationsHandler as a rename. A file counts as edited when it
 * was modified after it was added and after the last recorded modification date. A moved file is
 * paired with its old stored path by folder name and size, using the plugin's metadata table.
 * Paths that contain the app's package name are left out of both queries.
 */
package com.gallavio.android.source.media.file;

import android.content.Context;
import android.provider.MediaStore.Files.FileColumns;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Finds the local changes of generic files made outside the app, by querying the files
 * collection of the media provider, and turns each change into a rename operation, like the
 * resolvers of the other media sources.
 */
public class FileContentResolver extends ContentResolver {

    private static final String TAG_LOG = FileContentResolver.class.getSimpleName();

    private final MediaContentResolver contentResolver;
    private final Configuration configuration;
    private final Context context;

    public FileContentResolver(Controller controller, FileSourcePlugin sourcePlugin, Context context) {
        super(sourcePlugin);
        this.context = context;
        this.contentResolver = controller.getContentResolver();
        this.configuration = controller.getConfiguration();
    }

    /**
     * Matches the provider row by exact size and a display name starting with the item name
     * without its extension.
     */
    @Override
    protected String getItemPathFromMediaProvider(Tuple item) {
        String[] projection = {FileColumns.DATA};
        String selection = FileColumns.SIZE + " == ? AND " + FileColumns.DISPLAY_NAME + " LIKE ?";
        // The tuple must have name and size columns, or getColIndexOrThrow throws.
        String name = item.getStringField(item.getColIndexOrThrow("name"));
        // Only the last extension is cut: "report.final.pdf" becomes "report.final" and is matched
        // as "report.final%". A name without a dot is used whole.
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        String[] selectionArgs = {
                String.valueOf(item.getLongField(item.getColIndexOrThrow("size"))),
                name + "%"
        };
        // DATA is the column asked back, so the result is the stored path of the matching row.
        return contentResolver.getRemoteStatus(sourcePlugin, projection, selection, selectionArgs,
                FileColumns.DATA);
    }

    /**
     * Files edited in place after the last recorded modification date are reported as a rename
     * onto themselves; files moved into another folder as a rename from their old path.
     */
    @Override
    public boolean getAndUpdateModifiedItems(LocalOperationsHandler localOperationsHandler) {
        boolean modified = false;
        String[] projection = {FileColumns.TITLE, FileColumns.SIZE, FileColumns.DATA};
        // Both queries share these arguments: the last modification date from the configuration,
        // and a pattern that excludes paths containing the package name.
        String[] selectionArgs = {
                String.valueOf(configuration.getLastItemModificationDate()),
                "%" + context.getPackageName() + "%"
        };

        // DATE_ADDED < DATE_MODIFIED selects rows changed after they were added.
        String edited = FileColumns.DATE_ADDED + " < " + FileColumns.DATE_MODIFIED
                + " AND " + FileColumns.DATE_MODIFIED + " > ? AND " + FileColumns.DATA + " NOT LIKE ?";
        List<MediaContentResolver.MediaStoreItem> items =
                contentResolver.getItems(sourcePlugin, projection, edited, selectionArgs);
        if (items != null) {
            for (MediaContentResolver.MediaStoreItem item : items) {
                String path = item.getItem().get(FileColumns.DATA);
                if (path != null) {
                    File file = new File(toFileUri(path));
                    localOperationsHandler.handleRenameOperation(file, file);
                    // Set once any rename is reported, so the caller learns whether at least one
                    // local change was handed on.
                    modified = true;
                }
            }
        }

        // Rows whose added date is later than their modified date count as moved. Rows with equal
        // dates are in neither query, so they are never reported.
        String moved = FileColumns.DATE_ADDED + " > " + FileColumns.DATE_MODIFIED
                + " AND " + FileColumns.DATE_MODIFIED + " > ? AND " + FileColumns.DATA + " NOT LIKE ?";
        items = contentResolver.getItems(sourcePlugin, projection, moved, selectionArgs);
        if (items != null) {
            for (MediaContentResolver.MediaStoreItem item : items) {
                String path = item.getItem().get(FileColumns.DATA);
                Object size = item.getItem().get(FileColumns.SIZE);
                if (path != null && size != null) {
                    path = toFileUri(path);
                    String folder = path.substring(0, path.lastIndexOf("/"));
                    folder = folder.substring(folder.lastIndexOf("/") + 1);
                    // The size is passed as text and compared with EQUAL against the stored size
                    // column.
                    File oldFile = findFileBeforeMove(folder, String.valueOf(size));
                    // When no stored file has vanished, no rename is reported for that row.
                    if (oldFile != null) {
                        localOperationsHandler.handleRenameOperation(oldFile, new File(path));
                        modified = true;
                    }
                }
            }
        }
        return modified;
    }

    private static String toFileUri(String path) {
        return path.startsWith("file://") ? path : "file://" + path;
    }

    /**
     * The first stored item of the given size whose path names the folder and no longer exists
     * on disk, or null.
     */
    private File findFileBeforeMove(String folder, String size) {
        Table metadata = sourcePlugin.getMetadataTable();
        QueryResult qr = null;
        try {
            // Opened here and always closed in finally, together with the query result, including
            // on the early return.
            metadata.open();
            QueryFilter filter = metadata.createQueryFilter();
            filter.setProjection(new String[]{"item_path"});
            // The % on both sides matches the folder name anywhere in the stored path; the size
            // and existence checks narrow the candidates.
            filter.setValueFilter(metadata.getColIndexOrThrow("item_path"), true, QueryFilter.LIKE,
                    "%" + folder + "%");
            filter.setValueFilter(metadata.getColIndexOrThrow("size"), true, QueryFilter.EQUAL, size);
            qr = metadata.query(filter);
            while (qr.hasMoreElements()) {
                Tuple tuple = qr.nextElement();
                String oldPath = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("item_path"));
                if (oldPath != null) {
                    File oldFile = new File(toFileUri(oldPath));
                    // The scheme is stripped to test the plain path on disk. A stored file that
                    // still exists was not moved, so the search goes on to the next tuple.
                    if (!new File(toFileUri(oldPath).substring("file://".length())).exists()) {
                        return oldFile;
                    }
                }
            }
        } catch (IOException ioe) {
            // After an IO error the method returns null, so the move is not reported.
            Log.error(TAG_LOG, "Cannot look up the file before the move", ioe);
        } finally {
            if (qr != null) {
                qr.close();
            }
            try {
                // A failure while closing is ignored, so an old file already found is still
                // returned.
                metadata.close();
            } catch (IOException e) {
            }
        }
        return null;
    }
}
