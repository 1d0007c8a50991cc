/*
 * Refreshable plugin view that also reports its session and returns its FamilyPlugin.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.ui.view.RefreshablePluginView;

public interface FamilyView extends RefreshablePluginView {

    public void reportSessionToMonitor();
    public FamilyPlugin getFamilyPlugin();
}
