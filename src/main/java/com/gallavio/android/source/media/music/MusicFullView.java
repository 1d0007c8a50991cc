/*
 * Full-screen source view fixed to the music plugin. It builds the music-specific view controller,
 * lays its grid out as a single column, and reports each resume to the monitor with the plugin's
 * tag when a plugin is present.
 */
package com.gallavio.android.source.media.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.SourcePluginManager;

public class MusicFullView extends AndroidFullSourceView {

    public MusicFullView() {
        // The plugin id is set at construction, before any lifecycle callback can use it.
        setSourcePlugin(SourcePluginManager.MUSIC_ID);
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidMusicFullViewController(this, globalController);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // One column makes the grid show tracks as a list.
        gridView.setNumColumns(1);
        return view;
    }

    @Override
    public void reportSessionToMonitor() {
        Controller controller = Controller.getInstance();

        Bundle extras = new Bundle();
        // The ITEM extra is added only when a plugin is available; otherwise the report carries an
        // empty bundle.
        if(getRefreshablePlugin() != null) {
            extras.putString(MonitorReporter.Extra.ITEM.toString(),
                    getRefreshablePlugin().getTag());
        }

        // The monitor is created on the first report and kept for later ones.
        if(monitor == null) {
            MonitorHelper monitorHelper = new MonitorHelper(controller.getCustomization());
            monitor = monitorHelper.getMonitor();
        }

        MonitorReporter.reportActivityResume(getContainerActivity(),
                MonitorReporter.ActivityOverride.SourceScreen.toString(), extras);
    }
}
