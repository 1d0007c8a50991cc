package com.gallavio.storage;

import java.io.IOException;

/**
 * A Table kept in an SQL database, which also offers schema changes, transactions and raw SQL.
 */
public abstract class SQLTable extends Table {

    protected SQLTable(String name, TableSchema schema) {
        super(name, schema);
    }

    /**
     * Adds a column to the stored table. It fails if the column is already there.
     *
     * @param sqlType an SQL type such as "integer" or "text"
     */
    public abstract void addColumn(String colName, String sqlType) throws IOException;

    /**
     * Adds a column whose existing rows get the given default value.
     */
    public abstract void addColumn(String colName, String sqlType, String defaultValue) throws IOException;

    public abstract void beginTransaction();

    public abstract void setTransactionSuccessful();

    public abstract void endTransaction() throws IOException;

    /**
     * Runs one SQL statement that returns no rows (for example CREATE INDEX).
     */
    public abstract void execSQL(String sql) throws IOException;
}
