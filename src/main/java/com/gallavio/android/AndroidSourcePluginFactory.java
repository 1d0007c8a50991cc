package com.gallavio.android;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginFactory;

/**
 * Creates the Android source plugins by id (SourcePluginManager.PICTURES_ID etc.). Only the ids
 * for which hasSourcePlugin is true are set up by AppInitializer.
 */
public class AndroidSourcePluginFactory implements SourcePluginFactory {

    /**
     * @return true if this factory can create the plugin of the given id
     */
    public boolean hasSourcePlugin(int sourcePluginId) {
        switch (sourcePluginId) {
            default:
                return false;
        }
    }

    public SourcePlugin createSourcePlugin(int sourcePluginId) {
        switch (sourcePluginId) {
            default:
                throw new IllegalArgumentException("No source plugin for id " + sourcePluginId);
        }
    }
}
