/*
 * Reacts to a camera broadcast for a new picture or video. It resolves the item's file path
 * through the content resolver and runs the file through a LocalOperationsHandler built on the
 * pictures or videos source plugin. When the handler reports the item as added or updated, it may
 * report the upload to the monitor framework and schedule a push sync. onReceive first stores the
 * context, controller, customization, configuration and plugin manager in fields, and the helper
 * methods read those fields, so they only work after that step. Afterwards it starts
 * AutoSyncService if it is not running, then records and saves the current time as the last item
 * modification date.
 */
package com.gallavio.android.source.media;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.services.AutoSyncService;
import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Simple BroadcastReceiver class to get a notification when the camera takes
 * a picture/video and manage the picture (according to the configuration)
 *
 */
public class CameraEventReceiver extends BroadcastReceiver {

    /**
     * Camera broadcast actions. findSource maps the two picture actions to the pictures plugin and
     * every other action, both video actions included, to the videos plugin.
     */
    private static final String CAMERA_ACTION_PRE_ICS = "com.android.camera.NEW_PICTURE";
    private static final String VIDEO_ACTION_PRE_ICS = "com.android.camera.NEW_VIDEO";

    private static final String CAMERA_ACTION_POST_ICS = "android.hardware.action.NEW_PICTURE";
    private static final String VIDEO_ACTION_POST_ICS = "android.hardware.action.NEW_VIDEO";

    private static final String TAG_LOG = CameraEventReceiver.class.getSimpleName();

    /**
     * Set at the start of each onReceive. isMyServiceRunning and triggerC2SPushSynchronization
     * read these fields instead of taking parameters.
     */
    private Context context;
    private Controller controller;
    private Customization customization;
    private Configuration configuration;
    private SourcePluginManager sourcePluginManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        controller = AppInitializer.i(context).getController();
        customization = controller.getCustomization();
        configuration = controller.getConfiguration();
        sourcePluginManager = controller.getSourcePluginManager();

        // While a credentials check is pending, everything except saving the modification date
        // below is skipped.
        if (!configuration.getCredentialsCheckPending()) {

            MediaSourcePlugin sourcePlugin = findSource(intent.getAction());

            // A null data Uri, or a lookup that yields no path, ends the call here, so the
            // modification date is not saved for this broadcast.
            String path = getRealPathFromURI(intent.getData(), context);
            if (path == null) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG,
                            "For some reason we are not able to get " +
                                    "the path to the file, giving up...");
                }
                return;
            }

            File file = new File(path);

            // Combines the plugin's metadata with a digital-life constraint and an excluded-items
            // constraint. The returned code tells whether the file was added or updated to the
            // digital life.
            LocalOperationsHandler operationHandler = new LocalOperationsHandler(
                    sourcePlugin.getMediaMetadata(),
                    sourcePlugin,
                    new SourceDigitalLifeConstraint(sourcePlugin,controller.getBandwidthSaverController(), false),
                    new SourceExcludedItemsConstraint(sourcePlugin));
            int operationResult =
                    operationHandler.handleAddOrUpdateOperation(file);

            // 1: item to upload, 2: item to update
            boolean itemToUpload = (operationResult == LocalOperationsHandler.OPERATION_RESULT_ADDED_TO_DIGITAL_LIFE ||
                                    operationResult == LocalOperationsHandler.OPERATION_RESULT_UPDATED_TO_DIGITAL_LIFE);

            if (itemToUpload) {
                // Nothing is uploaded or synced for a source whose config is disabled, even when
                // the handler accepted the item.
                if (sourcePlugin.getConfig().getEnabled()) {
                    if (configuration.getCredentialsCheckPending()) {
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Ignoring change because user is not logged in");
                        }
                    }  else {

                        // Send event to the monitor framework...
                        if (operationResult == 1 &&
                            controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
                            if (Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "Monitor enabled: Selective upload action flow started");
                            }
                            // Reached only for the added result (1) when monitoring is allowed.
                            // The event tag, the parameter keys and the mode value are all looked
                            // up as localized strings.
                            Localization localization = controller.getLocalization();
                            String tag = localization.getLanguage("monitor_tag_upload");
                            Bundle parameters = new Bundle();
                            parameters.putString(localization.getLanguage("monitor_tag_item"), sourcePlugin.getTag());
                            parameters.putString(localization.getLanguage("monitor_tag_mode"), localization.getLanguage("monitor_tag_upload_auto"));
                            if (Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "Monitor enabled: " + tag + ", parameters: " + parameters.toString());
                            }
                            // A new MonitorHelper is built for each event from the current
                            // customization.
                            MonitorHelper monitorHelper = new MonitorHelper(controller.getCustomization());
                            Monitor monitor = monitorHelper.getMonitor();
                            monitor.sendEvent(context, tag, parameters);
                        }

                        // A push sync is scheduled only in automatic mode. Otherwise the accepted
                        // item waits for a manual sync.
                        if (isAutoSyncEnabled()) {
                            triggerC2SPushSynchronization(sourcePlugin);
                        } else {
                            if (Log.isLoggable(Log.TRACE)) {
                                Log.trace(TAG_LOG, "Do not fire a refresh because sync mode is manual or source disabled");
                            }
                        }

                    }
                }
            }

            // Starting AutoSyncService
            if (isMyServiceRunning(AutoSyncService.class) == false) {
                // Runs whenever the service is not already running, whether or not this item was
                // accepted for upload.
                AutoSyncServiceHandler serviceHandler = new AutoSyncServiceHandler(context);
                serviceHandler.startService();

                // A stored date of 0 is treated as no previous reference point, so the scan for
                // modified or deleted items is skipped.
                if (configuration.getLastItemModificationDate() != 0) {

                    // Get the MediaContentResolver and look if some items has been modified or deleted.
                    MediaContentResolver contentResolver = controller.getContentResolver();
                    // The scan covers every source the plugin manager holds, not just the one that
                    // received this item.
                    contentResolver.getModifiedAndDeletedItems(sourcePluginManager, controller);
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG,AutoSyncService.class.getSimpleName()+" is still running, no need for restart");
                }
            }
        }

        // Save the last item modification date
        configuration.setLastItemModificationDate(System.currentTimeMillis());
        // Persists the timestamp even when the credentials check is pending. The stored value then
        // serves as the reference for the scan on a later service start.
        configuration.save();
    }

    /**
     * Uses the context field set by onReceive. It matches the fully qualified class name against
     * the component class of each running service the platform reports, and Integer.MAX_VALUE asks
     * for the whole list.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the auto sync mode is enabled.
     */
    protected boolean isAutoSyncEnabled() {
        // Sync mode 0 counts as automatic, and any other value counts as manual.
        return (configuration.getSyncMode() == 0);
    }

    /**
     * Reads the DATA column of the first row the query returns. If the query or the read throws,
     * it falls back to the Uri's own path component. It returns null for a null Uri or when the
     * query returns no cursor, and the cursor is closed on every path.
     */
    public String getRealPathFromURI(Uri contentUri, Context context) {
        if (contentUri == null) {
            return null;
        }
        Cursor cursor = null;
        String result = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int column_index =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            }
        } catch (Exception ex) {
            result = contentUri.getPath();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The action must be non-null, because equals is called on it.
     */
    private boolean isPictureEVent(String action) {
        boolean isPicture = false;

        // check if it is a picture
        if (action.equals(CAMERA_ACTION_PRE_ICS) ||
                action.equals(CAMERA_ACTION_POST_ICS))   {
            isPicture = true;
        }

        return isPicture;
    }

    /**
     * Triggers the C2S push synchronization
     */
    protected void triggerC2SPushSynchronization(MediaSourcePlugin sourcePlugin) {
        // When the customization flag is set, every enabled and working source is queued, not only
        // the source that received the item. All queued sources are passed to the service handler
        // with the "push" label and the delay taken from customization.
        Vector<RefreshablePlugin> refreshablePluginsToSync = new Vector<RefreshablePlugin>();
        if (customization.getTriggerC2SPushForAllSources()) {
            for (Enumeration<SourcePlugin> sourcesEnum = controller.getSourcePluginManager().getEnabledAndWorkingSources();
                 sourcesEnum.hasMoreElements();) {
                SourcePlugin source = sourcesEnum.nextElement();
                refreshablePluginsToSync.add(source);
            }
        } else {
            refreshablePluginsToSync.add(sourcePlugin);
        }

        int delay = customization.getC2SPushDelay();

        AutoSyncServiceHandler serviceHandler = new AutoSyncServiceHandler(context);
        serviceHandler.startSync("push",refreshablePluginsToSync,delay);
    }

    /**
     * Any action that is not a picture action selects the videos plugin. The result is cast to
     * MediaSourcePlugin.
     */
    private MediaSourcePlugin findSource(String action) {
        MediaSourcePlugin sourcePlugin = null;
        if (isPictureEVent(action)) {
            sourcePlugin = (MediaSourcePlugin)sourcePluginManager.getSourcePlugin(SourcePluginManager.PICTURES_ID);
        } else {
            sourcePlugin = (MediaSourcePlugin)sourcePluginManager.getSourcePlugin(SourcePluginManager.VIDEOS_ID);
        }

        return sourcePlugin;
    }
}
