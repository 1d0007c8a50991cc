/*
 * Shows the video source in the chronological screen. The constructor binds the view to the video
 * plugin id. Each session report adds the plugin's tag to the event when a plugin is present,
 * creates the monitor from the controller customization if none exists yet, and then reports an
 * activity resume as a source screen.
 */
package com.gallavio.android.source.media.video;

import android.os.Bundle;

import com.gallavio.android.activities.AndroidChronologicalSourceView;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePluginManager;

/**
 * The Video source chronological view
 */
public class VideoChronologicalView extends AndroidChronologicalSourceView {

    public VideoChronologicalView() {
        super();
        setSourcePlugin(SourcePluginManager.VIDEOS_ID);
    }

    @Override
    public void reportSessionToMonitor() {
        Controller c = Controller.getInstance();
        Bundle extras = new Bundle();
        if (getRefreshablePlugin() != null) {
            extras.putString(MonitorReporter.Extra.ITEM.toString(), getRefreshablePlugin().getTag());
        }

        // The monitor is built only once and then kept for later reports.
        if (monitor == null) {
            MonitorHelper monitorHelper = new MonitorHelper(c.getCustomization());
            monitor = monitorHelper.getMonitor();
        }
        MonitorReporter.reportActivityResume(getContainerActivity(), MonitorReporter.ActivityOverride.SourceScreen.toString(), extras);
    }

}
