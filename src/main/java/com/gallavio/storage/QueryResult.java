package com.gallavio.storage;

/**
 * The rows returned by a table query, read one Tuple at a time.
 */
public interface QueryResult {

    boolean hasMoreElements();

    Tuple nextElement();

    /**
     * The total number of rows, whatever the current position.
     */
    int getCount();

    /**
     * Releases the result; it must not be read afterwards.
     */
    void close();
}
