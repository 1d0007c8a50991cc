package com.gallavio.android.controller;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.order.MediaOrderedView;

/**
 * Android specific QueryResultProvider.
 * It will be used to load the full data list of a source passed as parameter.
 */
public class AndroidFullSourceQueryResultProvider extends AndroidQueryResultProvider {

    private static final String TAG_LOG = AndroidFullSourceQueryResultProvider.class.getSimpleName();

    /**
     * Required by Parcelable so that Android can rebuild this provider when it is passed between
     * components.
     */
    public static final Parcelable.Creator<AndroidFullSourceQueryResultProvider> CREATOR = new Parcelable.Creator<AndroidFullSourceQueryResultProvider>() {
        public AndroidFullSourceQueryResultProvider createFromParcel(Parcel in) {
            return new AndroidFullSourceQueryResultProvider(in);
        }

        public AndroidFullSourceQueryResultProvider[] newArray(int size) {
            return new AndroidFullSourceQueryResultProvider[size];
        }
    };

    private int sourcePluginId;

    public MediaOrderedView provide(Object context) {
        // The source is looked up again by id on each call, because only the id crosses the Parcel
        // and the plugin itself does not.
        SourcePlugin sourcePlugin = AppInitializer.i((Context)context).getSourcePluginManager().getSourcePlugin(sourcePluginId);
        return sourcePlugin.createDetailedMediaOrderedView(sourcePlugin.getMetadataTable());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field is written after the superclass data, and the Parcel constructor reads it in
        // the same order; both sides must keep matching.
        super.writeToParcel(dest, flags);
        dest.writeInt(sourcePluginId);
    }

    /**
     * Constructor to generate a QueryResultProvider from a Parcel
     * @param in the Parcel to generate the object from
     */
    public AndroidFullSourceQueryResultProvider(Parcel in) {
        super(in);
        this.sourcePluginId = in.readInt();
    }

    /**
     * Constructor to generate a QueryResultProvider.
     *
     * @param sourcePluginId the id of the SourcePlugin
     */
    public AndroidFullSourceQueryResultProvider(int sourcePluginId) {
        this.sourcePluginId = sourcePluginId;
    }
}
