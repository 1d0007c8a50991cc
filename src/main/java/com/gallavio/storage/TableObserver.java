package com.gallavio.storage;

import java.util.List;

/**
 * Told by a Table of every change made through it, after the change is done.
 */
public interface TableObserver {

    /**
     * Each call runs on the thread that made the change, after it is done.
     */
    void tupleInserted(Tuple tuple);

    void tupleUpdated(Tuple tuple);

    void tupleDeleted(Object key);

    void tableReset();

    void tableDropped();

    /**
     * Called once after a whole list of bulk operations has been performed.
     */
    void operationsPerformed(List<Table.BulkOperation> ops);
}
