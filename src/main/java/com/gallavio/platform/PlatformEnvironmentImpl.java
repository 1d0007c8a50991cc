/*
 * Supplies the Android answers for the environment queries that PlatformEnvironment forwards.
 * PlatformEnvironment builds it with the no-argument constructor, so the context and database name
 * stay null until init is called; before that, getAppContext, getDbName and
 * isGlobalAutoSyncEnabled throw IllegalStateException, while the data directory and manufacturer
 * lookups still work.
 */
package com.gallavio.platform;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.gallavio.android.AndroidUtils;

public class PlatformEnvironmentImpl implements IPlatformEnvironment {

    private Context appContext;
    private String dbName;

    /**
     * There is no null check here, so passing null leaves the getters throwing as if init had
     * never run.
     */
    public void init(Context appContext, String dbName) {
        this.appContext = appContext;
        this.dbName = dbName;
    }

    public Context getAppContext() {
        if(appContext == null) {
            throw new IllegalStateException("Context is null. Make sure the init method is called first");
        }
        return appContext;
    }

    @Override
    public String getPrivateDataDirectory() {
        return AndroidUtils.getPrivateDataDirectory();
    }

    @Override
    public String getDbName() {
        if(dbName == null) {
            throw new IllegalStateException("dbName is null. Make sure the init method is called first");
        }
        return dbName;
    }

    @Override
    public boolean isGlobalAutoSyncEnabled() {
        boolean autoSyncEnabled = ContentResolver.getMasterSyncAutomatically();
        ConnectivityManager cm = (ConnectivityManager)getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean backgroundDataEnabled = cm.getBackgroundDataSetting();
        // Auto-sync counts as enabled only when both the system-wide sync switch and the
        // background data setting are on.
        return autoSyncEnabled && backgroundDataEnabled;

    }

    /**
     * Returns the manufacturer name.
     */
    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
