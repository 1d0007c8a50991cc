/*
 * Runs a one-time data upgrade when the configuration marks the Brunello upgrade as pending. It
 * sets a sync status on the pictures and family plugins, copies cached external services into the
 * controller's ExternalServices store, and then upgrades and refreshes the labels database. The
 * plugin, service and label calls each log and swallow their own failures. Because of this,
 * upgradeIfNeeded still clears and saves the pending flag when one of them fails.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

public class BrunelloUpgrader {
    private static final String TAG_LOG = BrunelloUpgrader.class.getSimpleName();
    private Configuration configuration;
    private SourcePluginManager sourcePluginManager;
    private Controller controller;
    
    public BrunelloUpgrader(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.sourcePluginManager = controller.getSourcePluginManager();
    }
    
    /**
     * Returns true only when the upgrade ran. The flag is cleared and saved after upgrade(), so
     * later calls return false.
     */
    public boolean upgradeIfNeeded() {
        if (configuration.isBrunelloUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Brunello version 15");
            }
            upgrade();
            configuration.setBrunelloUpgradePending(false);
            configuration.save();
            return true;
        }
        return false;
    }

    private void upgrade() {
        setOriginsSyncPendingFlag();
        migrateExternalServices();
        upgradeAndUpdateLabelDB();
    }
    
    private void setOriginsSyncPendingFlag() {
        try {
            // Pictures go first and the family plugin second. A Throwable from the first skips the
            // second but does not stop the later upgrade steps.
            setOriginsSyncPendingFlagForPlugin(sourcePluginManager.getSourcePlugin(SourcePluginManager.PICTURES_ID));
            setOriginsSyncPendingFlagForPlugin(sourcePluginManager.getFamilyPlugin());
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to set origins sync pending flag", t);
        }
    }
    
    /**
     * Null plugins are skipped. The status is saved to that plugin's own config straight away.
     */
    private void setOriginsSyncPendingFlagForPlugin(RefreshablePlugin refreshablePlugin) {
        if (refreshablePlugin != null) {
            refreshablePlugin.getConfig().setLastSyncStatus(159);
            refreshablePlugin.getConfig().save();
        }
    }
    
    private void migrateExternalServices() {
        try {
            final ExternalServiceCache externalServiceCache = new ExternalServiceCache();
            final ExternalServices externalServices = controller.getExternalServices();
            // Services are saved one at a time. A failure part-way keeps the earlier ones saved
            // and skips the rest.
            for (Service service: externalServiceCache.getCachedServices()) {
                externalServices.saveService(service);
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to migrate external services", t);
        }
    }
    
    private void upgradeAndUpdateLabelDB() {
        // Without labels, no SAPI handler is set and both label steps are skipped.
        Labels label = controller.getLabels();
        if (label != null) {
            // The handler is set before either label step. The two steps catch separately, so a
            // failed schema upgrade still lets updateLabels run.
            label.setSapiHandler(new SapiHandler(configuration, configuration.getCredentialsProvider()));
            upgradeLabelDB(label);
            updateLabels(label);
        }
    }
    
    private void upgradeLabelDB(Labels label){
        try {
            label.upgradeDBWithShareLabelFeature(); 
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to upgrade label", t);
        }
    }
    
    private void updateLabels(Labels label) {
        try {
            label.updateLabels();
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to update local labels", t);
        }
    }
}
