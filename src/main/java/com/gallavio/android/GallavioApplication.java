package com.gallavio.android;

import android.app.Application;

/**
 * The application class named in the manifest: it builds the app's objects (AppInitializer) as
 * soon as the process starts, before any activity, receiver or service runs.
 */
public class GallavioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs on the main thread before any activity, service or receiver is
        // created.
        AppInitializer.i(this);
    }
}
