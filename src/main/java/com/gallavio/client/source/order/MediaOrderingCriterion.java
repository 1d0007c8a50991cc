package com.gallavio.client.source.order;

/**
 * How a media view is sorted: by an order column (an SQL sort expression), optionally preceded by
 * a special column whose items with (or without) a special value come first.
 */
public class MediaOrderingCriterion {

    public final String orderColumn;
    public final String specialColumn;
    /**
     * Boxed so it can be null; the one-argument constructor leaves column and value both null.
     */
    public final Long specialValue;
    public final boolean specialValueGoesFirst;

    public MediaOrderingCriterion(String orderColumn) {
        this(orderColumn, null, null, false);
    }

    public MediaOrderingCriterion(String orderColumn, String specialColumn, long specialValue,
                                  boolean specialValueGoesFirst) {
        // Boxing a primitive never yields null, so this constructor always carries a value.
        this(orderColumn, specialColumn, Long.valueOf(specialValue), specialValueGoesFirst);
    }

    private MediaOrderingCriterion(String orderColumn, String specialColumn, Long specialValue,
                                   boolean specialValueGoesFirst) {
        this.orderColumn = orderColumn;
        this.specialColumn = specialColumn;
        this.specialValue = specialValue;
        this.specialValueGoesFirst = specialValueGoesFirst;
    }

    /**
     * Only the column counts: a null column with a non-null value still means no special column.
     */
    public boolean hasSpecialColumn() {
        return specialColumn != null;
    }

    @Override
    public String toString() {
        return "MediaOrderingCriterion[orderColumn=" + orderColumn + ", specialColumn=" + specialColumn
                + ", specialValue=" + specialValue + ", specialValueGoesFirst=" + specialValueGoesFirst + "]";
    }
}
