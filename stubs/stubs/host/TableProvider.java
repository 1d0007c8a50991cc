package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * What the stand-ins for the phone's calendar provider and address book share: an in-memory
 * database with a table for each first segment of an address (content://AUTHORITY/TABLE), read
 * and written by table or, for an address that ends with an id, by row.
 */
public abstract class TableProvider extends ContentProvider {

    protected SQLiteDatabase db;

    /** Creates the provider's tables in the new database. */
    protected abstract void createTables();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        createTables();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, args), null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args(uri, args));
    }

    @Override
    public String getType(Uri uri) {
        // This stub always answers null, while the platform's calendar and contacts providers give
        // a MIME type for their addresses.
        return null;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] args) {
        if (uri.getPathSegments().size() < 2) {
            return args;
        }
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + 1];
        all[0] = String.valueOf(Long.parseLong(uri.getPathSegments().get(1)));
        if (n > 0) {
            System.arraycopy(args, 0, all, 1, n);
        }
        return all;
    }
}
