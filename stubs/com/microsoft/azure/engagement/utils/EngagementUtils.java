package com.microsoft.azure.engagement.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for the analytics SDK's utilities (the SDK is not served by any package registry).
 */
public final class EngagementUtils {

    private EngagementUtils() {
    }

    /**
     * The application's meta-data from the manifest; an empty bundle when it has none, so
     * callers can read defaults from it.
     */
    public static Bundle getMetaData(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // the own package is always installed; an empty bundle is returned just in case
        }
        return metaData == null ? new Bundle() : metaData;
    }
}
