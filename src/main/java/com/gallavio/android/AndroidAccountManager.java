package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.digicel.space.R;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.util.Enumeration;

/**
 * Finds and creates the app's own account in the device account manager (account type
 * R.string.account_type, served by GallavioAuthenticator). The native data of the app, such as
 * its calendar, belongs to that account.
 */
public class AndroidAccountManager {

    private static final String TAG_LOG = AndroidAccountManager.class.getSimpleName();

    private AndroidAccountManager() {
    }

    /**
     * @return the app's account on the device, or null if there is none
     */
    public static Account getNativeAccount(Context context) {
        // With several accounts of the type, the first one the account manager returns is used;
        // with none, null.
        Account[] accounts = AccountManager.get(context)
                .getAccountsByType(context.getString(R.string.account_type));
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Adds the app's account with the given name and tells every registered source about it, so
     * that each can attach its native data to the account. If the account was asked for by the
     * system (the given activity is an AccountAuthenticatorActivity), the result goes back to it.
     *
     * @param context the activity adding the account
     * @param accountName the name shown for the account
     * @param authenticatorActivity the activity that answers the account manager
     */
    public static void addNewGallavioAccount(Activity context, String accountName,
            Activity authenticatorActivity) {
        String accountType = context.getString(R.string.account_type);
        Account account = new Account(accountName, accountType);
        // False when the account already exists or cannot be added. Then no result goes to the
        // authenticator activity and no source is told.
        if (!AccountManager.get(context).addAccountExplicitly(account, null, null)) {
            Log.error(TAG_LOG, "Cannot add the account " + accountName);
            return;
        }
        // instanceof is false for null, so a null authenticatorActivity only skips the result
        // bundle.
        if (authenticatorActivity instanceof AccountAuthenticatorActivity) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            ((AccountAuthenticatorActivity) authenticatorActivity).setAccountAuthenticatorResult(result);
        }
        // Only Android sources get the new account, since only they keep native data.
        Enumeration<SourcePlugin> sources =
                Controller.getInstance().getSourcePluginManager().getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source instanceof AndroidSourcePlugin) {
                ((AndroidSourcePlugin) source).accountCreated(accountName, accountType);
            }
        }
    }
}
