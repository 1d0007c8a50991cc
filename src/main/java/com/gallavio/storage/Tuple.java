package com.gallavio.storage;

/**
 * One row of a table. Each field is undefined until it is set or read from a non null value;
 * when a row is written, only the fields that were set are stored.
 */
public class Tuple {

    private final TableSchema schema;
    private final Object[] values;
    /** True for the fields that were given a value, null included, since the tuple was made. */
    private final boolean[] assigned;

    public Tuple(TableSchema schema) {
        this.schema = schema;
        this.values = new Object[schema.getArity()];
        this.assigned = new boolean[schema.getArity()];
    }

    /**
     * A tuple for the row with the given key.
     */
    public Tuple(TableSchema schema, Object key) {
        this(schema);
        if (schema.getKeyIndex() < 0) {
            throw new IllegalArgumentException("The schema has no key column");
        }
        // The key goes through setField(int, Object), so an Integer key is stored as a Long and
        // counts as assigned.
        setField(schema.getKeyIndex(), key);
    }

    public TableSchema getTableSchema() {
        return schema;
    }

    /**
     * Returns the key value (a Long for every table of the app), or null if it is not known.
     */
    public Object getKey() {
        int idx = schema.getKeyIndex();
        // Null for a sub schema that has no key column.
        return idx < 0 ? null : values[idx];
    }

    public int getColIndexOrThrow(String name) {
        return schema.getColIndexOrThrow(name);
    }

    public boolean containsColumn(String name) {
        return schema.getColIndex(name) != -1;
    }

    public int getArity() {
        return values.length;
    }

    /**
     * Setting null leaves the field undefined but assigned, so writing the tuple stores null.
     */
    public void setField(int idx, String value) {
        values[idx] = value;
        assigned[idx] = true;
    }

    public void setField(int idx, long value) {
        values[idx] = Long.valueOf(value);
        assigned[idx] = true;
    }

    /**
     * Integral numbers are stored as Long, so they read back through getLongField.
     */
    public void setField(int idx, Object value) {
        // For example, Integer 7 becomes Long 7. Other types, Double included, are stored as
        // given.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = Long.valueOf(((Number) value).longValue());
        }
        values[idx] = value;
        assigned[idx] = true;
    }

    /**
     * True if the field has no value (never set, or null).
     */
    public boolean isUndefined(int idx) {
        // A field set to null counts as undefined, yet it is still assigned.
        return values[idx] == null;
    }

    /**
     * True if the field was given a value, possibly null, so that writing the tuple stores it.
     */
    public boolean isAssigned(int idx) {
        return assigned[idx];
    }

    /**
     * @throws IllegalStateException if the field is undefined
     */
    public String getStringField(int idx) {
        Object value = values[idx];
        if (value == null) {
            throw new IllegalStateException("Field " + schema.getColsName()[idx] + " is undefined");
        }
        return value.toString();
    }

    /**
     * @throws IllegalStateException if the field is undefined or is not a number
     */
    public Long getLongField(int idx) {
        Object value = values[idx];
        if (value == null) {
            throw new IllegalStateException("Field " + schema.getColsName()[idx] + " is undefined");
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        // For example, Double 2.9 gives 2 (truncated), and String " 42 " gives 42 after the trim.
        if (value instanceof Number) {
            return Long.valueOf(((Number) value).longValue());
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Field " + schema.getColsName()[idx] + " is not a number: " + value);
        }
    }

    public String getStringFieldOrNullIfUndefined(int idx) {
        return values[idx] == null ? null : getStringField(idx);
    }

    /**
     * Gives null only for a missing value; it still throws if the value is not a number.
     */
    public Long getLongFieldOrNullIfUndefined(int idx) {
        return values[idx] == null ? null : getLongField(idx);
    }

    public Object getFieldOrNullIfUndefined(int idx) {
        return values[idx];
    }

    public String toString() {
        StringBuffer res = new StringBuffer("{");
        String[] names = schema.getColsName();
        for (int i = 0; i < values.length; ++i) {
            if (i > 0) {
                res.append(", ");
            }
            // Null fields print as "undefined" whether or not they were assigned.
            res.append(names[i]).append('=').append(values[i] == null ? "undefined" : values[i].toString());
        }
        return res.append('}').toString();
    }
}
