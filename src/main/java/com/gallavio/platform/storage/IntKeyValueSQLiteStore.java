package com.gallavio.platform.storage;

import android.content.Context;

/**
 * A key-value store whose keys are integers (such as the ids of calendar events), kept in an
 * INTEGER key column. Keys are passed as their decimal strings, and read back in plain decimal form.
 */
public class IntKeyValueSQLiteStore extends StringKeyValueSQLiteStore {

    public IntKeyValueSQLiteStore(Context context, String dbName, String tableName) {
        super(context, dbName, tableName);
    }

    @Override
    protected String getKeySqlType() {
        // In SQLite an INTEGER PRIMARY KEY column is the rowid.
        return "INTEGER PRIMARY KEY";
    }

    /**
     * @throws IllegalArgumentException if the key is not an integer
     */
    @Override
    protected String toKey(String key) {
        try {
            // Example: " 0042 " becomes "42" and "+5" becomes "5". "1e3", or a value outside the
            // long range, is rejected.
            return String.valueOf(Long.parseLong(super.toKey(key).trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not an integer key: " + key);
        }
    }
}
