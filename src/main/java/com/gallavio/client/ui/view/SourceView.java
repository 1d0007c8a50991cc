package com.gallavio.client.ui.view;

import com.gallavio.client.source.SourcePlugin;

/**
 * Defines the source view interface used to represent the complete
 * user interface for the source browser.
 */
public interface SourceView extends RefreshablePluginView {

    /**
     * Returns the plugin whose content this view browses.
     */
    public SourcePlugin getSourcePlugin();

}
