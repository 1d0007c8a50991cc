/*
 * Answers the system account manager for the app's account type. addAccount refuses when an
 * account already exists; otherwise it returns the app's launch intent carrying the response, so
 * the system opens the app instead of finishing the request. getAuthToken always answers with an
 * error, and hasFeatures always answers false. confirmCredentials, updateCredentials and
 * getAuthTokenLabel return null, and editProperties throws. The context is kept for the package
 * and string lookups these answers need.
 */
package com.gallavio.android;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.digicel.space.R;

/**
 * The authenticator of the app's account type. The account is created by the app itself after
 * login (AndroidAccountManager), so adding one from the system settings opens the app, and only
 * one account may exist. The app keeps its own session with the server: there are no auth tokens.
 */
public class GallavioAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public GallavioAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        // An existing account turns the request into an error bundle with the
        // unsupported-operation code. The message names the app by its app_name string.
        if (AndroidAccountManager.getNativeAccount(context) != null) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE,
                    "Only one " + context.getString(R.string.app_name) + " account is allowed");
            return result;
        }
        // The launch intent is the app's main entry point. The response is attached so that the
        // opened app can report the outcome back to the account manager, and returning it under
        // KEY_INTENT asks the account manager to start that activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        // Every token request ends in this error bundle, whatever the account or token type.
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, "No auth tokens");
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Bundle result = new Bundle();
        // No feature is reported for the account, so any feature check on it fails.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
