package com.gallavio.client.ui.view;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.Widget;

/**
 * Widget bound to one RefreshablePlugin whose display follows that plugin's refresh state.
 */
public interface RefreshablePluginView extends Widget {
    /**
     * Returns the RefreshablePlugin attached to this view
     */
    public RefreshablePlugin getRefreshablePlugin();

    /**
     * Changes the refreshing state of the view
     * @param state is true when a refresh operation is indeed in progress
     */
    public void setRefreshInProgress(boolean state);
}
