/*
 * Keeps one source plugin's sync settings (enabled flag, last sync status, maximum item size,
 * server last sync end time, pending origins and a config version) in memory and persists them
 * through Configuration under keys suffixed with the plugin id. Setters mark the object dirty.
 * save writes the plugin's serialized SourceConfig on every call, but writes the other values only
 * while dirty. commit adds a commit of the Configuration itself. load reads everything back once
 * per instance, using defaults for absent keys. When the stored version differs from the current
 * one, load runs migrateConfig, which stamps the current version and commits at once.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class RefreshablePluginConfig {
    private static final String TAG_LOG = RefreshablePluginConfig.class.getSimpleName();

    protected static final String CONF_KEY_SOURCE_ENABLED = "SYNC_SOURCE_ENABLED";
    protected static final String CONF_KEY_SYNC_STATUS = "SOURCE_STATUS";
    protected static final String CONF_KEY_MAX_ITEM_SIZE = "MAX_ITEM_SIZE";
    protected static final String CONF_KEY_SERVER_LAST_SYNC_END_TIME = "SERVER_LAST_SYNC_END_TIME";
    protected static final String CONF_KEY_CONFIG_VERSION = "SYNC_SOURCE_CONFIG_VERSION";
    protected static final String CONF_KEY_SOURCE_CONFIG = "SOURCE_CONFIG";

    /**
     * Unlike the other keys, this key's value repeats the CONF_KEY_ prefix.
     */
    protected static final String CONF_KEY_PENDING_ORIGINS = "CONF_KEY_PENDING_ORIGINS";

    protected static final String VERSION_1 = "1";
    protected static final String VERSION_2 = "2";
    protected static final String VERSION_3 = "3";
    protected static final String VERSION_4 = "4";
    /**
     * Current configuration version; load migrates any stored version that differs from it,
     * including no stored version at all.
     */
    protected static final String VERSION = "5";

    protected boolean enabled;
    protected String version;
    /**
     * Set by every setter and by migrateConfig; save writes the plain keys only while it is true
     * and resets it afterwards.
     */
    protected boolean dirty = false;
    protected int lastSyncStatus = SyncReport.STATUS_SUCCESS;
    protected long maxItemSize = 0;
    /**
     * Stays -1 until a time is set or loaded, and load uses the current value as the default when
     * the key is absent.
     */
    protected long serverLastSyncEndTime = -1;
    /**
     * Set by migrateConfig on an upgrade from version 4 and cleared by sourceSetupCompleted; it is
     * never persisted.
     */
    protected boolean nebbioloUpgradePending = false;
    /**
     * Makes load perform its reads at most once per instance.
     */
    protected boolean loaded = false;

    protected boolean enabledByDefault = true;

    protected RefreshablePlugin refreshablePlugin;
    protected Configuration configuration;
    protected Customization customization;

    
    /**
     * Null until it is set or loaded; it is persisted as a single comma-joined string.
     */
    private Vector<String> pendingOrigins;

    // Constructor
    
    public RefreshablePluginConfig(RefreshablePlugin refreshablePlugin, Customization customization, Configuration configuration) {
        // Delegates with enabledByDefault set to true.
        this(refreshablePlugin, customization, configuration, true);
    }

    public RefreshablePluginConfig(RefreshablePlugin refreshablePlugin, Customization customization, Configuration configuration, boolean enabledByDefault) {
        this.refreshablePlugin = refreshablePlugin;
        this.configuration = configuration;
        this.customization = customization;
        this.enabledByDefault = enabledByDefault;
    }

    // Getters and Setters
    
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        dirty = true;
    }

    public int getLastSyncStatus() {
        return lastSyncStatus;
    }

    public void setLastSyncStatus(int status) {
        // Once the status is 159 it can only be replaced by 128
        if (status == SyncReport.STATUS_SUCCESS || lastSyncStatus != 159) {
            lastSyncStatus = status;
            dirty = true;
        }
    }

    public long getServerLastSyncEndTime() {
        return serverLastSyncEndTime;
    }

    public void setServerLastSyncEndTime(long time) {
        serverLastSyncEndTime = time;
        dirty = true;
    }

    public long getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(long value) {
        maxItemSize = value;
        dirty = true;
    }

    // Methods
    

    public void saveSourceSyncConfig() {

        int sourceId = refreshablePlugin.getId();
        SyncSource ss = refreshablePlugin.getSyncSource();
        // Without a SyncSource, nothing is written.
        if(ss != null) {
            SourceConfig config = ss.getConfig();
            try {
                // This key has no dash, so plugin id 3 gives SOURCE_CONFIG3, while the plain keys
                // in save look like SOURCE_STATUS-3.
                String storageKey = CONF_KEY_SOURCE_CONFIG + sourceId;
                ByteArrayOutputStream buff = new ByteArrayOutputStream(512);
                DataOutputStream temp = new DataOutputStream(buff);
                // The config is serialized into memory first, so the Configuration receives the
                // whole byte array in one call.
                config.serialize(temp);

                configuration.saveByteArrayKey(storageKey, buff.toByteArray());
                temp.close();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Exception while storing SourceConfig [" + config.getName() + "] ", e);
            }
        }
    }

    /**
     * Synchronized, so concurrent calls don't interleave the dirty check, the key writes and the
     * flag reset.
     */
    public synchronized void save() {

        int sourceId = refreshablePlugin.getId();

        // Runs on every call, even when nothing is dirty.
        saveSourceSyncConfig();

        if(dirty) {
            StringBuffer key = new StringBuffer();
            key.append(CONF_KEY_CONFIG_VERSION).append("-").append(sourceId);
            // If this runs before load or migrateConfig has assigned version, the value written is
            // null.
            configuration.saveStringKey(key.toString(), version);

            key = new StringBuffer();
            key.append(CONF_KEY_SYNC_STATUS).append("-").append(sourceId);
            configuration.saveIntKey(key.toString(), getLastSyncStatus());

            key = new StringBuffer();
            key.append(CONF_KEY_SOURCE_ENABLED).append("-").append(sourceId);
            configuration.saveBooleanKey(key.toString(), enabled);

            key = new StringBuffer();
            key.append(CONF_KEY_MAX_ITEM_SIZE).append("-").append(sourceId);
            configuration.saveLongKey(key.toString(), getMaxItemSize());

            key = new StringBuffer();
            key.append(CONF_KEY_SERVER_LAST_SYNC_END_TIME).append("-").append(sourceId);
            configuration.saveLongKey(key.toString(), getServerLastSyncEndTime());


            key = new StringBuffer();
            key.append(CONF_KEY_PENDING_ORIGINS).append("-").append(sourceId);

            // An empty or null list removes the stored key, so the next load restores no
            // origins.
            if (pendingOrigins != null && !pendingOrigins.isEmpty()) {
                String stringOrigins = StringUtil.toCommaSeparatedList(pendingOrigins);
                configuration.saveStringKey(key.toString(),stringOrigins);
            } else {
                configuration.saveStringKey(key.toString(), null);
            }

            // Reset once all keys are written; any later setter call sets it again.
            dirty = false;

            configuration.save(refreshablePlugin);
        }
    }

    /**
     * Only the first call on an instance reads anything; a non-null config is filled in place from
     * the stored bytes.
     */
    public void load(SourceConfig config) {
        if(! loaded) {
            int sourceId = refreshablePlugin.getId();

            StringBuffer key = new StringBuffer();
            key.append(CONF_KEY_CONFIG_VERSION).append("-").append(sourceId);
            // Null when the key was never stored, which later triggers a migration to VERSION.
            version = configuration.loadStringKey(key.toString(), null);

            if (config != null) {
                try {
                    String storageKey = CONF_KEY_SOURCE_CONFIG + sourceId;
                    byte[] byteArray = configuration.loadByteArrayKey(storageKey, null);
                    // With no stored bytes, config keeps whatever values it already held.
                    if(byteArray != null) {
                        if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG_LOG, "Data Found");
                        DataInputStream temp = new DataInputStream(new ByteArrayInputStream(byteArray));
                        config.deserialize(temp);
                        temp.close();
                    }

                } catch (Exception e) {
                    // An unreadable blob is only logged, and the remaining keys still load.
                    Log.error(TAG_LOG, "Exception while initializating (reading) of SourceConfig ["
                                             + config.getName() + "] " + e.toString());
                }
            }

            key = new StringBuffer();
            key.append(CONF_KEY_SYNC_STATUS).append("-").append(sourceId);
            lastSyncStatus = configuration.loadIntKey(key.toString(), SyncReport.STATUS_SUCCESS);

            key = new StringBuffer();
            key.append(CONF_KEY_SOURCE_ENABLED).append("-").append(sourceId);
            // An absent key falls back to whether customization marks this source as active.
            enabled = configuration.loadBooleanKey(key.toString(), customization.isSourceActive(sourceId));

            key = new StringBuffer();
            key.append(CONF_KEY_MAX_ITEM_SIZE).append("-").append(sourceId);
            // The default is the current field value, which is 0 on a fresh instance (and -1 for
            // the end time below).
            maxItemSize = configuration.loadLongKey(key.toString(), maxItemSize);

            key = new StringBuffer();
            key.append(CONF_KEY_SERVER_LAST_SYNC_END_TIME).append("-").append(sourceId);
            serverLastSyncEndTime = configuration.loadLongKey(key.toString(), serverLastSyncEndTime);



            key = new StringBuffer();
            key.append(CONF_KEY_PENDING_ORIGINS).append("-").append(sourceId);
            String pendingOriginsString = configuration.loadStringKey(key.toString(),null);

            // A stored value of a,b yields pendingOrigins [a, b]; an absent or empty value leaves
            // the field as it was.
            if (StringUtil.isNotNullNorEmpty(pendingOriginsString)) {
                pendingOrigins = new Vector<String>();
                String[] split = StringUtil.split(pendingOriginsString,",");
                if (split != null) {
                    for (String s : split) {
                        pendingOrigins.add(s);
                    }
                }

            }

            /* Migrate the configuration when its version is not the current one */
            if (!VERSION.equals(version)) {
                // Runs before loaded is set and by default commits immediately, writing the loaded
                // values back with the new version.
                migrateConfig(version, VERSION, config);
            }

            loaded = true;
        }
    }

    public void sourceSetupCompleted() {
        nebbioloUpgradePending = false;
    }

    /**
     * Saves only when dirty, but always commits the Configuration.
     */
    public void commit() {

        if(dirty) {
            save();
        }

        configuration.commit();
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * This method can be overridden to perform some migration of the configuration
     * done when the version changes.
     * @param from the old version of the configuration
     * @param to the version that will be set
     * @param config - source config, may be null.
     */
    protected void migrateConfig(String from, String to, SourceConfig config) {
        // A configuration upgraded from version 4 marks the Nebbiolo upgrade as pending
        if (from != null && !VERSION_1.equals(from) && !VERSION_2.equals(from)
                && !VERSION_3.equals(from) && VERSION_4.equals(from)) {
            // Upgrading from 4 sets the flag; from null, 1, 2 or 3 it stays false.
            nebbioloUpgradePending = true;
        }
        // Updating the version number and saving the migrated configuration
        version = VERSION;
        dirty = true;
        // commit calls save, which rewrites every key, including the SourceConfig blob.
        commit();
    }

    public boolean needsLabelScan() {
        // The default is no label scan; plugin configs that support it override this.
        return false;
    }

    public void setLabelScanDone(boolean b) {
        // Default implementation; plugin configs that support label scan override this.
        Log.error(TAG_LOG, "This source plugin does not support labels scan");
    }

    public void setPendingOrigins(Vector<String> pendingOrigins) {
        this.pendingOrigins = pendingOrigins;
        // The vector is kept as given, so later changes to it are written only when a save runs
        // while dirty is true.
        dirty = true;
    }

    public Vector<String> getPendingOrigins() {
        // Returns the held vector itself, or null if it was never set or loaded.
        return pendingOrigins;
    }
}
