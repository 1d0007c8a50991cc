/*
 * Extends MatrixCursor so that getType returns the type the caller supplied for each column index,
 * instead of working it out from the stored value.
 */
package com.gallavio.android.controller;

import android.database.MatrixCursor;

/**
 * A MatrixCursor where each column has an associated type of value
 */
public class TypedMatrixCursor extends MatrixCursor {

    private int[] columnsTypes;

    public TypedMatrixCursor(String[] columnNames, int[] columnsTypes) {
        super(columnNames);
        this.columnsTypes = columnsTypes;
    }

    public TypedMatrixCursor(String[] columnNames, int[] columnsTypes, int initialCapacity) {
        super(columnNames, initialCapacity);
        this.columnsTypes = columnsTypes;
    }

    @Override
    public int getType(int column) {
        // The types array needs one entry per column, and the current row does not affect the
        // result.
        return columnsTypes[column];
    }
}
