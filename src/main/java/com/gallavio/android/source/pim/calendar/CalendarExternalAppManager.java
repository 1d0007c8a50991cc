package com.gallavio.android.source.pim.calendar;

import android.content.Context;

import com.gallavio.client.source.ExternalAppManager;

/**
 * The link between the calendar source and the application that shows its events: the device's
 * own calendar app, which reads them from the calendar provider, so nothing has to be handed
 * over to it.
 */
public class CalendarExternalAppManager implements ExternalAppManager {

    /**
     * Keeps nothing from its arguments, as the calendar app needs nothing handed to it.
     */
    public CalendarExternalAppManager(Context context, CalendarSourcePlugin plugin) {
    }
}
