package com.gallavio.android.source.pim.calendar;

import android.content.Context;

import com.gallavio.platform.storage.IntKeyValueSQLiteStore;

/**
 * A CalendarChangesTracker that fingerprints each event by the MD5 of the whole vCalendar item
 * the sync source makes of it, so that any change in what would be sent counts as an update.
 */
public class CalendarChangesTrackerMD5 extends CalendarChangesTracker {

    public CalendarChangesTrackerMD5(Context context, IntKeyValueSQLiteStore store,
            CalendarSourcePluginConfig config) {
        super(context, store, config);
    }

    @Override
    protected String getFingerprint(String key) {
        // A key that is not a number, or an event that is gone or marked deleted, gives null
        // content and so a null fingerprint rather than an exception.
        byte[] content = syncSource.getEventContent(key);
        return content == null ? null : md5(content);
    }
}
