package com.gallavio.platform.storage;

import android.database.Cursor;

import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

/**
 * A QueryResult over an Android Cursor. The cursor stays reachable (getCursor) for adapters and
 * playback; reading tuples moves it.
 */
public class CursorQueryResult implements QueryResult {

    /**
     * Shared with getCursor users. Reading tuples moves it, and close closes it for everyone.
     */
    private final Cursor cursor;
    private final TableSchema schema;
    /** Position of the row the next nextElement returns. */
    private int nextPosition;

    /**
     * The schema is worked out from the cursor columns.
     */
    public CursorQueryResult(Cursor cursor) {
        // A null cursor gets a null schema. That is never used, since hasMoreElements is then
        // always false.
        this(cursor, cursor == null ? null : createSchema(cursor, null));
    }

    /**
     * @param cursor the rows; it may be null (no rows) or already moved to its first row
     * @param schema the schema of the returned tuples
     */
    public CursorQueryResult(Cursor cursor, TableSchema schema) {
        this.cursor = cursor;
        this.schema = schema;
        // Reading starts at the cursor's current row, clamped at 0. A fresh cursor at -1 starts at
        // row 0; one already on row 3 skips rows 0 to 2.
        this.nextPosition = cursor == null ? 0 : Math.max(cursor.getPosition(), 0);
    }

    public Cursor getCursor() {
        return cursor;
    }

    public boolean hasMoreElements() {
        // A closed cursor counts as exhausted instead of throwing.
        return cursor != null && !cursor.isClosed() && nextPosition < cursor.getCount();
    }

    /**
     * @return the next row, or null when there is none (callers that look up one row rely on it)
     */
    public Tuple nextElement() {
        // The row is fetched by absolute position each call, so moves made through getCursor
        // between calls do not shift which row comes next.
        if (!hasMoreElements() || !cursor.moveToPosition(nextPosition)) {
            return null;
        }
        nextPosition++;
        return createTuple(cursor, schema);
    }

    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Builds a tuple of the given schema from the current row of the cursor. When the cursor has
     * as many columns as the schema, they match by position; otherwise by name, and schema
     * columns missing from the cursor stay undefined. A NULL value stays undefined.
     */
    public static Tuple createTuple(Cursor cursor, TableSchema schema) {
        Tuple tuple = new Tuple(schema);
        String[] names = schema.getColsName();
        // When the column counts match, the cursor columns must be in schema order, because names
        // are not checked.
        boolean byPosition = cursor.getColumnCount() == names.length;
        for (int i = 0; i < names.length; ++i) {
            int ci = byPosition ? i : cursor.getColumnIndex(names[i]);
            if (ci < 0) {
                continue;
            }
            Object value = readValue(cursor, ci, schema.getColsType()[i]);
            // A NULL leaves the field undefined rather than set to null.
            if (value != null) {
                tuple.setField(i, value);
            }
        }
        return tuple;
    }

    private static Object readValue(Cursor cursor, int ci, int schemaType) {
        switch (AndroidDataUtils.compatGetType(cursor, ci)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                // Here the cursor's own type decides; schemaType is used only in the default
                // branch.
                return Long.valueOf(cursor.getLong(ci));
            case Cursor.FIELD_TYPE_FLOAT:
                return Double.valueOf(cursor.getDouble(ci));
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(ci);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(ci);
            default:
                if (cursor.isNull(ci)) {
                    return null;
                }
                return schemaType == Table.TYPE_LONG ? (Object) Long.valueOf(cursor.getLong(ci)) : cursor.getString(ci);
        }
    }

    /**
     * The schema of the cursor columns. A column named as one of the known schema takes its type;
     * otherwise the type of its first value (long for integers, string for the rest). The key is
     * the "_id" or "id" column, if any.
     */
    static TableSchema createSchema(Cursor cursor, TableSchema known) {
        String[] names = cursor.getColumnNames();
        int[] types = new int[names.length];
        int keyIndex = -1;
        // Reading the first row moves the cursor. The old position is restored so that a result
        // built with this schema starts where the caller left the cursor.
        int oldPosition = cursor.getPosition();
        boolean hasRow = cursor.getCount() > 0 && cursor.moveToFirst();
        for (int i = 0; i < names.length; ++i) {
            int knownIdx = known == null ? -1 : known.getColIndex(names[i]);
            if (knownIdx != -1) {
                types[i] = known.getColsType()[knownIdx];
            } else if (hasRow) {
                // The type comes from the first row only. A column that is NULL there is typed as
                // string.
                types[i] = AndroidDataUtils.compatGetType(cursor, i) == Cursor.FIELD_TYPE_INTEGER
                        ? Table.TYPE_LONG : Table.TYPE_STRING;
            } else {
                types[i] = Table.TYPE_STRING;
            }
            // The first column named "_id" or "id" becomes the key; later ones are ignored.
            if (keyIndex == -1 && ("_id".equals(names[i]) || "id".equals(names[i]))) {
                keyIndex = i;
            }
        }
        if (hasRow) {
            // Not needed when there are no rows, since the cursor was never moved.
            cursor.moveToPosition(oldPosition);
        }
        return new TableSchema(names, types, keyIndex);
    }
}
