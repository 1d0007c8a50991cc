/*
 * Turns app requests into Intents addressed to AutoSyncService and hands them to the stored
 * Context, so the actual syncing and monitoring happen in the service. Each request builds a fresh
 * Intent from getAutoSyncServiceIntent, tags it with an "OPERATION" extra naming the command, adds
 * that command's arguments as extras, and calls startService. stopService stops the same target
 * instead. The class keeps no state beyond the Context, so calls need no particular order on this
 * side, though startService does nothing while a credentials check is pending.
 */
package com.gallavio.android.services;

import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.util.Log;

import java.util.Vector;

public class AutoSyncServiceHandler {

    private static final String TAG_LOG = AutoSyncServiceHandler.class.getSimpleName();

    /**
     * Used to address each service Intent, to start or stop the service, and to reach
     * AppInitializer in startService.
     */
    private Context context;
    
    public AutoSyncServiceHandler(Context context) {
        this.context = context;
    }
    
    public void startSync(String syncMode, Vector<RefreshablePlugin> refreshablePlugins) {
        // Delegates with a delay of 0, which the service receives under "DELAY".
        startSync(syncMode, refreshablePlugins, 0);
    }
    
    public void startSync(String syncMode, Vector<RefreshablePlugin> refreshablePlugins, int delay) {
        Intent serviceIntent = getAutoSyncServiceIntent();
        serviceIntent.putExtra("OPERATION", "com.gallavio.android.START_SYNC");

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startSync " + refreshablePlugins.size());
        }

        // Only plugin ids travel in the Intent, as an int array in the Vector's order; plugins
        // with ids 3 and 7 give [3, 7]. An empty Vector sends an empty array.
        int[] pluginsId = new int[refreshablePlugins.size()];
        for (int i=0;i<refreshablePlugins.size(); ++i) {
            RefreshablePlugin refreshablePlugin = refreshablePlugins.elementAt(i);
            
            int id = refreshablePlugin.getId();
            pluginsId[i] = id;
            
        }
        serviceIntent.putExtra("REFRESHABLE_PLUGINS_ID", pluginsId);
        serviceIntent.putExtra("SYNC_MODE", syncMode);
        serviceIntent.putExtra("DELAY", delay);
        
        // Each startService call delivers this Intent to the service, whether or not it is already
        // running.
        context.startService(serviceIntent);
    }
    
    public void startMonitoringUri(String uri, int sourceId) {
        Intent serviceIntent = getAutoSyncServiceIntent();
        serviceIntent.putExtra("OPERATION",
                "com.gallavio.android.START_MONITORING_URI");
        serviceIntent.putExtra("URI", uri);
        serviceIntent.putExtra("SOURCE_ID", sourceId);
        
        context.startService(serviceIntent);
    }
    
    public void startMonitoringDirectories(String[] directories, int sourceId) {
        Intent serviceIntent = getAutoSyncServiceIntent();
        serviceIntent.putExtra("OPERATION",
                "com.gallavio.android.START_MONITORING_DIRECTORIES");
        serviceIntent.putExtra("DIRECTORIES", directories);
        serviceIntent.putExtra("SOURCE_ID", sourceId);
        
        context.startService(serviceIntent);
    }

    /**
     * The explicit class and the action name both point at AutoSyncService. Every request method,
     * and stopService, builds its Intent here, so overriding this method retargets all of them.
     */
    protected Intent getAutoSyncServiceIntent() {
        Intent serviceIntent = new Intent(context, AutoSyncService.class);
        serviceIntent.setAction(AutoSyncService.class.getCanonicalName());
        return serviceIntent;
    }

    /**
     * Unlike the start variant, no source id is sent; the directory paths alone identify what to
     * stop.
     */
    public void stopMonitoringDirectories(String[] directories) {
        Intent serviceIntent = getAutoSyncServiceIntent();
        serviceIntent.putExtra("OPERATION",
                "com.gallavio.android.STOP_MONITORING_DIRECTORIES");
        serviceIntent.putExtra("DIRECTORIES", directories);
        
        context.startService(serviceIntent);
    }

    public void startMonitoringSubfolders(String directory, int sourceId) {
        Intent serviceIntent = getAutoSyncServiceIntent();
        serviceIntent.putExtra("OPERATION",
                "com.gallavio.android.START_MONITORING_SUBFOLDERS");
        serviceIntent.putExtra("DIRECTORY", directory);
        serviceIntent.putExtra("SOURCE_ID", sourceId);
        
        context.startService(serviceIntent);
        
    }

    public void stopMonitoringSubfolders(String directory) {
        Intent serviceIntent = getAutoSyncServiceIntent();
        serviceIntent.putExtra("OPERATION",
                "com.gallavio.android.STOP_MONITORING_SUBFOLDERS");
        serviceIntent.putExtra("DIRECTORY", directory);
        
        context.startService(serviceIntent);
        
    }

    /**
     * Sends only the operation, with no arguments.
     */
    public void logMonitoredDirectories() {
        Intent serviceIntent = getAutoSyncServiceIntent();
        serviceIntent.putExtra("OPERATION",
                "com.gallavio.android.LOG_MONITORED_DIRECTORIES");

        context.startService(serviceIntent);
    }

    public void logMonitoredUris() {
        Intent serviceIntent = getAutoSyncServiceIntent();
        serviceIntent.putExtra("OPERATION",
                "com.gallavio.android.LOG_MONITORED_URIS");

        context.startService(serviceIntent);
    }

    /**
     * Only the service target matters here, so no extras are added.
     */
    public void stopService() {
        Intent serviceIntent = getAutoSyncServiceIntent();
        context.stopService(serviceIntent);
    }

    public void startService() {
        // The configuration is read at call time, so the pending flag reflects its current value.
        AppInitializer init = AppInitializer.i(context);
        Configuration configuration = init.getConfiguration();
        
        // The service is not started while the credentials check is still pending.
        if (!configuration.getCredentialsCheckPending()) {
            // This Intent carries no OPERATION extra; it only starts the service.
            Intent serviceIntent = getAutoSyncServiceIntent();
            context.startService(serviceIntent);
        }
    }
}
