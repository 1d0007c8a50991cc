/*
 * Builds the family hub's item list as a cursor-backed query result, filtered by the search
 * string, and moves the cursor to the chosen item so that playback starts there. Instances are
 * rebuilt from a Parcel through CREATOR, which relies on the parent's Parcel constructor for the
 * stored state.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyMembers;
import com.gallavio.client.source.family.FamilyOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;

public class FamilyQueryResultProvider extends AndroidQueryResultProvider {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public FamilyQueryResultProvider createFromParcel(Parcel in) {
            return new FamilyQueryResultProvider(in);
        }

        public FamilyQueryResultProvider[] newArray(int size) {
            return new FamilyQueryResultProvider[size];
        }
    };

    public FamilyQueryResultProvider(Parcel in) {
        super(in);
    }

    public FamilyQueryResultProvider() {
        super();
    }

    @Override
    protected MediaOrderedView provide(Object context) {
        return null;
    }

    @Override
    public QueryResult provideQueryResult(Object context) {
        FamilyOrderedView ov = new FamilyOrderedView(new FamilyItemsMetadata(), new FamilyMembers());
        // CursorPlayback uses the media_type column to attach the family metadata table and to
        // pick a source plugin for each row. When there is no "id" column, it reads item ids from
        // _id.
        QueryResult queryResult = ov.getItems(new String[] {"_id", "media_type"}, getSearchStringFilter());
        // Move the cursor on the item clicked by the user, so that the playback is initialized
        // with the proper position.
        Cursor cursor = ((CursorQueryResult)queryResult).getCursor();
        AndroidDataUtils.seekId(cursor, getItemId(), "_id");
        return queryResult;
    }
}
