/*
 * Holds a fixed list of item ids and turns it into a one-column cursor query result, with one row
 * per id in list order. writeToParcel writes the ids after the parent's state, and the
 * package-private Parcel constructor, called by CREATOR, reads them back in the same order.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.gallavio.android.AndroidUtils;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class ItemIdArrayQueryResultProvider extends AndroidQueryResultProvider {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ItemIdArrayQueryResultProvider createFromParcel(Parcel in) {
            return new ItemIdArrayQueryResultProvider(in);
        }

        public ItemIdArrayQueryResultProvider[] newArray(int size) {
            return new ItemIdArrayQueryResultProvider[size];
        }
    };

    private final Vector<Long> itemsId;

    public ItemIdArrayQueryResultProvider(Vector<Long> itemsId) {
        super();
        this.itemsId = itemsId;
    }

    @Override
    protected MediaOrderedView provide(Object context) {
        return null;
    }

    @Override
    public QueryResult provideQueryResult(Object context) {
        // Declaring the _id column as FIELD_TYPE_INTEGER makes getType report an integer for it.
        // The number of rows is known in advance, so it is passed as the initial capacity.
        TypedMatrixCursor cursor = new TypedMatrixCursor(new String[] { BaseColumns._ID }, new int[] {Cursor.FIELD_TYPE_INTEGER}, itemsId.size());
        Object[] rowValues = new Object[1];
        for(Long id : itemsId) {
            // One array is reused for every row. addRow copies its values into the cursor, so
            // overwriting the array on the next pass leaves earlier rows unchanged.
            rowValues[0] = id;
            cursor.addRow(rowValues);
        }
        return new CursorQueryResult(cursor);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        Long[] ids = new Long[itemsId.size()];
        itemsId.toArray(ids);
        dest.writeLongArray(AndroidUtils.toPrimitive(ids, -1L));
    }

    ItemIdArrayQueryResultProvider(Parcel in) {
        super(in);
        this.itemsId = new Vector<Long>();
        List<Long> ids = Arrays.asList(AndroidUtils.toObject(in.createLongArray()));
        this.itemsId.addAll(ids);
    }
}
