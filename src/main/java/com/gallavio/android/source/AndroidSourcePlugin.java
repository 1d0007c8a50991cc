/*
 * Gives the Android source plugins their shared defaults. The context comes from the platform
 * environment singleton, and the provider URI is stored for subclasses to set. The creation hooks
 * of SourcePlugin are answered with Android classes: an intent-based item player and thumbnail
 * views built by reflection. Subclasses override only the hooks they need, such as accountCreated,
 * geolocation or origins.
 */
package com.gallavio.android.source;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.android.source.pim.calendar.CalendarManager;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.syncml.protocol.DataStore;

import java.util.Vector;

/**
 * A source plugin living on Android: it reaches the application context through the platform
 * environment, knows the content provider URI where its items are kept on the device, and is told
 * when the app's native account is created. The media plugins and the calendar plugin extend it.
 */
public abstract class AndroidSourcePlugin extends SourcePlugin {

    /**
     * The content provider URI of the items of this source (media store collection, calendar
     * events); null until the plugin sets it up.
     */
    private Uri providerUri;

    public AndroidSourcePlugin(int id, String tag) {
        super(id, tag);
    }

    /**
     * @return the application context; the platform environment must have been initialised.
     */
    public Context getAppContext() {
        // The cast holds only while the environment instance is the Android implementation; any
        // other implementation fails with ClassCastException.
        return ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
    }

    public Uri getProviderUri() {
        return providerUri;
    }

    /**
     * Protected, so only the plugin itself fixes its collection; until then getProviderUri returns
     * null.
     */
    protected void setProviderUri(Uri providerUri) {
        this.providerUri = providerUri;
    }

    /**
     * Called once the app's native account has been added to the device. Sources whose items
     * live under that account (the calendar) override it; the others have nothing to set up.
     *
     * @param accountName the name of the new account
     * @param accountType the type of the new account
     */
    public void accountCreated(String accountName, String accountType) {
    }

    /**
     * Creates the data store that describes this source in the device info sent to a SyncML
     * server.
     *
     * @param name the local URI of the source
     * @param mime the content type of its items
     * @param version the version of that content type
     * @param calendarManager the manager of the native store the items are kept in; the data
     *        store describes the source by its URI and content type only
     */
    protected DataStore createDataStore(String name, String mime, String version,
                                        CalendarManager calendarManager) {
        return new DataStore(name, mime, version);
    }

    /**
     * Items of an Android source are played by an app of the device, through an intent; the music
     * source has a player of its own.
     */
    @Override
    protected ItemPlayer createItemPlayer() {
        // Each call builds a new player that starts idle.
        return new AndroidItemPlayer(controller, this, ItemPlayer.STATUS_IDLE);
    }

    /**
     * @return false: a source knows where its items were taken only if it says so.
     */
    @Override
    public boolean haveGeolocalization() {
        return false;
    }

    /**
     * @return no third party origin; sources that import items from other services list theirs.
     */
    @Override
    public Vector<String> getSupportedOrigins() {
        // A new empty Vector on every call, so a caller that adds to it changes no shared list.
        return new Vector<String>();
    }

    /**
     * The Android thumbnail views take the activity they are shown in, whether they are the
     * summary (home bar) kind, and whether detailed views have rounded corners.
     */
    @Override
    protected ThumbnailView createSummaryThumbnailViewNewInstance(Class thumbnailViewClass, Screen screen,
            boolean useRoundedCornersInDetailViewThumbnail) throws Exception {
        // Summary views pass true and detailed views pass false; both pass the rounded-corner flag
        // through unchanged.
        return newThumbnailView(thumbnailViewClass, screen, true, useRoundedCornersInDetailViewThumbnail);
    }

    @Override
    protected ThumbnailView createDetailedThumbnailViewNewInstance(Class thumbnailViewClass, Screen screen,
            boolean useRoundedCornersInDetailViewThumbnail) throws Exception {
        return newThumbnailView(thumbnailViewClass, screen, false, useRoundedCornersInDetailViewThumbnail);
    }

    /**
     * The view class needs a public constructor taking exactly (Activity, Boolean, Boolean), as
     * MediaThumbnailView has; otherwise getConstructor throws NoSuchMethodException, which reaches
     * the caller. The screen's UI object must be an Activity, or the cast fails. The booleans are
     * boxed to match those declared parameter types.
     */
    private static ThumbnailView newThumbnailView(Class<?> thumbnailViewClass, Screen screen, boolean summary,
            boolean roundedCorners) throws Exception {
        return (ThumbnailView) thumbnailViewClass.getConstructor(Activity.class, Boolean.class, Boolean.class)
                .newInstance((Activity) screen.getUiScreen(), Boolean.valueOf(summary), Boolean.valueOf(roundedCorners));
    }
}
