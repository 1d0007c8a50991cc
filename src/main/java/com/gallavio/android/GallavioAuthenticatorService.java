/*
 * Gives the system account manager one GallavioAuthenticator, created in onCreate. onBind hands
 * out its binder only for the authenticator action.
 */
package com.gallavio.android;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service through which the system account manager reaches GallavioAuthenticator.
 */
public class GallavioAuthenticatorService extends Service {

    private GallavioAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new GallavioAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return authenticator.getIBinder();
        }
        // Any bind request with another action gets no binder.
        return null;
    }
}
