package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's media store (MediaStore), which Robolectric, the host here, does not
 * have. Like the phone's, it keeps one row per file of a volume (content://media/VOLUME/file),
 * which its images, video and audio addresses (content://media/VOLUME/images/media...) narrow to
 * one media type, and a table of thumbnails (.../images/thumbnails, .../video/thumbnails). A file
 * is added by whoever makes it, such as the camera; the name, title, folder, size and dates not
 * given are read from the file.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final List<String> MEDIA_TYPES = Arrays.asList("file", "images", "audio", "video");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, media_type INTEGER,"
                + " _data TEXT, _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT,"
                + " date_added INTEGER, date_modified INTEGER, bucket_display_name TEXT, duration INTEGER)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT,"
                + " media_type INTEGER, image_id INTEGER, video_id INTEGER, kind INTEGER, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Where where = new Where(uri, selection, args);
        return db.query(where.table, projection, where.clause, where.args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Where where = new Where(uri, null, null);
        ContentValues row = new ContentValues(values);
        row.put("volume", where.volume);
        if (where.mediaType > 0) {
            row.put("media_type", where.mediaType);
        }
        String data = row.getAsString("_data");
        if (data != null && "files".equals(where.table)) {
            File file = new File(data);
            String name = file.getName();
            putIfAbsent(row, "_display_name", name);
            putIfAbsent(row, "title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            putIfAbsent(row, "bucket_display_name", file.getParentFile() == null ? null : file.getParentFile().getName());
            putIfAbsent(row, "_size", file.length());
            putIfAbsent(row, "date_modified", file.lastModified() / 1000);
            putIfAbsent(row, "date_added", System.currentTimeMillis() / 1000);
        }
        // An insert, update or delete here tells no ContentObserver, unlike Android's media store,
        // which notifies the changed address, so code that waits on an observer hears nothing.
        long id = db.insert(where.table, null, row);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        Where where = new Where(uri, selection, args);
        return db.update(where.table, values, where.clause, where.args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Where where = new Where(uri, selection, args);
        // Only the rows go here, unlike Android's media store, which also deletes the file that a
        // removed image, video or audio row points to.
        return db.delete(where.table, where.clause, where.args);
    }

    @Override
    public String getType(Uri uri) {
        // Every address gets null as its type in this stub, unlike Android's media store, which
        // answers MIME types such as vnd.android.cursor.dir/image for a list of images.
        return null;
    }

    private static void putIfAbsent(ContentValues row, String column, Object value) {
        if (!row.containsKey(column) && value != null) {
            row.put(column, value.toString());
        }
    }

    /**
     * The table, volume and media type an address names (VOLUME/file[/ID] or
     * VOLUME/TYPE/media|thumbnails[/ID]), with the selection narrowed to them and to the id.
     */
    private static class Where {
        final String table;
        final String volume;
        final int mediaType;
        final String clause;
        final String[] args;

        Where(Uri uri, String selection, String[] selectionArgs) {
            List<String> segments = uri.getPathSegments();
            volume = segments.get(0);
            mediaType = MEDIA_TYPES.indexOf(segments.get(1));
            if (mediaType < 0 || (mediaType > 0 && segments.size() < 3)) {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
            table = mediaType > 0 && "thumbnails".equals(segments.get(2)) ? "thumbnails" : "files";
            int idSegment = mediaType == 0 ? 2 : 3;
            StringBuilder clause = new StringBuilder("volume=?");
            List<String> all = new ArrayList<String>();
            all.add(volume);
            if (mediaType > 0) {
                clause.append(" AND media_type=?");
                all.add(String.valueOf(mediaType));
            }
            if (segments.size() > idSegment) {
                clause.append(" AND _id=?");
                all.add(String.valueOf(Long.parseLong(segments.get(idSegment))));
            }
            if (selection != null) {
                clause.append(" AND (").append(selection).append(')');
                if (selectionArgs != null) {
                    all.addAll(Arrays.asList(selectionArgs));
                }
            }
            this.clause = clause.toString();
            this.args = all.toArray(new String[0]);
        }
    }
}
