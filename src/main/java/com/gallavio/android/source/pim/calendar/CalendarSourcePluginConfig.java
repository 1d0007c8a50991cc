/*
 * Adds the id of the synced calendar to the base plugin config. load reads it with a default of -1
 * before the base load. setCalendarId marks the config dirty, and save writes the id before the
 * base save, so an id of -1 means no calendar.
 */
package com.gallavio.android.source.pim.calendar;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SourceConfig;

public class CalendarSourcePluginConfig extends RefreshablePluginConfig {

    private static final String TAG = CalendarSourcePluginConfig.class.getSimpleName();

    private final static String CONF_KEY_CALENDAR_ID = "CONF_KEY_CALENDAR_ID";

    /**
     * Stays -1 until load finds a stored value or setCalendarId is called.
     */
    private long calendarId = -1;

    public CalendarSourcePluginConfig(SourcePlugin source, Customization customization,
            Configuration configuration) {
        super(source, customization, configuration);
    }

    public void save() {
        configuration.saveLongKey(CONF_KEY_CALENDAR_ID, calendarId);
        super.save();
    }

    public void load(SourceConfig source) {
        calendarId = configuration.loadLongKey(CONF_KEY_CALENDAR_ID, -1);
        super.load(source);
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
        // The inherited dirty flag records that the config has unsaved changes.
        dirty = true;
    }

    public long getCalendarId() {
        return calendarId;
    }

}
