/*
 * Migrates settings and the family members table once, when the configuration marks the Soave
 * upgrade as pending. It maps the old integer bandwidth saver key and the large-item checkbox onto
 * the BandwidthSaverStatus setting, and seeds the automatic import setting from the customization.
 * It then adds owner and family id columns to the family members table and enables the family
 * plugin.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;

public class SoaveUpgrader {

    private static final String TAG_LOG = SoaveUpgrader.class.getSimpleName();

    /**
     * Fetched once, from the controller singleton, when the upgrader is created.
     */
    Configuration config = Controller.getInstance().getConfiguration();

    /**
     * Returns true only when performUpgrade ran during this call.
     */
    public boolean upgradeIfNeeded() {
        boolean upgraded = false;
        if (config.isSoaveUpgradePending()) {
            performUpgrade();
            config.setSoaveUpgradePending(false);
            upgraded = true;
        }
        return upgraded;
    }

    protected void performUpgrade() {
        // Example: an old value of 0 with the checkbox set becomes WIFI_LARGE_ITEMS. A value of 2
        // becomes WIFI_ONLY and turns automatic import off. Any other combination leaves the
        // status as it was and keeps the customization default for import.
        int prevBws = config.loadIntKey("BANDWIDTH_SAVER", 0);
        boolean largeItemCheckbox = config.loadBooleanKey("BANDWIDTH_SAVER_LARGE_ITEM_MAX_SIZE", false);

        // Initial setup for automaticImportItemsIntoDigitalLife item from the customization default
        config.setAutomaticImportItemsIntoDigitalLife(Controller.getInstance().getCustomization().isAutomaticImportItemsIntoDigitalLife());

        if (prevBws == 0 && largeItemCheckbox) {
            config.setBandwidthSaverStatus(BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_LARGE_ITEMS);
        } else if (prevBws == 2) {
            config.setBandwidthSaverStatus(BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_ONLY);
            config.setAutomaticImportItemsIntoDigitalLife(false);
        }
        
        upgradeFamilyMembersTable();
        overrideFamilyPluginEnabledSetting();
    }

    /**
     * Does nothing when there is no family plugin. Otherwise it sets the plugin's config to
     * enabled.
     */
    private void overrideFamilyPluginEnabledSetting() {
        if (Controller.getInstance().getSourcePluginManager().getFamilyPlugin() == null) {
            return;
        }
        Controller.getInstance().getSourcePluginManager().getFamilyPlugin().getConfig().setEnabled(true);
    }
  
    // Adds the owner and family id columns to the family members table
    private void upgradeFamilyMembersTable() {
        try {
            SQLTable familyMembersTable = ((SQLTable)Controller.getInstance().getSourcePluginManager().getFamilyPlugin().getFamilyMembersTable());
            familyMembersTable.open();
            // Both new columns default to 0, so existing rows read as not owner with family id 0.
            familyMembersTable.addColumn("member_is_owner", "integer", "0");
            familyMembersTable.addColumn("member_family_id", "integer", "0");
            familyMembersTable.close();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to migrate family members table", e);
        }
    }

}
