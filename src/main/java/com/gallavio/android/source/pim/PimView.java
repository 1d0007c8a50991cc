package com.gallavio.android.source.pim;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.RefreshablePluginView;

/**
 * The home-screen tab of a PIM source (calendar, contacts): it shows the source's settings
 * panel, which subclasses build. Home's refresh action refreshes its source.
 */
public abstract class PimView extends Fragment implements RefreshablePluginView {

    protected AndroidSourceSettingsView sourceSettingsView;

    public abstract AndroidSourceSettingsView getSourceSettingsView();

    public abstract SourcePlugin getSourcePlugin();

    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        // The source plugin is the one refreshed by home's refresh action.
        return getSourcePlugin();
    }

    /**
     * Nothing on this tab shows refresh progress.
     */
    @Override
    public void setRefreshInProgress(boolean state) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getContainerActivity());
        View settings = getSourceSettingsView();
        // The settings view may still sit in the scroll view of an earlier call. A view can have
        // only one parent, so addView would throw without this detach.
        if (settings.getParent() instanceof ViewGroup) {
            ((ViewGroup) settings.getParent()).removeView(settings);
        }
        scrollView.addView(settings);
        return scrollView;
    }

    /**
     * Lets the view consume the back key.
     * @return true if the key was consumed; this view never consumes it
     */
    public boolean backPressed() {
        return false;
    }

    public Activity getContainerActivity() {
        return getActivity();
    }

    @Override
    public Object getContainerUiScreen() {
        return getActivity();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}
