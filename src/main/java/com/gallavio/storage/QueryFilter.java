package com.gallavio.storage;

import java.util.Vector;

/**
 * Selects rows of a table: by key (one key or a list of keys) and by column values, all
 * conditions together (AND). It may also restrict the columns read (projection).
 */
public class QueryFilter {

    /** Operators of setValueFilter. */
    public static final int EQUAL     = 0;
    public static final int NOT_EQUAL = 1;
    /** SQL LIKE: '%' and '_' are wildcards, and the match ignores the case of ASCII letters. */
    public static final int LIKE      = 6;
    public static final int NOT_LIKE  = 7;

    /**
     * One condition on a column value.
     */
    public static class ValueFilter {
        private final int colIdx;
        private final int operator;
        private final Object value;

        public ValueFilter(int colIdx, int operator, Object value) {
            this.colIdx = colIdx;
            this.operator = operator;
            this.value = value;
        }

        public int getColIdx() {
            return colIdx;
        }

        public int getOperator() {
            return operator;
        }

        public Object getValue() {
            return value;
        }
    }

    /** Null when rows are not selected by key. */
    private Vector<Object> keys;
    private final Vector<ValueFilter> valueFilters = new Vector<ValueFilter>();
    private String[] projection;

    public QueryFilter() {
    }

    public QueryFilter(Object key) {
        keys = new Vector<Object>(1);
        keys.addElement(key);
    }

    @SuppressWarnings("unchecked")
    public QueryFilter(Vector keys) {
        this.keys = new Vector<Object>(keys);
    }

    /**
     * Adds a condition on a column value. Each condition is ANDed with the others; the second
     * argument is accepted as callers pass it and does not change that.
     *
     * @param colIdx index of the column in the table
     * @param flag kept for the callers; every condition is required
     * @param operator one of EQUAL, NOT_EQUAL, LIKE, NOT_LIKE
     * @param value the value to compare with
     */
    public void setValueFilter(int colIdx, boolean flag, int operator, Object value) {
        if (operator != EQUAL && operator != NOT_EQUAL && operator != LIKE && operator != NOT_LIKE) {
            throw new IllegalArgumentException("Unknown filter operator " + operator);
        }
        valueFilters.addElement(new ValueFilter(colIdx, operator, value));
    }

    /**
     * Restricts the columns read; the other fields of the returned tuples stay undefined.
     */
    public void setProjection(String[] projection) {
        this.projection = projection;
    }

    public String[] getProjection() {
        return projection;
    }

    /**
     * The keys to select, or null when the filter does not select by key.
     */
    public Vector<Object> getKeys() {
        return keys;
    }

    public Vector<ValueFilter> getValueFilters() {
        return valueFilters;
    }
}
