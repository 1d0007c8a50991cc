package com.gallavio.client.ui;

/**
 * Screen to show "This device" sources
 */
public interface ThisDeviceScreen extends Screen {

    /**
     * Show the sync button related to the source id
     * @param sourceId
     */
    void setSourceButtons(int sourceId, boolean enableSync, boolean enableAdd);

    /**
     * Shows the counts of synced and unsynced items for the source.
     */
    void setSourceMessage(int sourceId, long syncItems, long unsyncedItems);

    void setSourceSyncInProgress(int sourceId, boolean inProgress);

    /**
     * Switches the source icon between its normal and background look.
     */
    void setSourceIconBackground(int sourceId, boolean background);

    /**
     * Shows the number of selected items in the source title.
     */
    void setSourceTitleCounter(int sourceId, long numberOfItemsSelected);

    void reportUploadToAnalytics(String type);

}
