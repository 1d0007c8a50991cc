package com.gallavio.storage;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A table of rows (Tuple) with named, typed columns, one of which is the key. Implementations
 * store it; this class holds the schema and the observers, which are told of each change after
 * it is done (prioritized observers first).
 */
public abstract class Table {

    /** Column types. */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_LONG = 1;
    /** A string compared without regard to case. */
    public static final int TYPE_STRING_NOCASE = 2;

    /**
     * One insert, update or delete of a list given to bulkOperations.
     */
    public class BulkOperation {

        /**
         * An inner, non-static class: it is built from a table instance, as table.new
         * BulkOperation(...).
         */
        public static final int INSERT = 0;
        public static final int UPDATE = 1;
        public static final int DELETE = 2;

        private final int type;
        private Tuple tuple;
        private Object deleteKey;

        /**
         * An INSERT or UPDATE of the given tuple.
         */
        public BulkOperation(int type, Tuple tuple) {
            // A DELETE carries only a key, so it is refused here. The tuple itself is not checked
            // for null.
            if (type != INSERT && type != UPDATE) {
                throw new IllegalArgumentException("A tuple goes with an insert or an update, not type " + type);
            }
            this.type = type;
            this.tuple = tuple;
        }

        /**
         * A DELETE of the row with the given key.
         */
        public BulkOperation(int type, Object deleteKey) {
            // A null key must be cast to Object. Otherwise new BulkOperation(DELETE, null) picks
            // the Tuple constructor, which refuses DELETE.
            if (type != DELETE) {
                throw new IllegalArgumentException("A key goes with a delete, not type " + type);
            }
            this.type = type;
            this.deleteKey = deleteKey;
        }

        public int getType() {
            return type;
        }

        /**
         * Null for a DELETE.
         */
        public Tuple getTuple() {
            return tuple;
        }

        /**
         * Null for an INSERT or UPDATE.
         */
        public Object getDeleteKey() {
            return deleteKey;
        }
    }

    /**
     * Thrown when a write breaks a constraint of the table (a unique column, a duplicated key).
     */
    public static class ConstraintViolationException extends Exception {
        /**
         * -1 when no single column is at fault.
         */
        private final int fieldIdx;

        public ConstraintViolationException(String msg, int fieldIdx) {
            super(msg);
            this.fieldIdx = fieldIdx;
        }

        /**
         * The index of the column at fault, or -1 if it is not known.
         */
        public int getFieldIdx() {
            return fieldIdx;
        }
    }

    /**
     * Thrown when a list of bulk operations fails; none of them is then applied.
     */
    public static class BulkOperationException extends Exception {
        public BulkOperationException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    private final String name;
    private final TableSchema schema;
    /**
     * Copy-on-write lists let an observer register or unregister from inside a notification
     * without breaking the running loop.
     */
    private final List<TableObserver> prioritizedObservers = new CopyOnWriteArrayList<TableObserver>();
    private final List<TableObserver> observers = new CopyOnWriteArrayList<TableObserver>();

    protected Table(String name, TableSchema schema) {
        this.name = name;
        this.schema = schema;
    }

    // ------------------------------------------------------------------ metadata

    public String getName() {
        return name;
    }

    public TableSchema getSchema() {
        return schema;
    }

    public int getArity() {
        return schema.getArity();
    }

    public String getColName(int idx) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to arity-1.
        return schema.getColsName()[idx];
    }

    public int getColIndexOrThrow(String colName) {
        return schema.getColIndexOrThrow(colName);
    }

    // ------------------------------------------------------------------ rows and filters

    /**
     * An empty row to insert; its key is set by insert when the table generates it.
     */
    public Tuple createNewRow() {
        return new Tuple(schema);
    }

    /**
     * A row for the given key, to update: only the fields set afterwards are written.
     */
    public Tuple createNewRow(Object key) {
        // Throws IllegalArgumentException if the schema has no key column.
        return new Tuple(schema, key);
    }

    public QueryFilter createQueryFilter() {
        return new QueryFilter();
    }

    public QueryFilter createQueryFilter(Object key) {
        return new QueryFilter(key);
    }

    public QueryFilter createQueryFilter(Vector keys) {
        return new QueryFilter(keys);
    }

    // ------------------------------------------------------------------ life cycle

    public abstract void open() throws IOException;

    public abstract void close() throws IOException;

    /**
     * Makes the stored table match the schema: creates it and adds the columns it lacks.
     */
    public abstract void checkMigration() throws IOException;

    // ------------------------------------------------------------------ queries

    public QueryResult query() throws IOException {
        return query(null);
    }

    public QueryResult query(QueryFilter filter) throws IOException {
        // Passes no filter and no order (-1), so the ascending flag has no effect.
        return query(filter, -1, true);
    }

    /**
     * @param orderColIdx the column to order by, or -1 for no order
     */
    public abstract QueryResult query(QueryFilter filter, int orderColIdx, boolean ascending) throws IOException;

    /**
     * Like query(filter), with a further raw SQL condition ANDed to the filter.
     */
    public abstract QueryResult queryWithRawSelection(QueryFilter filter, String selection) throws IOException;

    /**
     * A raw query, in the form of SQLiteQueryBuilder. A null tables means this table. The tuples
     * returned have the columns of the result, in order.
     */
    public abstract QueryResult query(String[] projection, Map<String, String> projectionMap,
                                      String selection, String[] selectionArgs, String tables,
                                      String groupBy, String having, String orderBy, String limit,
                                      boolean distinct) throws IOException;

    public abstract boolean contains(Object key) throws IOException;

    public abstract int getSize() throws IOException;

    // ------------------------------------------------------------------ writes

    /**
     * Inserts the tuple; a generated key is set into it.
     */
    public abstract void insert(Tuple tuple) throws IOException, ConstraintViolationException;

    /**
     * Tells the observers; use update(tuple, false) to leave them out.
     */
    public void update(Tuple tuple) throws IOException, ConstraintViolationException {
        update(tuple, true);
    }

    /**
     * Writes the set fields of the tuple into the row with its key.
     *
     * @param notify false to keep the observers from being told
     */
    public abstract void update(Tuple tuple, boolean notify) throws IOException, ConstraintViolationException;

    public abstract void delete(Object key) throws IOException;

    /**
     * Deletes every row the filter selects; observers are told of each deleted key.
     */
    public abstract void deleteMatching(QueryFilter filter) throws IOException;

    /**
     * Removes every row.
     */
    public abstract void reset() throws IOException;

    /**
     * Performs all the operations, or none if one fails; then tells the observers once.
     */
    public abstract void bulkOperations(List<BulkOperation> operations) throws IOException, BulkOperationException;

    // ------------------------------------------------------------------ observers

    public void registerObserver(TableObserver observer) {
        // Registering the same observer again does nothing. The two lists are checked separately,
        // so an observer registered both ways is told of each change twice.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * Registers an observer that is told of changes before the ordinary ones.
     */
    public void registerPrioritizedObserver(TableObserver observer) {
        if (!prioritizedObservers.contains(observer)) {
            prioritizedObservers.add(observer);
        }
    }

    /**
     * Removes the observer from both lists. An observer that was never registered is ignored.
     */
    public void unregisterObserver(TableObserver observer) {
        prioritizedObservers.remove(observer);
        observers.remove(observer);
    }

    private List<TableObserver> allObservers() {
        // This is a snapshot: prioritized observers first, then ordinary ones, each in
        // registration order. A change made while notifying applies from the next notification.
        List<TableObserver> res = new Vector<TableObserver>(prioritizedObservers);
        res.addAll(observers);
        return res;
    }

    /**
     * Implementations call this after the change is done. An exception from one observer ends the
     * loop, so the later observers are not told.
     */
    protected void notifyTupleInserted(Tuple tuple) {
        for (TableObserver o : allObservers()) {
            o.tupleInserted(tuple);
        }
    }

    protected void notifyTupleUpdated(Tuple tuple) {
        for (TableObserver o : allObservers()) {
            o.tupleUpdated(tuple);
        }
    }

    protected void notifyTupleDeleted(Object key) {
        for (TableObserver o : allObservers()) {
            o.tupleDeleted(key);
        }
    }

    protected void notifyTableReset() {
        for (TableObserver o : allObservers()) {
            o.tableReset();
        }
    }

    protected void notifyTableDropped() {
        for (TableObserver o : allObservers()) {
            o.tableDropped();
        }
    }

    protected void notifyOperationsPerformed(List<BulkOperation> ops) {
        for (TableObserver o : allObservers()) {
            o.operationsPerformed(ops);
        }
    }
}
