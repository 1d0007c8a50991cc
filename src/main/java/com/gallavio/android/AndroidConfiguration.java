package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.storage.StringKeyValueSQLiteStore;

import java.util.Arrays;
import java.util.List;

/**
 * The Android configuration: the settings are kept in a key-value table of the app's SQLite
 * database. It adds the device address book that contacts are kept in: the first device account
 * of a supported type is chosen once and remembered until reset.
 */
public class AndroidConfiguration extends Configuration {

    /** Table of the app's database holding the settings. */
    private static final String TABLE_NAME = "configuration";

    private static final String KEY_NATIVE_ADDRESS_BOOK_NAME = "NATIVE_ADDRESS_BOOK_NAME";
    private static final String KEY_NATIVE_ADDRESS_BOOK_TYPE = "NATIVE_ADDRESS_BOOK_TYPE";

    private final Context appContext;
    private final AndroidCustomization androidCustomization;

    public AndroidConfiguration(Context appContext, AndroidCustomization customization) {
        // The settings table lives in the database named by the customization, the same one
        // getDBDirectory points to.
        super(customization, new StringKeyValueSQLiteStore(appContext,
                customization.getGallavioSQLiteDbName(), TABLE_NAME));
        this.appContext = appContext;
        this.androidCustomization = customization;
    }

    /**
     * @return app name/version (Android release; device model)
     */
    public String getUserAgent() {
        // Gives "<label>/<version> (Android <release>; <model>)". When the version cannot be read
        // it is empty, as in "<label>/ (Android ...".
        return appContext.getApplicationInfo().loadLabel(appContext.getPackageManager())
                + "/" + customization.getVersion()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * @return true if a device address book is chosen for the contacts; when none is chosen yet,
     * the device accounts are searched for one of a supported type
     */
    public boolean isNativeAddressBookAvailable() {
        // The type key marks that a choice was made. While no supported account exists, every call
        // searches the device accounts again.
        if (loadStringKey(KEY_NATIVE_ADDRESS_BOOK_TYPE, null) == null) {
            chooseNativeAddressBook();
        }
        // Read again because chooseNativeAddressBook only stores its choice and returns nothing.
        return loadStringKey(KEY_NATIVE_ADDRESS_BOOK_TYPE, null) != null;
    }

    /**
     * @return the account name of the chosen device address book, or null
     */
    public String getNativeAddressBookName() {
        return loadStringKey(KEY_NATIVE_ADDRESS_BOOK_NAME, null);
    }

    /**
     * @return the account type of the chosen device address book, or null
     */
    public String getNativeAddressBookType() {
        return loadStringKey(KEY_NATIVE_ADDRESS_BOOK_TYPE, null);
    }

    /**
     * Forgets the chosen device address book, so that it is chosen again when next needed.
     */
    public void resetNativeAddressBook() {
        // Both keys are cleared before the single save(), so they are stored together.
        saveStringKey(KEY_NATIVE_ADDRESS_BOOK_NAME, null);
        saveStringKey(KEY_NATIVE_ADDRESS_BOOK_TYPE, null);
        save();
    }

    /**
     * Stores the first device account, in the order the account manager gives them, whose type
     * is a supported address book.
     */
    private void chooseNativeAddressBook() {
        // When several accounts match, the order from getAccounts decides. When none matches,
        // nothing is stored and the keys stay null.
        List<String> supported = Arrays.asList(androidCustomization.getSupportedNativeAccounts());
        for (Account account : AccountManager.get(appContext).getAccounts()) {
            if (supported.contains(account.type)) {
                saveStringKey(KEY_NATIVE_ADDRESS_BOOK_NAME, account.name);
                saveStringKey(KEY_NATIVE_ADDRESS_BOOK_TYPE, account.type);
                save();
                return;
            }
        }
    }
}
