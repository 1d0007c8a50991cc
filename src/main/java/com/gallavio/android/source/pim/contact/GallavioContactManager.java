package com.gallavio.android.source.pim.contact;

import android.accounts.Account;
import android.content.Context;

import com.digicel.space.R;
import com.gallavio.android.AndroidAccountManager;

/**
 * Manages the contacts of the app's own account (type R.string.account_type). It works as that
 * account's sync adapter, so deleteAll removes its contacts for good, as done when the user
 * changes.
 */
public class GallavioContactManager extends ContactManager {

    public GallavioContactManager(Context context) {
        // true: every URI carries CALLER_IS_SYNCADAPTER, as this manager acts as the account's
        // sync adapter.
        super(context, true);
    }

    @Override
    public String getAccountName() {
        Account account = AndroidAccountManager.getNativeAccount(context);
        // The account name is null while no native account exists on the device.
        return account == null ? null : account.name;
    }

    @Override
    public String getAccountType() {
        return context.getString(R.string.account_type);
    }
}
