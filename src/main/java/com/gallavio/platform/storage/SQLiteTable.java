/*
 * Stores rows of the generic SQLTable schema in an Android SQLite table. Instances that name the
 * same database share one DbHelper, kept in a static map. getDb opens that database and runs
 * CREATE TABLE IF NOT EXISTS once per helper and table name. Reads turn a QueryFilter into a WHERE
 * clause with bound arguments and wrap the cursor in a CursorQueryResult. Writes go through
 * doInsert, doUpdate and doDelete, which turn SQLite exceptions into IOException or
 * ConstraintViolationException; only after a write succeeds do the public methods call the
 * inherited notify methods.
 */
package com.gallavio.platform.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A table in an Android SQLite database. All the tables of one database name share one open
 * database, which stays open for the life of the process, so that query results stay readable
 * after the table is closed. The table itself is created on first use.
 */
public class SQLiteTable extends SQLTable {

    /** Column attributes (bit flags) of the constructor taking colsAttr. */
    public static final int COL_ATTR_NONE = 0;
    /**
     * The attributes are separate bits, so they combine with |: a value of 3 makes
     * getCreateStatement append " UNIQUE NOT NULL" to the column.
     */
    public static final int COL_ATTR_UNIQUE = 1;
    public static final int COL_ATTR_NOT_NULL = 2;

    /**
     * The open helper of one database file, with the tables already made in it.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        /**
         * getHelper compares this by identity, so a call with a different application context
         * replaces the helper in the map.
         */
        final Context appContext;
        /**
         * Names of the tables whose CREATE statement already ran through this helper; getDb reads
         * and updates it while synchronized on the set itself. A replacement helper starts empty,
         * so CREATE TABLE IF NOT EXISTS runs again and does nothing.
         */
        final Set<String> createdTables = new HashSet<String>();

        DbHelper(Context appContext, String dbName) {
            // The version is fixed at 1 and there is no cursor factory; new columns come from
            // checkMigration and addColumn, not from onUpgrade.
            super(appContext, dbName, null, 1);
            this.appContext = appContext;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are made by the SQLiteTable and store instances that use them
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // One version only; columns are added by checkMigration and the upgraders
        }
    }

    /**
     * One helper per database name, shared by every instance in the process; it is read and
     * written only inside synchronized (helpers).
     */
    private static final Map<String, DbHelper> helpers = new HashMap<String, DbHelper>();

    private final Context context;
    private final String dbName;
    /**
     * Null means no column has attributes. Otherwise getCreateStatement reads colsAttr[i] for each
     * schema column, so the array needs at least as many entries as there are columns.
     */
    private final int[] colsAttr;
    /**
     * This flag matters only for a long key column: it adds AUTOINCREMENT and makes doInsert pick
     * the key from sqlite_sequence.
     */
    private final boolean autogenerateKey;

    public SQLiteTable(Context context, String dbName, String tableName, int[] colsType, int keyIndex) {
        // Columns get the names from defaultNames; for example, 3 types with keyIndex 0 give _id,
        // col1 and col2.
        this(context, dbName, tableName, defaultNames(colsType.length, keyIndex), colsType, keyIndex);
    }

    public SQLiteTable(Context context, String dbName, String tableName, String[] colsName, int[] colsType,
                       int keyIndex) {
        this(context, dbName, tableName, colsName, colsType, keyIndex, true);
    }

    public SQLiteTable(Context context, String dbName, String tableName, String[] colsName, int[] colsType,
                       int keyIndex, boolean autogenerateKey) {
        this(context, dbName, tableName, colsName, colsType, null, keyIndex, autogenerateKey);
    }

    /**
     * @param colsAttr COL_ATTR_* flags per column, or null
     * @param autogenerateKey true to have new keys never reuse the keys of deleted rows
     */
    public SQLiteTable(Context context, String dbName, String tableName, String[] colsName, int[] colsType,
                       int[] colsAttr, int keyIndex, boolean autogenerateKey) {
        // Nothing touches the database here; the table is created on the first getDb call, from
        // open or from any query or write.
        super(tableName, new TableSchema(colsName, colsType, keyIndex));
        this.context = context;
        this.dbName = dbName;
        this.colsAttr = colsAttr;
        this.autogenerateKey = autogenerateKey;
    }

    private static String[] defaultNames(int count, int keyIndex) {
        String[] names = new String[count];
        for (int i = 0; i < count; ++i) {
            // The key column is called "_id" and the others "col" plus their index. With keyIndex
            // -1, every column is called colN.
            names[i] = i == keyIndex ? "_id" : "col" + i;
        }
        return names;
    }

    // ------------------------------------------------------------------ database

    /**
     * Returns the shared database of the given name, opening it if needed.
     */
    static SQLiteDatabase getDatabase(Context context, String dbName) throws IOException {
        // Resolving to the application context lets callers passing different contexts (an
        // activity, a service) share one helper; getHelper would replace the helper for a context
        // that differs by identity.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DbHelper helper = getHelper(appContext, dbName);
        try {
            // This opens or creates the database file. SQLException is unchecked, so it is turned
            // into IOException here, the same error type the rest of the class throws.
            return helper.getWritableDatabase();
        } catch (SQLException e) {
            throw new IOException("Cannot open database " + dbName + ": " + e.getMessage());
        }
    }

    private static DbHelper getHelper(Context appContext, String dbName) {
        synchronized (helpers) {
            DbHelper helper = helpers.get(dbName);
            if (helper == null || helper.appContext != appContext) {
                helper = new DbHelper(appContext, dbName);
                helpers.put(dbName, helper);
            }
            return helper;
        }
    }

    /**
     * The database, with this table made in it.
     */
    private SQLiteDatabase getDb() throws IOException {
        SQLiteDatabase db = getDatabase(context, dbName);
        // Resolves the context the same way as getDatabase, so getHelper finds the helper that
        // opened db.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DbHelper helper = getHelper(appContext, dbName);
        // The check and the CREATE run under the set's lock, so two threads opening the same table
        // issue it once. If CREATE fails, the name is not recorded and the next call tries again.
        synchronized (helper.createdTables) {
            if (!helper.createdTables.contains(getName())) {
                try {
                    db.execSQL(getCreateStatement());
                } catch (SQLException e) {
                    throw new IOException("Cannot create table " + getName() + ": " + e.getMessage());
                }
                helper.createdTables.add(getName());
            }
        }
        return db;
    }

    private String getCreateStatement() {
        TableSchema schema = getSchema();
        String[] names = schema.getColsName();
        // Example: table items with columns _id and name, types long and string, key index 0 and
        // autogenerateKey true gives "CREATE TABLE IF NOT EXISTS items (_id INTEGER PRIMARY KEY
        // AUTOINCREMENT, name TEXT)". Names go into the SQL as they are, without quotes.
        StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ").append(getName()).append(" (");
        for (int i = 0; i < names.length; ++i) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(names[i]).append(' ');
            if (i == schema.getKeyIndex()) {
                // Only a long key becomes INTEGER PRIMARY KEY, SQLite's alias of the row id, which
                // is why doInsert can use the returned row id as the key. AUTOINCREMENT makes
                // SQLite record the highest key in sqlite_sequence.
                if (schema.getColsType()[i] == TYPE_LONG) {
                    sql.append("INTEGER PRIMARY KEY");
                    if (autogenerateKey) {
                        sql.append(" AUTOINCREMENT");
                    }
                } else {
                    sql.append(sqlType(schema.getColsType()[i])).append(" PRIMARY KEY");
                }
            } else {
                sql.append(sqlType(schema.getColsType()[i]));
            }
            int attr = colsAttr == null ? COL_ATTR_NONE : colsAttr[i];
            if ((attr & COL_ATTR_UNIQUE) != 0) {
                sql.append(" UNIQUE");
            }
            if ((attr & COL_ATTR_NOT_NULL) != 0) {
                sql.append(" NOT NULL");
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(int type) {
        switch (type) {
            case TYPE_LONG:
                return "INTEGER";
            case TYPE_STRING_NOCASE:
                return "TEXT COLLATE NOCASE";
            default:
                // Any type other than TYPE_LONG and TYPE_STRING_NOCASE is stored as TEXT.
                return "TEXT";
        }
    }

    // ------------------------------------------------------------------ life cycle

    /**
     * Opens the database and makes the table if it is missing.
     */
    public void open() throws IOException {
        getDb();
    }

    /**
     * Nothing to release: the database is shared and stays open, so the results already handed
     * out remain readable.
     */
    public void close() {
    }

    public void checkMigration() throws IOException {
        SQLiteDatabase db = getDb();
        Set<String> existing = new HashSet<String>();
        Cursor c = null;
        try {
            // The table name is concatenated into the statement because an identifier cannot be a
            // bound parameter.
            c = db.rawQuery("PRAGMA table_info(" + getName() + ")", null);
            int nameIdx = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                existing.add(c.getString(nameIdx));
            }
        } catch (SQLException e) {
            throw new IOException("Cannot read the columns of " + getName() + ": " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        String[] names = getSchema().getColsName();
        for (int i = 0; i < names.length; ++i) {
            if (!existing.contains(names[i])) {
                execSQL("ALTER TABLE " + getName() + " ADD COLUMN " + names[i] + " "
                        + sqlType(getSchema().getColsType()[i]));
            }
        }
    }

    // ------------------------------------------------------------------ queries

    public QueryResult query(QueryFilter filter, int orderColIdx, boolean ascending) throws IOException {
        // An orderColIdx below 0 leaves out ORDER BY, so the row order is whatever SQLite returns.
        return query(filter, null, orderColIdx, ascending);
    }

    public QueryResult queryWithRawSelection(QueryFilter filter, String selection) throws IOException {
        // The raw selection is ANDed with the filter's clauses, and the result is not ordered.
        return query(filter, selection, -1, true);
    }

    private QueryResult query(QueryFilter filter, String rawSelection, int orderColIdx, boolean ascending)
            throws IOException {
        List<String> args = new ArrayList<String>();
        String where = buildWhere(filter, rawSelection, args);
        String orderBy = null;
        if (orderColIdx >= 0) {
            orderBy = getColName(orderColIdx) + (ascending ? " ASC" : " DESC");
        }
        try {
            // The cursor has only the projected columns, while the tuples use the full schema.
            // With fewer columns than the schema, CursorQueryResult.createTuple matches them by
            // name: projecting {name} from a 3-column table fills only name and leaves the other
            // fields undefined.
            Cursor c = getDb().query(getName(), getColumns(filter), where,
                    args.toArray(new String[args.size()]), null, null, orderBy);
            return new CursorQueryResult(c, getSchema());
        } catch (SQLException e) {
            throw new IOException("Query on " + getName() + " failed: " + e.getMessage());
        }
    }

    /**
     * The columns to read: those of the projection, in schema order, or all of them.
     */
    private String[] getColumns(QueryFilter filter) {
        String[] names = getSchema().getColsName();
        if (filter == null || filter.getProjection() == null) {
            return names;
        }
        // Marking the wanted columns keeps schema order and drops duplicates: projection {b, a, b}
        // over columns a, b, c reads a and b.
        boolean[] wanted = new boolean[names.length];
        for (String col : filter.getProjection()) {
            wanted[getColIndexOrThrow(col)] = true;
        }
        List<String> cols = new ArrayList<String>();
        for (int i = 0; i < names.length; ++i) {
            if (wanted[i]) {
                cols.add(names[i]);
            }
        }
        return cols.toArray(new String[cols.size()]);
    }

    /**
     * The WHERE clause of a filter (and of a raw selection), with its values added to args; null
     * when nothing is filtered.
     */
    private String buildWhere(QueryFilter filter, String rawSelection, List<String> args) {
        List<String> clauses = new ArrayList<String>();
        if (filter != null) {
            Vector<Object> keys = filter.getKeys();
            if (keys != null) {
                // Keys become "key IN (?,?,...)", one placeholder per key, each bound as
                // String.valueOf(key).
                StringBuffer in = new StringBuffer(getKeyColName()).append(" IN (");
                for (int i = 0; i < keys.size(); ++i) {
                    in.append(i == 0 ? "?" : ",?");
                    args.add(String.valueOf(keys.elementAt(i)));
                }
                clauses.add(in.append(')').toString());
            }
            for (QueryFilter.ValueFilter vf : filter.getValueFilters()) {
                String col = getColName(vf.getColIdx());
                Object value = vf.getValue();
                switch (vf.getOperator()) {
                    case QueryFilter.EQUAL:
                        // "= NULL" never matches in SQL, so a null value becomes IS NULL and binds
                        // nothing. NOT_EQUAL uses IS NOT, so rows holding NULL count as different
                        // from a value instead of being dropped as they would be with !=.
                        clauses.add(value == null ? col + " IS NULL" : col + " = ?");
                        break;
                    case QueryFilter.NOT_EQUAL:
                        clauses.add(value == null ? col + " IS NOT NULL" : col + " IS NOT ?");
                        break;
                    case QueryFilter.LIKE:
                        clauses.add(col + " LIKE ?");
                        break;
                    // Any operator other than EQUAL, NOT_EQUAL and LIKE is treated as NOT LIKE.
                    default:
                        clauses.add(col + " NOT LIKE ?");
                        break;
                }
                // Arguments are added in placeholder order. A null value under LIKE or NOT LIKE
                // binds "" because its placeholder was written, while EQUAL and NOT_EQUAL with
                // null wrote none. Example: EQUAL name null plus LIKE path null gives "name IS
                // NULL AND path LIKE ?" with args [""].
                if (value != null) {
                    args.add(value.toString());
                } else if (vf.getOperator() == QueryFilter.LIKE || vf.getOperator() == QueryFilter.NOT_LIKE) {
                    args.add("");
                }
            }
        }
        if (rawSelection != null && rawSelection.length() > 0) {
            // The parentheses keep an OR inside the raw selection from binding across the
            // surrounding ANDs.
            clauses.add("(" + rawSelection + ")");
        }
        if (clauses.isEmpty()) {
            // Null tells SQLite there is no WHERE clause, so a query or deleteMatching with an
            // empty filter covers every row.
            return null;
        }
        StringBuffer where = new StringBuffer();
        for (String clause : clauses) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(clause);
        }
        return where.toString();
    }

    private String getKeyColName() {
        int keyIdx = getSchema().getKeyIndex();
        // Every key-based operation (key filters, contains, update, delete) fails with this
        // unchecked exception on a table with no key.
        if (keyIdx < 0) {
            throw new IllegalStateException("Table " + getName() + " has no key");
        }
        return getColName(keyIdx);
    }

    public QueryResult query(String[] projection, Map<String, String> projectionMap, String selection,
                             String[] selectionArgs, String tables, String groupBy, String having,
                             String orderBy, String limit, boolean distinct) throws IOException {
        Cursor c = rawQuery(projection, projectionMap, selection, selectionArgs, tables, groupBy, having,
                orderBy, limit, distinct);
        // The schema is built from the cursor's own columns. Names known to the table take its
        // types; aliases and computed columns take their type from the first row.
        return new CursorQueryResult(c, CursorQueryResult.createSchema(c, getSchema()));
    }

    /**
     * A query built by SQLiteQueryBuilder; a null tables means this table.
     */
    public Cursor rawQuery(String[] projection, Map<String, String> projectionMap, String selection,
                           String[] selectionArgs, String tables, String groupBy, String having,
                           String orderBy, String limit, boolean distinct) throws IOException {
        SQLiteDatabase db = getDb();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The tables string may be a join expression; the projection map, when given, maps
        // requested names to SQL expressions.
        qb.setTables(tables == null ? getName() : tables);
        qb.setDistinct(distinct);
        if (projectionMap != null) {
            qb.setProjectionMap(projectionMap);
        }
        try {
            return qb.query(db, projection, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (SQLException e) {
            throw new IOException("Query on " + qb.getTables() + " failed: " + e.getMessage());
        }
    }

    public boolean contains(Object key) throws IOException {
        try {
            // The key is bound as text. For an INTEGER key column, SQLite's column affinity turns
            // "5" back into 5 before comparing.
            return DatabaseUtils.queryNumEntries(getDb(), getName(), getKeyColName() + " = ?",
                    new String[]{String.valueOf(key)}) > 0;
        } catch (SQLException e) {
            throw new IOException("Query on " + getName() + " failed: " + e.getMessage());
        }
    }

    public int getSize() throws IOException {
        try {
            // The count is narrowed from long to int.
            return (int) DatabaseUtils.queryNumEntries(getDb(), getName());
        } catch (SQLException e) {
            throw new IOException("Query on " + getName() + " failed: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ writes

    public void insert(Tuple tuple) throws IOException, ConstraintViolationException {
        // doInsert has already written a generated key into the tuple, so the notification carries
        // it. If doInsert throws, nothing is notified.
        doInsert(getDb(), tuple);
        notifyTupleInserted(tuple);
    }

    public void update(Tuple tuple, boolean notify) throws IOException, ConstraintViolationException {
        // notify false lets callers write without notifying. The notification is sent even when
        // doUpdate wrote nothing because no field was assigned.
        doUpdate(getDb(), tuple);
        if (notify) {
            notifyTupleUpdated(tuple);
        }
    }

    public void delete(Object key) throws IOException {
        // Deleting a key that is not stored changes nothing and notifies nothing.
        if (doDelete(getDb(), key)) {
            notifyTupleDeleted(key);
        }
    }

    public void deleteMatching(QueryFilter filter) throws IOException {
        SQLiteDatabase db = getDb();
        List<String> args = new ArrayList<String>();
        String where = buildWhere(filter, null, args);
        String[] whereArgs = args.toArray(new String[args.size()]);
        List<Object> keys = new ArrayList<Object>();
        // The keys are read and the rows deleted in one transaction, so the keys notified are
        // exactly the rows removed. A long key is read back as Long, any other key as String.
        db.beginTransaction();
        try {
            Cursor c = db.query(getName(), new String[]{getKeyColName()}, where, whereArgs, null, null, null);
            try {
                while (c.moveToNext()) {
                    keys.add(getSchema().getColsType()[getSchema().getKeyIndex()] == TYPE_LONG
                            ? (Object) Long.valueOf(c.getLong(0)) : c.getString(0));
                }
            } finally {
                c.close();
            }
            // This reuses the WHERE clause and arguments of the select, so it removes the same
            // rows that were read.
            db.delete(getName(), where, whereArgs);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new IOException("Delete on " + getName() + " failed: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
        // Notifications go out only after the commit. A failure throws before this point, so
        // nothing is notified.
        for (Object key : keys) {
            notifyTupleDeleted(key);
        }
    }

    /**
     * Removes every row but keeps the table. Any sqlite_sequence entry is left alone, so later
     * generated keys keep rising from their old maximum.
     */
    public void reset() throws IOException {
        try {
            getDb().delete(getName(), null, null);
        } catch (SQLException e) {
            throw new IOException("Reset of " + getName() + " failed: " + e.getMessage());
        }
        notifyTableReset();
    }

    /**
     * All operations share one transaction. Any exception, including a
     * ConstraintViolationException, ends it without setTransactionSuccessful, which rolls back
     * every operation in the list.
     */
    public void bulkOperations(List<BulkOperation> operations) throws IOException, BulkOperationException {
        SQLiteDatabase db = getDb();
        // Keys generated inside the transaction are taken back if it fails
        List<Tuple> keyed = new ArrayList<Tuple>();
        int keyIdx = getSchema().getKeyIndex();
        db.beginTransaction();
        try {
            for (BulkOperation op : operations) {
                switch (op.getType()) {
                    case BulkOperation.INSERT:
                        // Only inserted tuples with an undefined key are recorded, because
                        // doInsert writes a new key into them. If the batch fails, that key is set
                        // back to null, since the rolled-back row no longer exists.
                        if (keyIdx >= 0 && op.getTuple().isUndefined(keyIdx)) {
                            keyed.add(op.getTuple());
                        }
                        doInsert(db, op.getTuple());
                        break;
                    case BulkOperation.UPDATE:
                        doUpdate(db, op.getTuple());
                        break;
                    default:
                        doDelete(db, op.getDeleteKey());
                        break;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            for (Tuple t : keyed) {
                t.setField(keyIdx, (Object) null);
            }
            throw new BulkOperationException("Bulk operations on " + getName() + " failed: " + e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
        // Listeners get the whole list in one call, and only after the commit.
        notifyOperationsPerformed(operations);
    }

    private void doInsert(SQLiteDatabase db, Tuple tuple) throws IOException, ConstraintViolationException {
        ContentValues values = toContentValues(tuple, true);
        int keyIdx = getSchema().getKeyIndex();
        // beginTransaction is exclusive, so no other writer can take the same next sequence value
        // between the read below and the insert. Inside bulkOperations this transaction is nested
        // in the outer one.
        db.beginTransaction();
        try {
            // The value is one above the highest seq across all of the database's AUTOINCREMENT
            // tables, not just this one. If items has reached 10 but another table has reached 41,
            // the new key is 42. IFNULL gives 1 when sqlite_sequence has no rows; the table exists
            // because this table was created with AUTOINCREMENT.
            if (autogenerateKey && keyIdx >= 0 && getSchema().getColsType()[keyIdx] == TYPE_LONG
                    && tuple.isUndefined(keyIdx)) {
                // The generated keys of a database follow one sequence, so a row moved to another
                // table keeping its key (a source's excluded and metadata tables) meets no other row's
                values.put(getColName(keyIdx), DatabaseUtils.longForQuery(db,
                        "SELECT IFNULL(MAX(seq), 0) + 1 FROM sqlite_sequence", null));
            }
            // With no value at all, the key column is given as NULL so that a row is made
            String nullColumnHack = values.size() == 0 && keyIdx >= 0 ? getColName(keyIdx) : null;
            // insertOrThrow raises SQLException, whose constraint subclass is caught first below.
            long rowId = db.insertOrThrow(getName(), nullColumnHack, values);
            db.setTransactionSuccessful();
            // For a long key the returned row id is the key, whether SQLite chose it or the
            // sequence value above supplied it (42 in that example). A key the caller set is left
            // untouched.
            if (keyIdx >= 0 && getSchema().getColsType()[keyIdx] == TYPE_LONG && tuple.isUndefined(keyIdx)) {
                tuple.setField(keyIdx, rowId);
            }
        } catch (SQLiteConstraintException e) {
            // The column index is parsed from SQLite's message, so callers can tell which field
            // broke the constraint.
            throw new ConstraintViolationException(e.getMessage(), getViolatedField(e.getMessage()));
        } catch (SQLException e) {
            throw new IOException("Insert into " + getName() + " failed: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void doUpdate(SQLiteDatabase db, Tuple tuple) throws IOException, ConstraintViolationException {
        Object key = tuple.getKey();
        if (key == null) {
            throw new IOException("Cannot update a row of " + getName() + " without its key");
        }
        // The key is left out of SET. Only assigned fields are written, so unassigned columns keep
        // their stored values.
        ContentValues values = toContentValues(tuple, false);
        if (values.size() == 0) {
            return;
        }
        try {
            // The count of updated rows is ignored, so updating a key that is not stored succeeds
            // silently.
            db.update(getName(), values, getKeyColName() + " = ?", new String[]{String.valueOf(key)});
        } catch (SQLiteConstraintException e) {
            throw new ConstraintViolationException(e.getMessage(), getViolatedField(e.getMessage()));
        } catch (SQLException e) {
            throw new IOException("Update of " + getName() + " failed: " + e.getMessage());
        }
    }

    private boolean doDelete(SQLiteDatabase db, Object key) throws IOException {
        try {
            return db.delete(getName(), getKeyColName() + " = ?", new String[]{String.valueOf(key)}) > 0;
        } catch (SQLException e) {
            throw new IOException("Delete on " + getName() + " failed: " + e.getMessage());
        }
    }

    /**
     * The fields of the tuple that were set, with or without the key.
     */
    private ContentValues toContentValues(Tuple tuple, boolean withKey) {
        ContentValues values = new ContentValues();
        String[] names = getSchema().getColsName();
        int keyIdx = getSchema().getKeyIndex();
        for (int i = 0; i < names.length; ++i) {
            // Unassigned fields are skipped. An assigned field without a value comes back null
            // below and is written as NULL.
            if ((i == keyIdx && !withKey) || !tuple.isAssigned(i)) {
                continue;
            }
            Object value = tuple.getFieldOrNullIfUndefined(i);
            if (value == null) {
                values.putNull(names[i]);
            } else if (value instanceof Long) {
                values.put(names[i], (Long) value);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(names[i], ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                // Booleans are stored as 1 or 0. Types not listed here, such as Integer, go
                // through toString: Integer 7 becomes "7", which an INTEGER column's affinity
                // stores as the number 7.
                values.put(names[i], ((Boolean) value).booleanValue() ? 1L : 0L);
            } else if (value instanceof byte[]) {
                values.put(names[i], (byte[]) value);
            } else {
                values.put(names[i], value.toString());
            }
        }
        return values;
    }

    /**
     * The index of the column named in an SQLite constraint message ("... failed: table.col"),
     * or -1.
     */
    private int getViolatedField(String msg) {
        // Example: in table items, the message "UNIQUE constraint failed: items.name (code 2067)"
        // gives the index of name, because the text after "items.name" starts with a space.
        // Columns are tried in schema order, and the first match wins.
        if (msg == null) {
            return -1;
        }
        String[] names = getSchema().getColsName();
        String prefix = getName() + ".";
        for (int i = 0; i < names.length; ++i) {
            if (msg.indexOf(prefix + names[i]) != -1) {
                String rest = msg.substring(msg.indexOf(prefix + names[i]) + prefix.length() + names[i].length());
                // && binds tighter than ||, so a match counts if nothing follows the name or the
                // next character is not a letter, digit or underscore. This keeps "name" from
                // matching "items.name2".
                if (rest.length() == 0 || !Character.isLetterOrDigit(rest.charAt(0)) && rest.charAt(0) != '_') {
                    return i;
                }
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ SQLTable

    public void addColumn(String colName, String sqlType) throws IOException {
        execSQL("ALTER TABLE " + getName() + " ADD COLUMN " + colName + " " + sqlType);
    }

    /**
     * The default value is written into the statement (SQLite takes no parameter there): as a
     * number when it is one, else as a quoted string.
     */
    public void addColumn(String colName, String sqlType, String defaultValue) throws IOException {
        // Example: a default of " 5 " becomes DEFAULT 5, while "abc" and "1.5" become the quoted
        // strings 'abc' and '1.5'.
        String literal;
        try {
            literal = String.valueOf(Long.parseLong(defaultValue.trim()));
        } catch (NumberFormatException e) {
            literal = DatabaseUtils.sqlEscapeString(defaultValue);
        }
        execSQL("ALTER TABLE " + getName() + " ADD COLUMN " + colName + " " + sqlType + " DEFAULT " + literal);
    }

    public void beginTransaction() {
        // The transaction belongs to the shared connection, so it covers writes to every table of
        // the same database made on this thread. begin and end must be paired on the same thread.
        openedDb().beginTransaction();
    }

    public void setTransactionSuccessful() {
        openedDb().setTransactionSuccessful();
    }

    public void endTransaction() {
        openedDb().endTransaction();
    }

    /**
     * The transaction methods cannot throw IOException, so a failure to open the database is
     * rethrown as IllegalStateException.
     */
    private SQLiteDatabase openedDb() {
        try {
            return getDb();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public void execSQL(String sql) throws IOException {
        try {
            // getDb makes sure the table exists before the statement runs.
            getDb().execSQL(sql);
        } catch (SQLException e) {
            throw new IOException("SQL on " + getName() + " failed: " + e.getMessage());
        }
    }
}
