package com.gallavio.android.source.pim.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.digicel.space.R;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads and writes the events of the app's calendar in the device calendar provider
 * (CalendarContract). The calendar to work on is set with setCalendarId; the calendar itself is
 * created for the app's account by createGallavioCalendar.
 */
public class CalendarManager {

    private static final String TAG_LOG = CalendarManager.class.getSimpleName();

    /**
     * The event columns that make up an event, as the sync reads and writes them.
     */
    public static final String[] EVENT_COLUMNS = {
            Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND,
            Events.DURATION, Events.ALL_DAY, Events.EVENT_TIMEZONE, Events.RRULE, Events.ACCESS_LEVEL
    };

    private final Context context;
    private final ContentResolver resolver;

    /**
     * -1 stands for no calendar. It is the same value EventSyncSource checks in the plugin config
     * before it allows a sync.
     */
    private long calendarId = -1;

    public CalendarManager(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    public Uri getEventsContentURI() {
        return Events.CONTENT_URI;
    }

    public Uri getRemindersContentURI() {
        return Reminders.CONTENT_URI;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public long getCalendarId() {
        return calendarId;
    }

    /**
     * @param id the id of a calendar
     * @return true if the calendar provider has a calendar with this id
     */
    public boolean exists(String id) {
        // A null cursor counts as no calendar.
        Cursor c = resolver.query(Calendars.CONTENT_URI, new String[] {Calendars._ID},
                Calendars._ID + "=?", new String[] {id}, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Creates a calendar owned by the given account, in which the synced events are kept.
     *
     * @return the created calendar, or null if the provider did not create it
     */
    public CalendarDescriptor createGallavioCalendar(String accountName, String accountType, int color) {
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, accountName);
        cv.put(Calendars.ACCOUNT_TYPE, accountType);
        cv.put(Calendars.NAME, accountName);
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, accountName);
        cv.put(Calendars.CALENDAR_COLOR, color);
        cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        cv.put(Calendars.OWNER_ACCOUNT, accountName);
        cv.put(Calendars.VISIBLE, 1);
        cv.put(Calendars.SYNC_EVENTS, 1);
        // The calendar takes the device zone at the moment it is created.
        cv.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The provider lets only a sync adapter insert calendars, hence the caller-is-sync-adapter
        // URI naming the owning account.
        Uri uri = resolver.insert(asSyncAdapter(Calendars.CONTENT_URI, accountName, accountType), cv);
        if (uri == null) {
            Log.error(TAG_LOG, "Cannot create calendar for account " + accountName);
            return null;
        }
        return new CalendarDescriptor(ContentUris.parseId(uri));
    }

    /**
     * Removes the events of every calendar of the app's account type, as done when the user data
     * is reset.
     */
    public void deleteAll() throws IOException {
        // Covers every calendar of the account type, not just the one set with setCalendarId.
        String accountType = context.getString(R.string.account_type);
        try {
            Cursor c = resolver.query(Calendars.CONTENT_URI,
                    new String[] {Calendars._ID, Calendars.ACCOUNT_NAME},
                    Calendars.ACCOUNT_TYPE + "=?", new String[] {accountType}, null);
            if (c == null) {
                throw new IOException("Cannot query calendars");
            }
            try {
                while (c.moveToNext()) {
                    // Each delete names the row's own account in the sync-adapter URI. As a sync
                    // adapter, the rows are removed outright rather than marked DELETED.
                    Uri uri = asSyncAdapter(Events.CONTENT_URI, c.getString(1), accountType);
                    int count = resolver.delete(uri, Events.CALENDAR_ID + "=?",
                            new String[] {String.valueOf(c.getLong(0))});
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Deleted events count: " + count);
                    }
                }
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            Log.error(TAG_LOG, "Cannot delete events", e);
            throw new IOException("Cannot delete events: " + e);
        }
    }

    /**
     * @return the ids of the events of the calendar, except those the provider keeps as deleted
     */
    public Vector<String> getAllEventIds() {
        Vector<String> ids = new Vector<String>();
        // Rows with DELETED=1 are left out, so an event the user removed counts as gone. The _ID
        // order keeps the key list stable between calls.
        Cursor c = resolver.query(Events.CONTENT_URI, new String[] {Events._ID},
                Events.CALENDAR_ID + "=? AND " + Events.DELETED + "=0",
                new String[] {String.valueOf(calendarId)}, Events._ID);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    ids.addElement(String.valueOf(c.getLong(0)));
                }
            } finally {
                c.close();
            }
        }
        return ids;
    }

    /**
     * @return the EVENT_COLUMNS of the event, or null if the calendar has no such event
     */
    public ContentValues loadEvent(long id) {
        // The calendar and DELETED filters also apply to the id URI. An event of another calendar,
        // or one marked deleted, reads as null.
        Cursor c = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, id), EVENT_COLUMNS,
                Events.CALENDAR_ID + "=? AND " + Events.DELETED + "=0",
                new String[] {String.valueOf(calendarId)}, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues cv = new ContentValues();
            // Cursor columns follow EVENT_COLUMNS, so index i matches EVENT_COLUMNS[i]. Null
            // columns are left out, and every value is read as text; toVCalendar parses numbers
            // back with getAsLong.
            for (int i = 0; i < EVENT_COLUMNS.length; i++) {
                if (!c.isNull(i)) {
                    cv.put(EVENT_COLUMNS[i], c.getString(i));
                }
            }
            return cv;
        } finally {
            c.close();
        }
    }

    /**
     * @return the minutes before the start of each alert reminder of the event
     */
    public List<Integer> loadReminders(long eventId) {
        List<Integer> minutes = new ArrayList<Integer>();
        // Sorting by minutes keeps the reminders in one order. The vCalendar text, and so its MD5
        // fingerprint, then stays the same between reads.
        Cursor c = resolver.query(Reminders.CONTENT_URI, new String[] {Reminders.MINUTES},
                Reminders.EVENT_ID + "=?", new String[] {String.valueOf(eventId)}, Reminders.MINUTES);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    minutes.add(c.getInt(0));
                }
            } finally {
                c.close();
            }
        }
        return minutes;
    }

    /**
     * Adds the event to the calendar, with an alert reminder for each of the given minutes.
     *
     * @return the id of the new event
     */
    public long addEvent(ContentValues event, List<Integer> reminders) throws IOException {
        // Copied, so the caller's values are not changed.
        ContentValues cv = new ContentValues(event);
        cv.put(Events.CALENDAR_ID, calendarId);
        cv.put(Events.HAS_ALARM, reminders.isEmpty() ? 0 : 1);
        Uri uri = resolver.insert(Events.CONTENT_URI, cv);
        if (uri == null) {
            throw new IOException("Cannot add event");
        }
        // Reminders go in after the event because they need its id. If one fails, the event stays
        // with the reminders added so far, and IOException is thrown.
        long id = ContentUris.parseId(uri);
        addReminders(id, reminders);
        return id;
    }

    /**
     * Replaces the event's columns and reminders.
     */
    public void updateEvent(long id, ContentValues event, List<Integer> reminders) throws IOException {
        ContentValues cv = new ContentValues(event);
        // Columns missing from the incoming event are set to null, so a field dropped on the other
        // side is cleared here. For example, an event that lost its RRULE loses it locally too,
        // and DURATION is cleared when DTEND is given.
        for (String column : EVENT_COLUMNS) {
            if (!cv.containsKey(column)) {
                cv.putNull(column);
            }
        }
        cv.put(Events.HAS_ALARM, reminders.isEmpty() ? 0 : 1);
        // No row updated means no such event; the reminders are then left alone.
        if (resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, id), cv, null, null) < 1) {
            throw new IOException("Cannot update event " + id);
        }
        // All old reminders go before the new ones are added, so the list is replaced, not merged.
        // Duplicate minutes give duplicate rows.
        resolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", new String[] {String.valueOf(id)});
        addReminders(id, reminders);
    }

    /**
     * @return true if the event was deleted
     */
    public boolean deleteEvent(long id) {
        // Not done as a sync adapter, so the provider may only mark the row DELETED.
        // getAllEventIds and loadEvent skip such rows either way.
        return resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null) > 0;
    }

    /**
     * Deletes every event of the calendar.
     */
    public void deleteAllEvents() {
        resolver.delete(Events.CONTENT_URI, Events.CALENDAR_ID + "=?", new String[] {String.valueOf(calendarId)});
    }

    private void addReminders(long eventId, List<Integer> reminders) throws IOException {
        for (Integer minutes : reminders) {
            ContentValues cv = new ContentValues();
            cv.put(Reminders.EVENT_ID, eventId);
            cv.put(Reminders.MINUTES, minutes);
            cv.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            if (resolver.insert(Reminders.CONTENT_URI, cv) == null) {
                throw new IOException("Cannot add reminder to event " + eventId);
            }
        }
    }

    /**
     * A sync adapter call needs CALLER_IS_SYNCADAPTER plus the account name and type of the rows
     * it touches.
     */
    private static Uri asSyncAdapter(Uri uri, String accountName, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    /**
     * A calendar created in the provider.
     */
    public static class CalendarDescriptor {

        private final long id;

        public CalendarDescriptor(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
