/*
 * On each alarm broadcast, checks whether AutoSyncService is already running and, if it is not,
 * scans for modified and deleted media items whenever an earlier timestamp exists. It then stores
 * the current time as the new baseline, saves the configuration and starts the service through
 * AutoSyncServiceHandler. A running service only produces a debug log entry.
 */
package com.gallavio.android.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.util.Log;

public class AutoSyncAlarmReceiver extends BroadcastReceiver {
    private static final String TAG_LOG = AutoSyncAlarmReceiver.class.getSimpleName();
    private Controller controller;
    private Configuration configuration;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "onReceive");
        }

        // When the service is running, the whole branch is skipped, so the stored timestamp stays
        // unchanged until a later alarm finds the service stopped.
        if (!isMyServiceRunning(context, AutoSyncService.class)) {
            controller = AppInitializer.i(context).getController();
            configuration = controller.getConfiguration();

            // A value of 0L means no baseline has been stored yet, so the first run skips the scan
            // and only records the current time.
            if (configuration.getLastItemModificationDate() != 0L) {

                SourcePluginManager sourcePluginManager = controller.getSourcePluginManager();

                MediaContentResolver mediaContentResolver = controller.getContentResolver();
                mediaContentResolver.getModifiedAndDeletedItems(sourcePluginManager, controller);
            }
            // Saved before the service starts, so the next alarm scans changes from this moment
            // onward.
            configuration.setLastItemModificationDate(System.currentTimeMillis());
            configuration.save();

            /*
             * The handler starts the service
             */
            AutoSyncServiceHandler autoSyncServiceHandler = new AutoSyncServiceHandler(context);
            autoSyncServiceHandler.startService();
        }
        else if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, AutoSyncService.class.getSimpleName() + 
                    " is still running, " + "no need for restart");
        }
    }

    /**
     * Compares the fully qualified class name against each running service entry, with
     * Integer.MAX_VALUE as the upper limit on entries returned.
     */
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
