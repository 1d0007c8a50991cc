package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;

/**
 * One setting shown in a settings screen, read from and written to the Configuration.
 */
public interface SettingsUIItem {

    /**
     * @return true if the user changed the value shown since it was loaded
     */
    boolean hasChanges();

    /**
     * Shows the value stored in the configuration.
     *
     * @param fromScratch true the first time the screen is built
     */
    void loadSettings(Configuration configuration, boolean fromScratch);

    /**
     * Stores the value shown into the configuration.
     */
    void saveSettings(Configuration configuration);
}
