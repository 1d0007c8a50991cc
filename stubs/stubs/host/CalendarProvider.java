package stubs.host;

/**
 * Stand-in for the phone's calendar provider (CalendarContract), which Robolectric, the host here,
 * does not have: calendars, events and reminders kept in memory, each by table or by id, as far as
 * the app's calendar code uses them.
 */
public class CalendarProvider extends TableProvider {

    @Override
    protected void createTables() {
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                + " calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER, sync_events INTEGER,"
                + " calendar_timezone TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                + " duration TEXT, allDay INTEGER DEFAULT 0, eventTimezone TEXT, rrule TEXT,"
                + " accessLevel INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER)");
    }
}
