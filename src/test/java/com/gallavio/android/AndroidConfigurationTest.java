/*
 * Checks under Robolectric how the configuration picks its native address book from the account
 * manager's accounts. With no accounts, none is available. Once accounts are added, the one of the
 * supported type is chosen. That choice stays after the accounts are removed, until an
 * ExternalAccountManager reset clears it.
 */
package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AndroidConfigurationTest {

    @Test
    public void theAddressBookIsChosenAmongSupportedAccountsAndKeptUntilReset() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidCustomization customization = new AndroidCustomization(app);
        AndroidConfiguration configuration = new AndroidConfiguration(app, customization);
        // The stored configuration is loaded before any query; with no accounts added yet, nothing
        // can be chosen.
        configuration.load();
        assertFalse(configuration.isNativeAddressBookAvailable());

        Account other = new Account("someone", "org.example.unsupported");
        Account google = new Account("ann@example.org", "com.google");
        // The unsupported account is added first, so the assertions below show that the choice
        // passes over it rather than taking the first account listed.
        Shadows.shadowOf(AccountManager.get(app)).addAccount(other);
        Shadows.shadowOf(AccountManager.get(app)).addAccount(google);
        assertTrue(configuration.isNativeAddressBookAvailable());
        assertEquals("ann@example.org", configuration.getNativeAddressBookName());
        assertEquals("com.google", configuration.getNativeAddressBookType());

        // The choice is kept even after the account is gone, until the account manager resets it.
        Shadows.shadowOf(AccountManager.get(app)).removeAllAccounts();
        assertTrue(configuration.isNativeAddressBookAvailable());
        // The reset is given the same configuration object whose answers the assertions read.
        new ExternalAccountManager(configuration).reset();
        assertFalse(configuration.isNativeAddressBookAvailable());
    }
}
