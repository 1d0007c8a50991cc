/*
 * Shows the files source in the chronological source view, binding it to
 * SourcePluginManager.FILES_ID at construction, and reports each resume to the monitor as a source
 * screen tagged with the plugin tag.
 */
package com.gallavio.android.source.media.file;

import android.os.Bundle;

import com.gallavio.android.activities.AndroidChronologicalSourceView;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePluginManager;

/**
 * The full view of the files source (id 256).
 */
public class FileChronologicalView extends AndroidChronologicalSourceView {

    public FileChronologicalView() {
        super();
        // Bound in the constructor, so the plugin is set before the view is shown.
        setSourcePlugin(SourcePluginManager.FILES_ID);
    }

    @Override
    public void reportSessionToMonitor() {
        Controller controller = Controller.getInstance();
        Bundle extras = new Bundle();
        // Without a plugin the report is still sent, just without the item extra.
        if (getRefreshablePlugin() != null) {
            extras.putString(MonitorReporter.Extra.ITEM.toString(), getRefreshablePlugin().getTag());
        }
        // The monitor is built once and kept; the report itself goes through the static
        // MonitorReporter.
        if (monitor == null) {
            monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
        }
        MonitorReporter.reportActivityResume(getContainerActivity(),
                MonitorReporter.ActivityOverride.SourceScreen.toString(), extras);
    }
}
