package com.gallavio.storage;

/**
 * Describes the columns of a table: their names, their types (see Table.TYPE_*) and which one is
 * the key.
 */
public class TableSchema {

    private final String[] colsName;
    private final int[] colsType;
    private final int keyIndex;

    /**
     * The arrays are kept, not copied, and the getters return them, so changing one changes the
     * schema. keyIndex is not checked against the arity.
     */
    public TableSchema(String[] colsName, int[] colsType, int keyIndex) {
        if (colsName.length != colsType.length) {
            throw new IllegalArgumentException("Column names and types differ in number");
        }
        this.colsName = colsName;
        this.colsType = colsType;
        this.keyIndex = keyIndex;
    }

    public String[] getColsName() {
        return colsName;
    }

    public int[] getColsType() {
        return colsType;
    }

    /**
     * Index of the key column, or -1 when the schema has no key (a sub schema without it).
     */
    public int getKeyIndex() {
        return keyIndex;
    }

    public int getArity() {
        return colsName.length;
    }

    /**
     * Returns the index of the named column, or -1 if there is none.
     */
    public int getColIndex(String name) {
        // The comparison is case-sensitive, and with duplicate names the first one wins.
        for (int i = 0; i < colsName.length; ++i) {
            if (colsName[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the named column.
     *
     * @throws IllegalArgumentException if the schema has no such column
     */
    public int getColIndexOrThrow(String name) {
        int idx = getColIndex(name);
        if (idx == -1) {
            throw new IllegalArgumentException("Unknown column: " + name);
        }
        return idx;
    }

    /**
     * Builds a schema made of the given columns, in the given order. A column that this schema
     * does not have (a computed one, such as a count) is taken as a long.
     */
    public TableSchema createSubSchema(String[] cols) {
        // For example, columns (_id as key, name) with cols {"name", "count"} give types {type of
        // name, TYPE_LONG} and key index -1.
        int[] types = new int[cols.length];
        int subKeyIndex = -1;
        for (int i = 0; i < cols.length; ++i) {
            int idx = getColIndex(cols[i]);
            types[i] = idx == -1 ? Table.TYPE_LONG : colsType[idx];
            // The idx != -1 test matters when this schema has no key (keyIndex -1). Without it, an
            // unknown column would become the key.
            if (idx != -1 && idx == keyIndex) {
                subKeyIndex = i;
            }
        }
        return new TableSchema(cols, types, subKeyIndex);
    }
}
