package com.gallavio.client.source;

/**
 * Creates the source plugin for a plugin id (SourcePluginManager.PICTURES_ID etc.). Used by the
 * SourcePluginManager.
 */
public interface SourcePluginFactory {

    /**
     * Called by the SourcePluginManager with one of its plugin ids.
     */
    SourcePlugin createSourcePlugin(int sourcePluginId);
}
