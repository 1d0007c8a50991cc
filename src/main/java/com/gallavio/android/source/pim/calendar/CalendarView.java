/*
 * Calendar widget view that CalendarSourcePlugin.init registers as its detailed view. It builds
 * the settings view once, on first request, with auto-save on. The source plugin is looked up by
 * the events id through the application's plugin manager.
 */
package com.gallavio.android.source.pim.calendar;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;

public class CalendarView extends PimView {

    @Override
    public AndroidSourceSettingsView getSourceSettingsView() {
        if (sourceSettingsView == null) {
            sourceSettingsView = new CalendarSourceSettingsViewAlternate(getContainerActivity());
            sourceSettingsView.setAutoSave(true);
        }
        return sourceSettingsView;
    }

    public SourcePlugin getSourcePlugin() {
        return AppInitializer.i(getActivity()).getSourcePluginManager().getSourcePlugin(SourcePluginManager.EVENTS_ID);
    }
}
