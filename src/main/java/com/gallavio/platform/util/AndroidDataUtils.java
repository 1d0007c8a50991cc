package com.gallavio.platform.util;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.os.Build;

import com.gallavio.android.controller.TypedMatrixCursor;
import com.gallavio.client.source.Label;
import com.gallavio.util.Log;

public class AndroidDataUtils {

    private static final String TAG_LOG = AndroidDataUtils.class.getSimpleName();

    /**
     * There are some problems when doing a moveToPosition, depending on significant 
     * changes in the db content one could have a wrong item at that location.
     * Use this function to forcely reach the wanted id!
     * By default it is used "id" as id column name.
     *
     * @param cursor
     * @param itemId
     */
    public static void seekId(Cursor cursor, Long itemId) {
        seekId(cursor, itemId, "id");
    }

    /**
     * There are some problems when doing a moveToPosition, depending on significant
     * changes in the db content one could have a wrong item at that location.
     * Use this function to forcely reach the wanted id!
     *
     * @param cursor
     * @param itemId
     * @param idColumnName
     */
    public static void seekId(Cursor cursor, Long itemId, String idColumnName) {
        Log.debug(TAG_LOG, "Seeking id " + itemId);
        // move the current cursor to the label with the given id
        final int index = cursor.getColumnIndexOrThrow(idColumnName);
        // Always scans from the start, so the cost is linear in the row count, but the match
        // doesn't depend on stale positions.
        cursor.moveToFirst();
        Log.debug(TAG_LOG, "Moved to first item ");
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(index);
            // Compares by value, because itemId is a Long; unboxing throws if itemId is null.
            if (id == itemId.longValue()) {
                Log.debug(TAG_LOG, "found item with id " + itemId + " at position " + cursor.getPosition() + "/" + cursor.getCount());
                break;
            } else {
                cursor.moveToNext();
            }
        }
        if (cursor.isAfterLast()) {
            Log.debug(TAG_LOG, "unable to find itm wit id " + itemId + ", going back to before first");
            // No match leaves the cursor before the first row, not after the last.
            cursor.moveToPosition(-1);
        }
    }

    public static Label parseLabel(Cursor c) {
        Label label = null;
        // Column order is fixed: id, two strings, a long, a string, then the item count.
        if (c != null && !c.isAfterLast()) {

            label = new Label(c.getLong(0), c.getString(1), c.getString(2), c
                    .getLong(3), c.getString(4));

            long count = c.getLong(5);
            StringBuffer dname = new StringBuffer(label.getName());
            // The name gets a count suffix only when the count is positive, e.g. "Work" with 3
            // becomes "Work (3)".
            dname.append(count > 0 ? " (" + count + ")" : "");
            label.setDisplayName(dname.toString());
        }
        return label;
    }

    public static int compatGetType(Cursor cursor, int index) {
        int type = -1;
        // API 10 and lower lack Cursor.getType, so the type is read from the CursorWindow instead.
        if (android.os.Build.VERSION.SDK_INT <= 10) {
            if (cursor instanceof SQLiteCursor) {
                CursorWindow window = ((SQLiteCursor) cursor).getWindow();
                int position = cursor.getPosition();
                if (window.isNull(position, index)) {
                    type = Cursor.FIELD_TYPE_NULL;
                } else if (window.isString(position, index)) {
                    // String and blob cells are reported as FIELD_TYPE_STRING and FIELD_TYPE_BLOB.
                    type = Cursor.FIELD_TYPE_STRING;
                } else if (window.isBlob(position, index)) {
                    type = Cursor.FIELD_TYPE_BLOB;
                } else if ((window.isLong(position, index)) ||
                        (window.isFloat(position, index))) {
                    // Float cells are reported as FIELD_TYPE_INTEGER as well.
                    type = Cursor.FIELD_TYPE_INTEGER;
                }
            } else if (cursor instanceof TypedMatrixCursor) {
                TypedMatrixCursor pCursor = (TypedMatrixCursor) cursor;
                type = pCursor.getType(index);
            } else {
                // Other cursor kinds can't be typed on old platforms, so callers must pass one of
                // these two.
                throw new IllegalStateException("Cannot get type for unknown cursor: "
                        + cursor);
            }
        } else {
            type = cursor.getType(index);
        }
        return type;
    }

}
