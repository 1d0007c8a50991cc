package com.gallavio.client.ui.view;

/** 
 * A view that can contain refreshable plugin views. 
 */
public interface RefreshablePluginViewContainer {

    /**
     * Returns the current active RefreshablePluginView.
     * <b>Note</b> that in a security sensitive environment, this view might
     * be invalidated by actions very asynchronous to the caller routine. 
     */
    public RefreshablePluginView getCurrentRefreshableView();
}
