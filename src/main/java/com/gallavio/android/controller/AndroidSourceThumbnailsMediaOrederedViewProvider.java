/*
 * Parcelable query-result provider that rebuilds a source plugin's summary media view from the
 * plugin id alone. The parcel carries the base class's filter fields followed by the plugin id as
 * an int. writeToParcel appends the id after super.writeToParcel, and the Parcel constructor reads
 * it after super(in), so the two orders must stay in step.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.storage.Table;

public class AndroidSourceThumbnailsMediaOrederedViewProvider extends AndroidQueryResultProvider {

    private static final String TAG_LOG = AndroidSourceThumbnailsMediaOrederedViewProvider.class
            .getSimpleName();

    /**
     * Android uses CREATOR to rebuild instances from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AndroidSourceThumbnailsMediaOrederedViewProvider createFromParcel(Parcel in) {
            return new AndroidSourceThumbnailsMediaOrederedViewProvider(in);
        }

        public AndroidSourceThumbnailsMediaOrederedViewProvider[] newArray(int size) {
            return new AndroidSourceThumbnailsMediaOrederedViewProvider[size];
        }
    };

    private int sourcePluginId;

    public MediaOrderedView provide(Object userData) {
        // userData must be a Context. The plugin is looked up by id through the AppInitializer for
        // that context, and the plugin's metadata table backs the returned summary view.
        Context appContext = (Context) userData;
        AppInitializer appInitializer = AppInitializer.i(appContext);
        SourcePlugin sp = appInitializer.getSourcePluginManager().getSourcePlugin(sourcePluginId);
        Table table = sp.getMetadataTable();
        return sp.createSummaryMediaOrderedView(table);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(sourcePluginId);
    }

    public AndroidSourceThumbnailsMediaOrederedViewProvider(Parcel in) {
        super(in);
        sourcePluginId = in.readInt();
    }

    public AndroidSourceThumbnailsMediaOrederedViewProvider(int sourcePluginId) {
        this.sourcePluginId = sourcePluginId;
    }
}
