/*
 * Chronological source view bound to the pictures source plugin in its constructor.
 * reportSessionToMonitor reports a source-screen resume through MonitorReporter. When a
 * refreshable plugin exists, it adds that plugin's tag as the item extra. It also creates the
 * monitor from the controller's customization the first time.
 */
package com.gallavio.android.source.media.picture;

import android.os.Bundle;

import com.gallavio.android.activities.AndroidChronologicalSourceView;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePluginManager;

public class PictureChronologicalView extends AndroidChronologicalSourceView {

    public PictureChronologicalView() {
        super();
        setSourcePlugin(SourcePluginManager.PICTURES_ID);
    }

    public void reportSessionToMonitor() {
        Controller controller = Controller.getInstance();
        Bundle bundle = new Bundle();
        // With no refreshable plugin, the resume is still reported, with an empty bundle.
        if (getRefreshablePlugin() != null) {
            bundle.putString(MonitorReporter.Extra.ITEM.toString(), getRefreshablePlugin().getTag());
        }
        // The monitor is created only once and then reused on later reports.
        if (monitor == null) {
            monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
        }
        MonitorReporter.reportActivityResume(getContainerActivity(), MonitorReporter.ActivityOverride.SourceScreen.toString(), bundle);
    }
}
