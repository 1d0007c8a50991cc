package com.microsoft.azure.engagement.service;

import android.util.Log;

/**
 * Stand-in for the analytics SDK's logger (the SDK is not served by any package registry). It
 * writes to the device log under the tag "engagement": errors always, info and debug lines only
 * while {@link #enabled} is set.
 */
public final class Logger
{
    private static final String TAG = "engagement";

    /** Whether info and debug lines are written; off by default. */
    public static boolean enabled = false;

    public void info(final String message)
    {
        if(enabled) Log.i(TAG, message);
    }

    public void debug(final String message)
    {
        if(enabled) Log.d(TAG, message);
    }

    public void error(final String message)
    {
        Log.e(TAG, String.valueOf(message));
    }
}
