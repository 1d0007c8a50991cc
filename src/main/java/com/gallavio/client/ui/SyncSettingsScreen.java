package com.gallavio.client.ui;

/**
 * Screen to show the auto sync settings.
 */
public interface SyncSettingsScreen extends Screen {

    /**
     * Set the auto upload mode.
     * @param autoUpload boolean value for auto upload setting
     */
    public void setAutoUploadMode(boolean autoUpload);

    /**
     * Return the auto upload mode. True if the user checked it, false otherwise.
     * @return
     */
    public boolean getAutoUploadMode();

    /**
     * Hides the analytics settings when the analytics option is not available.
     */
    public void hideAnalyticsSettings();

    public void removeAllItems();

    /**
     * status uses the same int values as getMonitorStatus.
     */
    public void setMonitorStatus(int status);

    /**
     * Takes the same int value that getRoamingStatus returns.
     */
    public void setRoamingMode(int roamingMode);

    /**
     * Sets the log visualization level.
     * @param level
     */
    public void setViewLogLevel(int level);

    /**
     * Returns the analytics settings status.
     *
     * @return
     */
    public int getMonitorStatus();
    
    public void enableSendLogCommand(boolean enable);
    
    /**
     * Removes the send log command entirely, unlike enableSendLogCommand.
     */
    public void hideSendLogCommand();

    /**
     * Returns the roaming settings status.
     *
     * @return
     */
    public int getRoamingStatus();

    /**
     * Returns the bandwidth saver settings status.
     *
     * @return
     */
    public int getBandwidthSaverStatus();

    /**
     * This is the status of the large item checkbox which is visible only when the bandwidth saver
     * is off, otherwise it's disabled.
     * @return the status of the large item bandwidth saver checkbox
     */
    public boolean getBandwidthSaverLargeItemCheckBoxStatus();

    /**
     * Bandwidth saver @see SettingsUIItem.
     */
    public SettingsUIItem createBandwidthSaverSetting(boolean isDefaultChecked);

    /**
     * Gets the log level to view logs.
     * @return
     */
    public int getViewLogLevel();

    /**
     * Hides whole settings sections that should not be offered.
     */
    void hideRoamingSection();

    void hideLogsSection();
}
