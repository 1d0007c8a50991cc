/*
 * Performs the one-time Prosecco data upgrade, then checks two label upgrades on every call to
 * upgradeIfNeeded. The main upgrade is gated by a configuration flag. It sets a sync status and a
 * list of pending origins on the config of the pictures, videos, music, files and family plugins,
 * and copies PC devices found in the folders table into the controller's device store. It also
 * adds two album columns to the external services table and refreshes the facebook service sync.
 * The caller says whether the Brunello upgrade just ran, and that widens the pending origins for
 * pictures. The constructor gives the controller's labels a SAPI handler before any label step
 * runs.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Performs an upgrade to the application data needed to support Prosecco version 15.5.
 */
public class ProseccoUpgrader {
    private static final String TAG_LOG = ProseccoUpgrader.class.getSimpleName();
    private Configuration configuration;
    private SourcePluginManager sourcePluginManager;
    private Controller controller;
    private Labels label;

    public ProseccoUpgrader(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.sourcePluginManager = controller.getSourcePluginManager();
        this.label = controller.getLabels();

        if(this.label != null) {
            // Unlike BrunelloUpgrader, this builds the handler from the sync URL rather than from
            // the whole configuration.
            this.label.setSapiHandler(new SapiHandler(configuration.getSyncUrl(), configuration.getCredentialsProvider()));            
        }
    }
    
    /**
     * The Prosecco flag is cleared and saved only after upgrade() returns. The old-labels and
     * geolocation checks below run on every call, whatever that flag says.
     */
    public void upgradeIfNeeded(boolean brunelloUpgradePerformed) {
        if (configuration.isProseccoUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Prosecco version 15.5");
            }
            upgrade(brunelloUpgradePerformed);
            configuration.setProseccoUpgradePending(false);
            configuration.save();
        }

        // Only IOException is caught here, so any other exception from the two label calls
        // propagates out of upgradeIfNeeded.
        if (configuration.isOldLabelsUpgradePending() && label != null) {
            try {
                label.upgradeDBWithOrigin();
                label.addOriginToOldLabels(controller);
            } catch (IOException e) {
                Log.error(TAG_LOG, "Failed to upgrade label", e);
            }
        }
        
        // Runs only once the old-labels upgrade is no longer pending and there is no credentials
        // check pending. It is fire and forget on its own thread, and runs only when label is not
        // null.
        if (configuration.isGeolocationLabelsUpgradePending() && label != null &&
                !configuration.isOldLabelsUpgradePending() && 
                !configuration.getCredentialsCheckPending()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    label.getGeolocationLabelsFromServer(controller);
                }
            });
            thread.start();
        }
    }

    /**
     * setOriginsSyncPending and migrateDevices log any Throwable, so a failure in either does not
     * stop the steps after it.
     */
    private void upgrade(boolean brunelloUpgradePerformed) {
        setOriginsSyncPending(brunelloUpgradePerformed);
        migrateDevices();  
        addMissingServiceFields();
        refreshFacebookService();
    }

    /**
     * Example: with brunelloUpgradePerformed true, pictures get [facebook, dropbox], and otherwise
     * just [dropbox]. Videos always get [facebook, dropbox], while music, files and family get
     * [dropbox]. The same two Vector objects are passed to every plugin config.
     */
    private void setOriginsSyncPending(boolean brunelloUpgradePerformed) {
        Vector<String> pendingDropbox = new Vector<String>();
        pendingDropbox.add("dropbox");

        Vector<String> pendingDropboxAndFacebook = new Vector<String>();
        pendingDropboxAndFacebook.add("facebook");
        pendingDropboxAndFacebook.add("dropbox");

        try {
            // A Throwable from any plugin here skips every plugin after it in this list.
            setOriginsSyncPendingFlagForPlugin(sourcePluginManager.getSourcePlugin(SourcePluginManager.PICTURES_ID));
            if (brunelloUpgradePerformed) {
                setPendingOriginsForPlugin(sourcePluginManager.getSourcePlugin(SourcePluginManager.PICTURES_ID),
                pendingDropboxAndFacebook);
            } else {
                setPendingOriginsForPlugin(sourcePluginManager.getSourcePlugin(SourcePluginManager.PICTURES_ID),
                pendingDropbox);
            }
            setOriginsSyncPendingFlagForPlugin(sourcePluginManager.getSourcePlugin(SourcePluginManager.VIDEOS_ID));
            setPendingOriginsForPlugin(sourcePluginManager.getSourcePlugin(SourcePluginManager.VIDEOS_ID),
            pendingDropboxAndFacebook);

            setOriginsSyncPendingFlagForPlugin(sourcePluginManager.getSourcePlugin(SourcePluginManager.MUSIC_ID));
            setPendingOriginsForPlugin(sourcePluginManager.getSourcePlugin(SourcePluginManager.MUSIC_ID),
                    pendingDropbox);
            setOriginsSyncPendingFlagForPlugin(sourcePluginManager.getSourcePlugin(SourcePluginManager.FILES_ID));
            setPendingOriginsForPlugin(sourcePluginManager.getSourcePlugin(SourcePluginManager.FILES_ID),
                    pendingDropbox);

            //Family Plugin
            setOriginsSyncPendingFlagForPlugin(sourcePluginManager.getFamilyPlugin());
            setPendingOriginsForPlugin(sourcePluginManager.getFamilyPlugin(), pendingDropbox);
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to set origins sync pending", t);
        }
    }
    
    private void setOriginsSyncPendingFlagForPlugin(RefreshablePlugin refreshablePlugin) {
        if (refreshablePlugin != null) {
            refreshablePlugin.getConfig().setLastSyncStatus(159);
            refreshablePlugin.getConfig().save();
        }
    }
    
    /**
     * Replaces the plugin's pending origins and saves its config. Null plugins are skipped.
     */
    private void setPendingOriginsForPlugin(RefreshablePlugin refreshablePlugin, Vector<String> pendingOrigins) {
        if (refreshablePlugin != null) {
            refreshablePlugin.getConfig().setPendingOrigins(pendingOrigins);
            refreshablePlugin.getConfig().save();
        }
    }
    
    private void migrateDevices() {
        try {
            FoldersPlugin foldersPlugin = sourcePluginManager.getFoldersSource();
            Table foldersTable = foldersPlugin.getFoldersTable();
            QueryResult qr = null;
            try {
                foldersTable.open();
                QueryFilter queryFilter = foldersTable.createQueryFilter();
                // Restricts the query to folder rows whose device_name is not the empty string.
                queryFilter.setValueFilter(foldersTable.getColIndexOrThrow("device_name"), true, QueryFilter.NOT_EQUAL, "");
                qr = foldersTable.query(queryFilter);
                List<Device> migratedDevices = new ArrayList<Device>();
                while (qr.hasMoreElements()) {
                    Tuple folder = qr.nextElement();
                    String deviceId = folder.getStringFieldOrNullIfUndefined(folder.getColIndexOrThrow("device_name"));
                    // Null or empty names are skipped even if the query returns them.
                    if (StringUtil.isNotNullNorEmpty(deviceId)) {
                        // The device is built from its id alone, with an empty second argument and
                        // 0L. Only devices whose type comes out as MAC_PC or WINDOWS_PC are kept,
                        // and each gets a localized title.
                        Device device = new Device(deviceId, "", 0L);
                        if (device.getDeviceType().equals(Device.DeviceType.MAC_PC) || device.getDeviceType().equals(Device.DeviceType.WINDOWS_PC)) {
                            device.setDeviceDescription(getDeviceDescription(device.getDeviceType()));
                            migratedDevices.add(device);
                        }
                    }
                }
                // All kept devices are saved in one call after the scan, so an exception during
                // the scan saves none of them.
                controller.getDevices().saveDevices(migratedDevices);
            } finally {
                // Errors while closing the query result are ignored so that the table is still
                // closed.
                if (qr != null) {
                    try {
                        qr.close();
                    } catch (Exception e) {}
                }
                foldersTable.close();
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to migrate devices", t);
        }
    }
    
    /**
     * Example: MAC_PC maps to the device_title_mac string and WINDOWS_PC to
     * device_title_windows_pc. Any other type yields an empty string.
     */
    private String getDeviceDescription(Device.DeviceType deviceType) {
        return deviceType.equals(Device.DeviceType.MAC_PC) ? controller.getLocalization().getLanguage("device_title_mac")
                : deviceType.equals(Device.DeviceType.WINDOWS_PC) ? controller.getLocalization().getLanguage("device_title_windows_pc") : "";
    }
    
    /**
     * Both column additions share one transaction, which is marked successful only if both
     * succeed. endTransaction and close run in finally, and their IOExceptions are swallowed.
     */
    private void addMissingServiceFields() {
        ExternalServices externalServices = new ExternalServices(controller);
        SQLTable table = (SQLTable) externalServices.getTable();
        try {
            table.open();
            table.beginTransaction();
            table.addColumn("album_attributes", "string");
            table.addColumn("album_privacy", "string");
            table.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error adding columns to external services", e);
        } finally {
            try {
            	table.endTransaction();
            } catch (IOException e) {
            }
            try {
            	table.close();
            } catch (IOException e) {
            }
        }
    }

    private void refreshFacebookService() {
        try {
            // The error is logged, so upgrade() still returns and the Prosecco pending flag gets
            // cleared.
            controller.getExternalServices().refreshServiceSync("facebook");
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to refresh facebook service", ex);
        }
    }
    
    /**
     * Returns the labels instance that got the SAPI handler in the constructor. It is null when
     * the controller had no labels.
     */
    public Labels getLabel() {
        return label;
    }
}
