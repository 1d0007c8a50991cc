package com.gallavio.android.source.pim.calendar;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.AndroidSourceSettingsView;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.util.StringUtil;

/**
 * Settings panel of the calendar source: a check box turns the sync of the calendar events on
 * or off. With auto save on, the choice is saved at once; otherwise it is left in the source
 * config for the next save.
 */
public class CalendarSourceSettingsViewAlternate extends AndroidSourceSettingsView {

    // The id CalendarSourcePlugin passes to its superclass.
    private static final int CALENDAR_SOURCE_ID = 2;

    public CalendarSourceSettingsViewAlternate(Activity activity) {
        super(activity);
        AppInitializer appInitializer = AppInitializer.i(activity);
        Localization localization = appInitializer.getLocalization();
        final RefreshablePluginConfig config = appInitializer.getSourcePluginManager()
                .getSourcePlugin(CALENDAR_SOURCE_ID).getConfig();

        CheckBox syncCheckBox = new CheckBox(activity);
        syncCheckBox.setText(localization.getLanguage("calendarsettings_chksync"));
        // Set before the listener is attached, so the initial state neither calls setEnabled nor
        // saves.
        syncCheckBox.setChecked(config.getEnabled());
        syncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setEnabled(isChecked);
                // autoSave is read on each change, not when the view is built.
                if (autoSave) {
                    config.save();
                }
            }
        });
        addView(syncCheckBox);

        TextView description = new TextView(activity);
        // The description holds a ${APP_NAME} placeholder, replaced with the localized app name.
        description.setText(StringUtil.replaceAll(localization.getLanguage("calendarsettings_lblsync_desc"),
                "${APP_NAME}", localization.getLanguage("app_name")));
        addView(description);
    }
}
