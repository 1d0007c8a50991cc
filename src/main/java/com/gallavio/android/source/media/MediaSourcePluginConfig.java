package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.sync.SourceConfig;

/**
 * Plugin config of a media source. Besides the common settings it persists, under keys suffixed
 * with the plugin id, whether the first scan of the local media has been done and the folder the
 * user last saved items of this source to.
 */
public class MediaSourcePluginConfig extends RefreshablePluginConfig {

    /**
     * Each key is stored with "-" and the plugin id appended, e.g. FIRST_SCAN_DONE-16 for plugin
     * 16, so every media source keeps its own values.
     */
    private static final String CONF_KEY_FIRST_SCAN_DONE = "FIRST_SCAN_DONE";
    private static final String CONF_KEY_LAST_SAVE_TO_LOCATION = "LAST_SAVE_TO_LOCATION";

    private boolean firstScanDone = false;

    /** Null until the user saves an item somewhere. */
    private String lastSaveToLocation = null;

    /**
     * @param context the application context of the plugin (the values live in the configuration)
     */
    public MediaSourcePluginConfig(Context context, MediaSourcePlugin plugin,
                                   Customization customization, Configuration configuration) {
        super(plugin, customization, configuration);
    }

    public boolean isFirstScanDone() {
        return firstScanDone;
    }

    /**
     * Marking the config dirty makes the next save write the media keys. The other setter does the
     * same.
     */
    public void setFirstScanDone(boolean firstScanDone) {
        this.firstScanDone = firstScanDone;
        dirty = true;
    }

    public String getLastSaveToLocation() {
        return lastSaveToLocation;
    }

    public void setLastSaveToLocation(String lastSaveToLocation) {
        this.lastSaveToLocation = lastSaveToLocation;
        dirty = true;
    }

    /**
     * The media keys are read with the common ones, on the first load only.
     */
    @Override
    public void load(SourceConfig config) {
        // The keys are read only while the config is not loaded, so a later load keeps the values
        // set in memory since.
        if (!loaded) {
            int sourceId = refreshablePlugin.getId();
            firstScanDone = configuration.loadBooleanKey(CONF_KEY_FIRST_SCAN_DONE + "-" + sourceId, false);
            lastSaveToLocation = configuration.loadStringKey(CONF_KEY_LAST_SAVE_TO_LOCATION + "-" + sourceId, null);
        }
        super.load(config);
    }

    /**
     * The media keys are written when something changed, before the common save clears the dirty
     * flag.
     */
    @Override
    public synchronized void save() {
        if (dirty) {
            int sourceId = refreshablePlugin.getId();
            configuration.saveBooleanKey(CONF_KEY_FIRST_SCAN_DONE + "-" + sourceId, firstScanDone);
            // A null location is not written, so any value already stored under the key stays.
            if (lastSaveToLocation != null) {
                configuration.saveStringKey(CONF_KEY_LAST_SAVE_TO_LOCATION + "-" + sourceId, lastSaveToLocation);
            }
        }
        super.save();
    }
}
