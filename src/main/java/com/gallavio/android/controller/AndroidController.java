/*
 * Android version of the client Controller. The constructor hands its collaborators to the base
 * class, and the overrides supply the refresh trigger and the media utilities through the base
 * class's factory hooks; the media utilities come from the platform factory. A typed accessor
 * exposes the display manager as the Android implementation.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NetworkOperationsReporter;
import com.gallavio.client.controller.RefreshTrigger;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.MediaUtils;

public class AndroidController extends Controller {
    
    public AndroidController(
            Configuration configuration,
            Customization customization, 
            Localization localization, 
            SourcePluginManager sourcePluginManager, 
            DisplayManager displayManager, 
            NetworkTaskExecutor networkTaskExecutor, 
            DownloadMonitor downloadMonitor,
            NetworkOperationsReporter operationsReporter,
            MediaContentResolver mediaContentResolver,
            Context appContext
            ) {
        super(configuration,
                customization,
                localization,
                sourcePluginManager,
                displayManager,
                networkTaskExecutor,
                downloadMonitor,
                operationsReporter,
                mediaContentResolver
        );
    }

    /**
     * Casts the base display manager, so this works only when the controller was built with an
     * AndroidDisplayManager; any other DisplayManager makes this call throw ClassCastException.
     */
    public AndroidDisplayManager getAndroidDisplayManager() {
        return (AndroidDisplayManager) getDisplayManager();
    }

    @Override
    protected RefreshTrigger createRefreshTrigger() {
        // Builds a plain RefreshTrigger bound to this controller, with no Android-specific
        // subclass.
        return new RefreshTrigger(this);
    }

    @Override
    protected MediaUtils createMediaUtils() {
        // Media utilities come from the platform factory instead of being constructed here.
        return PlatformFactory.createMediaUtils();
    }

}
