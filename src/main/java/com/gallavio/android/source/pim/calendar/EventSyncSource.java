/*
 * Converts the events of the app's calendar to and from vCalendar text for the sync engine, and
 * keys each item by the decimal provider id of its event. Outgoing items go from getItemContent
 * through getEventContent, which loads the event columns and reminders from the CalendarManager
 * and renders them with toVCalendar. Incoming items go from addItem or updateItem through parse
 * and fromVCalendar, which fills a ContentValues and a reminder list that CalendarManager then
 * writes. fromVCalendar relies on unfold, text, parseTime, durationMillis and vCalendarRule to
 * read the raw lines.
 */
package com.gallavio.android.source.pim.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract.Events;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.syncml.spds.SyncMLItem;
import com.gallavio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sync source of the calendar events: it sends the events of the app's calendar as vCalendar
 * 1.0 items and stores the vCalendar (1.0 or iCalendar 2.0) items it receives as events, with
 * their alert reminders. The local changes come from a CalendarChangesTracker. Recurrence rules
 * go out in the iCalendar syntax the provider keeps; incoming vCalendar 1.0 rules are turned
 * into it.
 */
public class EventSyncSource extends TrackableSyncSource {

    private static final String TAG_LOG = EventSyncSource.class.getSimpleName();

    /**
     * The charset for all item content, both when sending events and when decoding received ones.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Milliseconds in a day, used to build the end and the duration of all-day events.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The two-letter day codes that a weekly vCalendar 1.0 rule may list and iCalendar BYDAY
     * takes.
     */
    private static final String[] WEEK_DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private final CalendarSourcePlugin plugin;
    private final CalendarManager calendarManager;

    public EventSyncSource(SourceConfig config, CalendarChangesTracker tracker, Context context,
            Controller controller, CalendarSourcePlugin plugin, CalendarManager calendarManager) {
        super(config, tracker);
        this.plugin = plugin;
        this.calendarManager = calendarManager;
    }

    CalendarManager getCalendarManager() {
        return calendarManager;
    }

    /**
     * A sync without the app's calendar would put the events nowhere.
     */
    @Override
    public boolean syncContextDeniesTheSync(SyncContext syncContext) {
        // -1 is the calendar id while no calendar is set, the same default CalendarManager starts
        // with.
        return ((CalendarSourcePluginConfig) plugin.getConfig()).getCalendarId() == -1;
    }

    /**
     * Events have no labels.
     */
    public void updateLabelSetId(Label label) {
    }

    /**
     * Events have no labels.
     */
    public void initializeLabels(Map<Long, String> labelsWithNames, Map<Long, List<Long>> labelsToItems) {
    }

    @Override
    public int getAllItemsCount() throws SyncException {
        // Each call queries the provider again and counts only the event rows not marked deleted.
        return calendarManager.getAllEventIds().size();
    }

    @Override
    public Enumeration getAllItemsKeys() throws SyncException {
        return calendarManager.getAllEventIds().elements();
    }

    @Override
    protected void deleteAllItems() {
        calendarManager.deleteAllEvents();
    }

    @Override
    protected boolean isDeleteAllItemsAllowed() {
        return true;
    }

    @Override
    protected SyncItem getItemContent(SyncItem item) throws SyncException {
        // An event deleted since its key was listed makes getEventContent return null, and the
        // item then fails with code 9.
        byte[] content = getEventContent(item.getKey());
        if (content == null) {
            throw new SyncException(9, "Cannot read event " + item.getKey());
        }
        return new SyncMLItem(item, content);
    }

    @Override
    protected int addItem(SyncItem item) throws SyncException {
        // The list is an out-parameter: parse fills it with the alert minutes while it returns the
        // columns.
        List<Integer> reminders = new ArrayList<Integer>();
        ContentValues event = parse(item, reminders);
        try {
            long id = calendarManager.addEvent(event, reminders);
            // The item takes the new provider id as its key, so later updates and deletes find the
            // event by it.
            item.setKey(String.valueOf(id));
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot add event", e);
            throw new NonBlockingSyncException(9, "Cannot add event");
        }
        return updateTracker(item);
    }

    @Override
    protected int updateItem(SyncItem item) throws SyncException {
        List<Integer> reminders = new ArrayList<Integer>();
        ContentValues event = parse(item, reminders);
        try {
            // A key that is not a number cannot name an event, so it becomes the "No event" error
            // instead of an update.
            calendarManager.updateEvent(Long.parseLong(item.getKey()), event, reminders);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot update event " + item.getKey(), e);
            throw new NonBlockingSyncException(9, "Cannot update event " + item.getKey());
        } catch (NumberFormatException e) {
            throw new NonBlockingSyncException(9, "No event " + item.getKey());
        }
        return updateTracker(item);
    }

    @Override
    public int deleteItem(String key) throws SyncException {
        try {
            // A missing event or a bad key is only logged, and super.deleteItem still runs for the
            // key.
            if (!calendarManager.deleteEvent(Long.parseLong(key)) && Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Event to delete not found: " + key);
            }
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Invalid event key " + key, e);
        }
        return super.deleteItem(key);
    }

    /**
     * @return the event as vCalendar text, or null if the calendar has no such event
     */
    byte[] getEventContent(String key) {
        // CalendarChangesTrackerMD5 fingerprints these bytes, so any change to toVCalendar's
        // output changes the fingerprint of every event.
        long id;
        try {
            id = Long.parseLong(key);
        } catch (NumberFormatException e) {
            return null;
        }
        ContentValues event = calendarManager.loadEvent(id);
        if (event == null) {
            return null;
        }
        return toVCalendar(event, calendarManager.loadReminders(id)).getBytes(UTF8);
    }

    private ContentValues parse(SyncItem item, List<Integer> reminders) throws SyncException {
        // Both a malformed text and a missing start raise the same error with code 400, so no
        // runtime exception escapes to the caller.
        byte[] content = ((SyncMLItem) item).getContent();
        try {
            return fromVCalendar(new String(content, UTF8), reminders);
        } catch (RuntimeException e) {
            Log.error(TAG_LOG, "Invalid event " + item.getKey(), e);
            throw new NonBlockingSyncException(400, "Invalid event " + item.getKey());
        } catch (ParseException e) {
            Log.error(TAG_LOG, "Invalid event " + item.getKey(), e);
            throw new NonBlockingSyncException(400, "Invalid event " + item.getKey());
        }
    }

    //--------------------------------------------------------------------------------------------
    // vCalendar conversion
    //--------------------------------------------------------------------------------------------

    /**
     * Writes the event columns (CalendarManager.EVENT_COLUMNS) and reminders as a vCalendar 1.0
     * item. Times are in UTC; an all-day event has dates only, its end being the day after.
     */
    static String toVCalendar(ContentValues event, List<Integer> reminders) {
        // loadEvent stores every column as a string, so the all-day flag is compared with "1", and
        // getAsLong converts the times back.
        boolean allDay = "1".equals(event.getAsString(Events.ALL_DAY));
        long start = event.getAsLong(Events.DTSTART);
        Long end = event.getAsLong(Events.DTEND);
        // A recurring event is stored with DURATION and no DTEND, so its end is derived: start
        // 1000000 with "P3600S" gives end 4600000.
        if (end == null) {
            end = start + durationMillis(event.getAsString(Events.DURATION));
        }
        StringBuilder b = new StringBuilder();
        b.append("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n");
        appendText(b, "SUMMARY", event.getAsString(Events.TITLE));
        appendText(b, "DESCRIPTION", event.getAsString(Events.DESCRIPTION));
        appendText(b, "LOCATION", event.getAsString(Events.EVENT_LOCATION));
        // All-day starts are kept at UTC midnight, so formatting the date in UTC gives back the
        // same day that fromVCalendar read.
        b.append("DTSTART:").append(formatTime(start, allDay)).append("\r\n");
        b.append("DTEND:").append(formatTime(end, allDay)).append("\r\n");
        String rrule = event.getAsString(Events.RRULE);
        if (rrule != null && rrule.length() > 0) {
            // The rule is written in the provider's iCalendar syntax even though the item declares
            // version 1.0.
            b.append("RRULE:").append(rrule).append("\r\n");
        }
        // ACCESS_LEVEL also comes back as a string, hence the comparison with String.valueOf; the
        // default level writes no CLASS line.
        String access = event.getAsString(Events.ACCESS_LEVEL);
        if (String.valueOf(Events.ACCESS_PUBLIC).equals(access)) {
            b.append("CLASS:PUBLIC\r\n");
        } else if (String.valueOf(Events.ACCESS_PRIVATE).equals(access)) {
            b.append("CLASS:PRIVATE\r\n");
        } else if (String.valueOf(Events.ACCESS_CONFIDENTIAL).equals(access)) {
            b.append("CLASS:CONFIDENTIAL\r\n");
        }
        for (Integer minutes : reminders) {
            // Each reminder becomes an absolute UTC alarm time: 15 minutes before a start gives
            // start minus 900000 ms, even for all-day events.
            b.append("AALARM:").append(formatTime(start - minutes * 60000L, false)).append("\r\n");
        }
        b.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
        return b.toString();
    }

    /**
     * Reads the first event of a vCalendar 1.0 or iCalendar 2.0 text into event columns, and the
     * minutes before the start of its alarms into reminders. A recurring event gets a duration
     * instead of an end, as the provider wants.
     */
    static ContentValues fromVCalendar(String text, List<Integer> reminders) throws ParseException {
        ContentValues cv = new ContentValues();
        Long start = null;
        Long end = null;
        String duration = null;
        boolean allDay = false;
        boolean inEvent = false;
        boolean inAlarm = false;
        List<String> alarms = new ArrayList<String>();
        List<String> triggers = new ArrayList<String>();
        for (String line : unfold(text)) {
            // Lines with no colon, blank ones included, carry no property and are skipped.
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            // The value is everything after the first colon, so colons inside times or text are
            // kept; the parameters follow the name, split by ';'.
            String[] head = line.substring(0, colon).split(";");
            String name = head[0].toUpperCase(Locale.US);
            String value = line.substring(colon + 1);
            String tzid = null;
            boolean qp = false;
            for (int i = 1; i < head.length; i++) {
                String p = head[i].toUpperCase(Locale.US);
                if (p.startsWith("TZID=")) {
                    // The zone id keeps its original case because only the "TZID=" prefix was
                    // matched in upper case.
                    tzid = head[i].substring(5);
                } else if (p.equals("ENCODING=QUOTED-PRINTABLE") || p.equals("QUOTED-PRINTABLE")) {
                    qp = true;
                }
            }
            if (name.equals("BEGIN") || name.equals("END")) {
                boolean begin = name.equals("BEGIN");
                if (value.equalsIgnoreCase("VEVENT")) {
                    if (!begin) {
                        // Reading stops at the first END:VEVENT, so any later event in the same
                        // text is ignored.
                        break;
                    }
                    inEvent = true;
                } else if (value.equalsIgnoreCase("VALARM")) {
                    inAlarm = begin;
                }
                continue;
            }
            if (!inEvent) {
                // Properties outside the event, such as VERSION, are ignored.
                continue;
            }
            if (inAlarm) {
                // Inside a VALARM only TRIGGER is read, so an alarm's own DESCRIPTION or SUMMARY
                // cannot overwrite the event's.
                if (name.equals("TRIGGER")) {
                    triggers.add(value);
                }
            } else if (name.equals("SUMMARY")) {
                cv.put(Events.TITLE, text(value, qp));
            } else if (name.equals("DESCRIPTION")) {
                cv.put(Events.DESCRIPTION, text(value, qp));
            } else if (name.equals("LOCATION")) {
                cv.put(Events.EVENT_LOCATION, text(value, qp));
            } else if (name.equals("DTSTART")) {
                // An 8-character value is a date with no time, which marks the event as all day.
                allDay = value.trim().length() == 8;
                start = parseTime(value, tzid);
            } else if (name.equals("DTEND")) {
                end = parseTime(value, tzid);
            } else if (name.equals("DURATION")) {
                duration = value.trim();
            } else if (name.equals("RRULE")) {
                // A value with '=' is already iCalendar syntax and is kept as is. A vCalendar 1.0
                // rule that vCalendarRule cannot read yields null, and the event is then stored as
                // a single occurrence.
                String rule = value.indexOf('=') >= 0 ? value.trim() : vCalendarRule(value);
                if (rule != null) {
                    cv.put(Events.RRULE, rule);
                }
            } else if (name.equals("CLASS")) {
                String c = value.trim().toUpperCase(Locale.US);
                // An unknown CLASS value falls back to the default access level.
                cv.put(Events.ACCESS_LEVEL, c.equals("PUBLIC") ? Events.ACCESS_PUBLIC
                        : c.equals("PRIVATE") ? Events.ACCESS_PRIVATE
                        : c.equals("CONFIDENTIAL") ? Events.ACCESS_CONFIDENTIAL : Events.ACCESS_DEFAULT);
            } else if (name.equals("AALARM") || name.equals("DALARM")) {
                // Only the run time before the first ';' is kept; any snooze or repeat fields of
                // the alarm are dropped.
                alarms.add(value.split(";")[0]);
            }
        }
        if (start == null) {
            throw new ParseException("No event start", 0);
        }
        if (end == null) {
            // The end comes from DTEND, then from DURATION; an all-day event gets one day, and any
            // other event gets zero length.
            end = duration != null ? start + durationMillis(duration) : start + (allDay ? DAY : 0);
        }
        // An all-day DTEND that equals DTSTART, as some senders write, is widened to a full day.
        if (allDay && end <= start) {
            end = start + DAY;
        }
        cv.put(Events.DTSTART, start);
        cv.put(Events.ALL_DAY, allDay ? 1 : 0);
        // All-day times were parsed at UTC midnight, so they are stored in UTC; timed events are
        // absolute instants tagged with the device zone.
        cv.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        if (cv.containsKey(Events.RRULE)) {
            // The provider wants DURATION for recurring events. A 2-day all-day span gives "P2D",
            // and 90 timed minutes give "P5400S"; partial units are truncated.
            cv.put(Events.DURATION, allDay ? "P" + ((end - start) / DAY) + "D" : "P" + ((end - start) / 1000) + "S");
        } else {
            cv.put(Events.DTEND, end);
        }
        for (String alarm : alarms) {
            if (alarm.trim().length() > 0) {
                // The minutes run from the alarm to the start: an alarm 15 minutes before gives
                // 15, and an alarm after the start is clamped to 0. An alarm with no 'Z' is read
                // in the device zone.
                reminders.add((int) Math.max(0, (start - parseTime(alarm, null)) / 60000));
            }
        }
        for (String trigger : triggers) {
            // A relative trigger such as "-PT15M" gives -900000 ms, which becomes 15 minutes.
            // Triggers after the start, and unreadable ones, come out as 0.
            reminders.add((int) Math.max(0, -durationMillis(trigger) / 60000));
        }
        return cv;
    }

    /**
     * Joins folded lines (a line starting with a blank goes on the one before) and quoted
     * printable soft breaks (a line ending with '=').
     */
    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<String>();
        StringBuilder current = null;
        // Any of the three line-ending styles separates lines.
        for (String line : text.split("\r\n|\n|\r")) {
            if (current != null && line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                // A continuation line loses only its first blank, as folding inserts just one.
                current.append(line.substring(1));
            } else if (current != null && current.length() > 0 && current.charAt(current.length() - 1) == '='
                    && current.toString().toUpperCase(Locale.US).contains("QUOTED-PRINTABLE")) {
                current.setLength(current.length() - 1);
                current.append(line);
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(line);
            }
        }
        if (current != null) {
            lines.add(current.toString());
        }
        return lines;
    }

    private static void appendText(StringBuilder b, String name, String value) {
        // Empty or missing text writes no property, so fromVCalendar leaves that column unset.
        if (value == null || value.length() == 0) {
            return;
        }
        b.append(name).append(':');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Backslash, semicolon and comma are escaped, newline becomes "\n" and CR is dropped:
            // "a;b\r\nc" is written as "a\;b\nc", which text() reads back as "a;b" newline "c".
            if (c == '\\' || c == ';' || c == ',') {
                b.append('\\').append(c);
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c != '\r') {
                b.append(c);
            }
        }
        b.append("\r\n");
    }

    private static String text(String value, boolean quotedPrintable) {
        if (quotedPrintable) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = value.getBytes(UTF8);
            for (int i = 0; i < bytes.length; i++) {
                // "=41" becomes the byte 0x41, 'A'. The bytes are decoded as UTF-8 only at the
                // end, so a character split over several escapes is joined again. An '=' among the
                // last two bytes is copied as is.
                if (bytes[i] == '=' && i + 2 < bytes.length) {
                    out.write(Integer.parseInt(new String(bytes, i + 1, 2, UTF8), 16));
                    i += 2;
                } else {
                    out.write(bytes[i]);
                }
            }
            // Quoted-printable text is returned without backslash unescaping.
            return new String(out.toByteArray(), UTF8);
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash escapes the next character, with n or N meaning newline; a trailing lone
            // backslash is kept.
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                b.append(n == 'n' || n == 'N' ? '\n' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String formatTime(long time, boolean dateOnly) {
        // A fresh formatter is made per call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(dateOnly ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /**
     * Reads a date (UTC midnight), a UTC time (ending in 'Z') or a local time, in the given
     * zone or the device's one.
     */
    private static long parseTime(String value, String tzid) throws ParseException {
        String v = value.trim();
        SimpleDateFormat f;
        TimeZone zone;
        // An 8-character value is a date, read at UTC midnight to match how all-day events are
        // stored.
        if (v.length() == 8) {
            f = new SimpleDateFormat("yyyyMMdd", Locale.US);
            zone = TimeZone.getTimeZone("UTC");
        } else if (v.endsWith("Z") || v.endsWith("z")) {
            f = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            // The 'Z' is removed before parsing because the pattern has no zone field; the UTC
            // zone supplies it instead.
            v = v.substring(0, v.length() - 1);
            zone = TimeZone.getTimeZone("UTC");
        } else {
            f = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            // TimeZone.getTimeZone returns GMT for an id it does not know, so an unknown TZID is
            // read as GMT rather than failing.
            zone = tzid != null ? TimeZone.getTimeZone(tzid) : TimeZone.getDefault();
        }
        f.setTimeZone(zone);
        return f.parse(v).getTime();
    }

    /**
     * Reads a duration such as "P3600S", "PT1H30M", "P1D" or "-PT15M" in milliseconds; null
     * and unreadable durations are 0.
     */
    private static long durationMillis(String duration) {
        if (duration == null) {
            return 0;
        }
        // The groups are the sign, then weeks, days, hours, minutes and seconds. 'T' is optional
        // so that "P3600S", the form fromVCalendar writes, also matches.
        Matcher m = Pattern.compile("([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?")
                .matcher(duration.trim().toUpperCase(Locale.US));
        if (!m.matches()) {
            return 0;
        }
        // The units line up with groups 2 to 6: "PT1H30M" gives 3600000 + 30 × 60000 = 5400000.
        long[] unit = {7 * DAY, DAY, 3600000L, 60000L, 1000L};
        long ms = 0;
        for (int i = 0; i < unit.length; i++) {
            if (m.group(i + 2) != null) {
                ms += Long.parseLong(m.group(i + 2)) * unit[i];
            }
        }
        return "-".equals(m.group(1)) ? -ms : ms;
    }

    /**
     * Turns a vCalendar 1.0 rule ("D1 #5", "W2 MO TH 20271231T000000Z", "MD1 15 #0", "YM1 #0")
     * into the iCalendar syntax.
     *
     * @return the rule, or null for a kind of rule this does not read
     */
    private static String vCalendarRule(String value) {
        String[] tokens = value.trim().toUpperCase(Locale.US).split("\\s+");
        // The first token holds the kind and the interval: "W2" gives weekly with interval 2.
        Matcher m = Pattern.compile("(D|W|MD|MP|YM|YD)(\\d+)").matcher(tokens[0]);
        if (!m.matches()) {
            return null;
        }
        String kind = m.group(1);
        // MD and MP both map to MONTHLY, and YM and YD both map to YEARLY.
        String freq = kind.equals("D") ? "DAILY" : kind.equals("W") ? "WEEKLY"
                : kind.startsWith("M") ? "MONTHLY" : "YEARLY";
        StringBuilder rule = new StringBuilder("FREQ=").append(freq).append(";INTERVAL=").append(m.group(2));
        StringBuilder days = new StringBuilder();
        StringBuilder monthDays = new StringBuilder();
        for (int i = 1; i < tokens.length; i++) {
            String t = tokens[i];
            if (t.startsWith("#")) {
                // "#0" means no limit, so no COUNT is added; "#5" gives COUNT=5.
                int count = Integer.parseInt(t.substring(1));
                if (count > 0) {
                    rule.append(";COUNT=").append(count);
                }
            } else if (t.length() >= 8 && Character.isDigit(t.charAt(0))) {
                rule.append(";UNTIL=").append(t);
            } else if (kind.equals("W") && Arrays.asList(WEEK_DAYS).contains(t)) {
                days.append(days.length() > 0 ? "," : "").append(t);
            } else if (kind.equals("MD") && t.matches("\\d+")) {
                monthDays.append(monthDays.length() > 0 ? "," : "").append(t);
            }
        }
        if (days.length() > 0) {
            rule.append(";BYDAY=").append(days);
        }
        if (monthDays.length() > 0) {
            rule.append(";BYMONTHDAY=").append(monthDays);
        }
        // "D1 #5" becomes "FREQ=DAILY;INTERVAL=1;COUNT=5", and "MD1 15 #0" becomes
        // "FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=15".
        return rule.toString();
    }
}
