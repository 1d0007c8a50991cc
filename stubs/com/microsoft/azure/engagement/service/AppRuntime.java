package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the analytics SDK's runtime holder (the SDK is not served by any package
 * registry): the application context that the service sets on creation, and the main thread with
 * its handler.
 */
public final class AppRuntime
{
    private static Context context;
    private static Handler handler;

    private AppRuntime()
    {
    }

    public static Context getContext()
    {
        return context;
    }

    public static void setContext(final Context context)
    {
        AppRuntime.context = context;
    }

    /**
     * The handler of the main looper, made on first use.
     */
    public static synchronized Handler getHandler()
    {
        if(handler == null)
        {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static Thread getMainThread()
    {
        return Looper.getMainLooper().getThread();
    }
}
