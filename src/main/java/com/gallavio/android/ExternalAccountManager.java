package com.gallavio.android;

/**
 * Keeps the device accounts chosen for the native data: the device address book that contacts
 * are kept in, remembered by the configuration. When the user's account changes, reset() forgets
 * the choice so that it is made again for the new account.
 */
public class ExternalAccountManager {

    private final AndroidConfiguration configuration;

    public ExternalAccountManager(AndroidConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Forgets the chosen device accounts.
     */
    public void reset() {
        // Only the native address book choice held by the configuration is reset.
        configuration.resetNativeAddressBook();
    }
}
