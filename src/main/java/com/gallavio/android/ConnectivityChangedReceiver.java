/*
 * Reacts to a connectivity broadcast in three steps: it decides whether an automatic upload can
 * start, it updates the roaming saver notification, and it forwards the network state on the bus.
 * It takes the controller, plugin manager and configuration from the shared AppInitializer. It
 * then builds one AndroidNetworkStatus that every later check reads. A refreshable plugin is
 * picked only when the bandwidth saver rule allows the current connection and its sync source's
 * change tracker reports new items. All picked plugins go together to AutoSyncServiceHandler under
 * the "push" label. The roaming check and the bus message run whether or not a sync was started.
 */
package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Receiver invoked as a result of a connectivity change
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {
    
    /**
     * Tag for log messages, taken from the simple class name.
     */
    private static final String TAG_LOG = ConnectivityChangedReceiver.class.getSimpleName();
    
    /**
     * Guards the plugin scan and the sync start, so overlapping calls on this receiver instance
     * cannot interleave them.
     */
    private final Object lock = new Object();

    public static final String ACCOUNT_CHANGE_LISTENER = "com.gallavio.android.ACCOUNT_CHANGE_LISTENER";
    
    public ConnectivityChangedReceiver() {    	
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	if (Log.isLoggable(Log.TRACE)) {
    		Log.debug(TAG_LOG, "onReceive " + intent.getAction());
    	}
        
        AppInitializer appInitializer = AppInitializer.i(context);
        
        Controller controller = appInitializer.getController();
        SourcePluginManager sourcePluginManager = appInitializer.getSourcePluginManager();
        final Configuration configuration = appInitializer.getConfiguration();
        
        // This one status object is used for the bandwidth check, the roaming check and the bus
        // message.
        NetworkStatus networkStatus = new AndroidNetworkStatus();

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Network status changed to " + networkStatus);
        }
        
        // As soon as the connectivity is detected, let's check if autoupload and push
        // refresh can be started.
        synchronized (lock) {
            Enumeration<RefreshablePlugin> refreshablePluginsToCheck = sourcePluginManager.getRefreshablePlugins();
        
            // Collects only plugins with pending local changes; if the connection may not be used,
            // it stays empty and no sync starts.
            Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>();
            // First: check if a sync can be started on all the refreshable plugins with
            // local changes
            if (canSafelyUseConnection(networkStatus)) {
                while (refreshablePluginsToCheck.hasMoreElements()) {
                    RefreshablePlugin refreshablePluginToCheck = refreshablePluginsToCheck.nextElement();
                    if (localChangesDetected(refreshablePluginToCheck)) {
                    	if (Log.isLoggable(Log.DEBUG)) {
                    		Log.debug(TAG_LOG, "Local changes detected for " + refreshablePluginToCheck.getTag() + ", autoupload (+ refresh) can be started");
                    	}
                        refreshablePlugins.addElement(refreshablePluginToCheck);
                    }
                }
            }

            
            // One handler call covers all picked plugins, so two plugins with new items produce a
            // single startSync with a vector of size two.
            if (!refreshablePlugins.isEmpty()) {
                AutoSyncServiceHandler autoSyncHandler = new AutoSyncServiceHandler(context);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Starting refresh for " + refreshablePlugins.size() + " source(s), triggered by connectivity change");
                }
                autoSyncHandler.startSync("push", refreshablePlugins);
            }
        }

        NotificationController notificationController = new NotificationController(controller);

        // Verify roaming status and show or hide the roaming saver notification
        if (networkStatus.isDataConnectionOverNetworkRoaming() && networkStatus.isDataRoamingEnable() && !configuration.getCredentialsCheckPending()) {            
            // Only saver status values 1 and 2 show the notification, passing the value through;
            // any other value leaves the notification as it is.
            switch (configuration.getRoamingSaverStatus()) {
            case 1:
            case 2:
                notificationController.showNotificationRoamingSaver(configuration.getRoamingSaverStatus());
            }
        } else {
            // Reached when not over roaming, when data roaming is off, or when a credentials check
            // is pending; in each case the roaming saver notification is removed.
            notificationController.hideNotification(NotificationController.NOTIFICATION_ID_ROAMING_SAVER);            
        }
        
        // Send the connectivity status to interested plugins
        Bus.getInstance().sendMessage(new ConnectivityChangeMessage(networkStatus));
        
    }
    
    /**
     * Returns true if a refresh can be started with the current connectivity status, false
     * otherwise.
     */
    private boolean canSafelyUseConnection(NetworkStatus networkStatus) {
        // Reads the bandwidth saver setting through the Controller singleton rather than the
        // instance obtained in onReceive.
        Controller controller = Controller.getInstance();
        boolean okToContinue;
        switch (controller.getBandwidthSaverController().getBandwidthSaverStatus()) {
            // With the Wi-Fi only saver, a connection that is not Wi-Fi gives false; every other
            // saver status accepts any connection.
            case BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_ONLY:
                okToContinue = networkStatus.isWiFiConnected();
                break;
            default:
                okToContinue = networkStatus.isConnected();
        }
        return okToContinue;        
    }
    
    /**
     * Returns true if the plugin has local changes, or false otherwise.
     */
    private boolean localChangesDetected(RefreshablePlugin refreshablePlugin) {            
        // Stays false for sources that are not trackable or have no tracker, so such plugins never
        // trigger a sync here.
        boolean okToUpload = false;
        SyncSource source = refreshablePlugin.getSyncSource();
        if (source instanceof TrackableSyncSource) {
            TrackableSyncSource trackableSource = (TrackableSyncSource)source;
            ChangesTracker tracker = trackableSource.getTracker();
            if (tracker != null) {                
                // The new-items count is read between begin and end on the tracker; a count of
                // zero means nothing to upload.
                tracker.begin(202, false);
                okToUpload = (tracker.getNewItemsCount() > 0);
                tracker.end();
            }
        }        
        return okToUpload;
    }
    
}
