/*
 * Keeps string pairs in an in-memory Hashtable that put, get, remove and contains read and change,
 * so changes reach the table only on save. load replaces the memory with the table's rows, save
 * replaces the rows with the memory, and reset empties both. Each of these three first calls
 * getDb, which creates the table if needed. Subclasses can override toKey and getKeySqlType to
 * change key checking and the key column type.
 */
package com.gallavio.platform.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.gallavio.storage.StringKeyValueStore;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * A StringKeyValueStore kept in a two-column SQLite table (key, value) of the shared database.
 * The pairs are held in memory; load() reads the table and save() writes it back.
 */
public class StringKeyValueSQLiteStore implements StringKeyValueStore {

    /**
     * load reads the columns by index 0 and 1, so they must stay in this order in its query.
     */
    protected static final String KEY_COLUMN = "_key";
    protected static final String VALUE_COLUMN = "_value";

    private final Context context;
    private final String dbName;
    private final String tableName;
    /**
     * Hashtable takes no null keys or values, so put removes on a null value and load skips NULL
     * values.
     */
    private final Hashtable<String, String> store = new Hashtable<String, String>();

    public StringKeyValueSQLiteStore(Context context, String dbName, String tableName) {
        this.context = context;
        this.dbName = dbName;
        this.tableName = tableName;
    }

    /**
     * The SQL type of the key column.
     */
    protected String getKeySqlType() {
        // As primary key, a key can appear in one row only, so a duplicate INSERT would fail.
        return "TEXT PRIMARY KEY";
    }

    /**
     * Checks that a key suits the key column and returns it as the column stores it.
     */
    protected String toKey(String key) {
        // Every access goes through toKey, so lookups match the form used when the pair was
        // stored.
        if (key == null) {
            throw new IllegalArgumentException("Null key");
        }
        return key;
    }

    private SQLiteDatabase getDb() throws IOException {
        SQLiteDatabase db = SQLiteTable.getDatabase(context, dbName);
        try {
            // Runs on each getDb call. IF NOT EXISTS leaves an existing table, and its key type,
            // unchanged.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + KEY_COLUMN + " " + getKeySqlType()
                    + ", " + VALUE_COLUMN + " TEXT)");
        } catch (SQLException e) {
            // Turns the unchecked SQLException into the IOException these methods declare.
            throw new IOException("Cannot create table " + tableName + ": " + e.getMessage());
        }
        return db;
    }

    public void add(String key, String value) {
        put(key, value);
    }

    public void update(String key, String value) {
        put(key, value);
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        key = toKey(key);
        if (value == null) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
    }

    public String get(String key) {
        // A null key gives null here instead of the IllegalArgumentException that put throws.
        return key == null ? null : store.get(toKey(key));
    }

    public String remove(String key) {
        return key == null ? null : store.remove(toKey(key));
    }

    public boolean contains(String key) {
        return key != null && store.containsKey(toKey(key));
    }

    public Enumeration<String> keys() {
        return store.keys();
    }

    public synchronized void load() throws IOException {
        SQLiteDatabase db = getDb();
        // Rows are read into a separate table, so a failed read leaves the memory as it was.
        Hashtable<String, String> loaded = new Hashtable<String, String>();
        Cursor c = null;
        try {
            c = db.query(tableName, new String[]{KEY_COLUMN, VALUE_COLUMN}, null, null, null, null, null);
            while (c.moveToNext()) {
                if (!c.isNull(1)) {
                    loaded.put(c.getString(0), c.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new IOException("Cannot read " + tableName + ": " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Pairs that are only in memory, not saved, are dropped here.
        store.clear();
        store.putAll(loaded);
    }

    /**
     * Replaces the stored pairs with those in memory, in one transaction.
     */
    public synchronized void save() throws IOException {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            // If anything below fails, endTransaction runs without setTransactionSuccessful and
            // rolls back, so the old rows return.
            db.delete(tableName, null, null);
            SQLiteStatement insert = db.compileStatement("INSERT INTO " + tableName + " (" + KEY_COLUMN + ", "
                    + VALUE_COLUMN + ") VALUES (?, ?)");
            try {
                // Loops over a copy, so puts or removes during the loop do not change what it
                // iterates.
                for (Map.Entry<String, String> e : new Hashtable<String, String>(store).entrySet()) {
                    insert.bindString(1, e.getKey());
                    insert.bindString(2, e.getValue());
                    insert.executeInsert();
                }
            } finally {
                insert.close();
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new IOException("Cannot write " + tableName + ": " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void reset() throws IOException {
        // Memory is cleared first, so a failed delete leaves the memory empty while the rows
        // remain.
        store.clear();
        try {
            getDb().delete(tableName, null, null);
        } catch (SQLException e) {
            throw new IOException("Cannot reset " + tableName + ": " + e.getMessage());
        }
    }
}
