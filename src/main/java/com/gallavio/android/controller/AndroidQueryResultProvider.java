/*
 * Rebuilds a cursor query over a media view and carries its filters across Android parcels.
 * provideQueryResult asks the subclass's provide for a MediaOrderedView, queries it with the
 * current label, folder, service and search filters, and leaves the cursor on the row of the
 * current item id. writeToParcel and the Parcel constructor form a pair whose field order must
 * match exactly: item id, two search strings, then an optional folder, an optional label and a
 * service name. Subclasses append their own fields after these.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.StringUtil;

import java.io.IOException;

public abstract class AndroidQueryResultProvider extends QueryResultProvider implements Parcelable {

    private final String TAG_LOG =
            AndroidQueryResultProvider.class.getCanonicalName();

    private final String NO_SERVICE = "NO_SERVICE";

    @Override
    public QueryResult provideQueryResult(Object userData) {
        MediaOrderedView myView = provide(userData);
        QueryResult queryResult = null;
        try {
            // Only the id column is requested. If getItems throws IOException, the stack trace is
            // printed and null is returned, because queryResult is still unassigned.
            queryResult = myView.getItems(new String[]{"id"}, null, null,
                    getLabelFilter(), getFolderFilter(), getServiceFilter(), getSearchStringFilter(), getSearchFilter());

            // Moving the cursor to the correct row
            Cursor cursor = ((CursorQueryResult) queryResult).getCursor();
            // Positions the cursor at getItemId(). The cursor comes from casting the result to
            // CursorQueryResult, so any other QueryResult type fails with ClassCastException.
            AndroidDataUtils.seekId(cursor, getItemId());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return queryResult;
    }

    public AndroidQueryResultProvider() {
    }

    public AndroidQueryResultProvider(Parcel in) {
        setItemId(in.readLong());
        setSearchStringFilter(in.readString());
        setSearchFilter(in.readString());
        // -1 marks an absent folder, and then no name follows, mirroring the else branch of
        // writeToParcel; any other id is followed by the folder name.
        Long id = in.readLong();
        if(!id.equals(-1L)) {
            Long folderId = id;
            String folderName = in.readString();
            setFolderFilter(new Folder(folderId, folderName) );
        }
        // Same -1 convention for the label: a present label is followed by guid, name, set id and
        // origin, in that order.
        id = in.readLong();
        if(!id.equals(-1L)) {
            Long labelId = id;
            String labelGuid = in.readString();
            String labelName = in.readString();
            Long setId = Long.valueOf(in.readLong());
            String setOrigin = in.readString();
            setLabelFilter(new Label(labelId, labelGuid, labelName, setId, setOrigin));
        }
        String serviceName = in.readString();
        // A null or empty name, or the NO_SERVICE marker, leaves the service filter unset.
        if(StringUtil.isNotNullNorEmpty(serviceName) && !serviceName.equals(NO_SERVICE)) {
            Service service = new Service();
            service.setServiceName(serviceName);
            setServiceFilter(service);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getItemId());
        dest.writeString(getSearchStringFilter());
        dest.writeString(getSearchFilter());
        if(getFolderFilter() != null) {
            dest.writeLong(getFolderFilter().getId());
            dest.writeString(getFolderFilter().getName());
        } else {
            // Only the -1 id is written, with no name, so the reader must check the id before
            // reading any further folder field.
            Long notValidId = -1L;
            dest.writeLong(notValidId);
        }
        if(getLabelFilter() != null) {
            dest.writeLong(getLabelFilter().getId());
            dest.writeString(getLabelFilter().getGuid());
            dest.writeString(getLabelFilter().getName());
            dest.writeLong(getLabelFilter().getSetId());
            dest.writeString(getLabelFilter().getOrigin());
        } else {
            Long notValidId = -1L;
            dest.writeLong(notValidId);
        }
        if(getServiceFilter() != null) {
            dest.writeString(getServiceFilter().getServiceName());
        } else {
            // A missing service is written as the NO_SERVICE marker, which the Parcel constructor
            // turns back into no service filter.
            dest.writeString(NO_SERVICE);
        }
    }
}
