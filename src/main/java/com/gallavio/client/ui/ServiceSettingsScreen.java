package com.gallavio.client.ui;

/**
 * Screen to show the service settings.
 */
public interface ServiceSettingsScreen extends Screen {

    /**
     * Reflects the import state after the change request ends.
     */
    void setImportActivatedResult(boolean activated);

    void invalidateMenu();
}
