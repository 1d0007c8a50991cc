/*
 * Checks the calendar sync source against the calendar provider as Robolectric runs it, in both
 * directions. Events written through the content resolver must come out of the source as vCalendar
 * items, sorted into new, updated and deleted across successive syncs. Incoming vCalendar 1.0 and
 * iCalendar 2.0 items must become calendar rows with reminders. Each sync follows the same order:
 * beginSync, then the item getters or applyChanges, then applyItemsStatus where the server
 * answers, then endSync. The change tracker's state between syncs is what splits items into new,
 * updated and deleted.
 */
package com.gallavio.android.source.pim.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.gallavio.android.Launch;
import com.gallavio.platform.storage.IntKeyValueSQLiteStore;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.syncml.spds.SyncMLItem;
import com.gallavio.syncml.spds.SyncMLSourceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventSyncSourceTest {

    /**
     * setUp rebuilds all three before each test, so no test sees another test's calendar or
     * tracker state.
     */
    private ContentResolver resolver;
    private CalendarManager calendarManager;
    private EventSyncSource source;

    @Before
    public void setUp() {
        // Runs before any resolver call, because the inserts and queries below go through these
        // providers.
        Launch.registerPhoneProviders();
        Application app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        calendarManager = new CalendarManager(app);
        // The new calendar's id is set on the manager, where insertEvent reads it back through
        // getCalendarId and where the source, given the same manager, finds it.
        long calendarId = calendarManager.createGallavioCalendar("ann", "com.digicel.space", 0xFF33BDF0).getId();
        assertTrue(calendarManager.exists(String.valueOf(calendarId)));
        calendarManager.setCalendarId(calendarId);
        SyncMLSourceConfig config = new SyncMLSourceConfig("calendar", "text/x-vcalendar", "calendar", null);
        config.setSyncAnchor(new SyncMLAnchor());
        // The nanoTime suffix gives each run its own database file, so the tracker never starts
        // with state left by an earlier test.
        IntKeyValueSQLiteStore store = new IntKeyValueSQLiteStore(app, "eventsynctest" + System.nanoTime() + ".db", "calendar");
        source = new EventSyncSource(config, new CalendarChangesTracker(app, store, null), app, null, null, calendarManager);
    }

    @Test
    public void localEventsAreTrackedAndSentAsVCalendar() {
        // Each event from insertEvent lasts one hour, which fixes the DTEND expected below.
        long dentist = insertEvent("Dentist", 1799141400000L); // 2027-01-05 09:30 UTC
        ContentValues reminder = new ContentValues();
        reminder.put(Reminders.EVENT_ID, dentist);
        // A 15-minute reminder must come out as an AALARM 15 minutes before DTSTART, so 09:15 for
        // the 09:30 start.
        reminder.put(Reminders.MINUTES, 15);
        resolver.insert(Reminders.CONTENT_URI, reminder);
        long lunch = insertEvent("Lunch", 1799150400000L);

        source.beginSync(200, false, null);
        // Both events are new on the first sync, and a third call gives null once they are used
        // up; their order is not assumed.
        SyncMLItem first = (SyncMLItem) source.getNextNewItem();
        SyncMLItem second = (SyncMLItem) source.getNextNewItem();
        assertNull(source.getNextNewItem());
        // The item key is the event row id as a string, which is how the dentist item is picked.
        SyncMLItem dentistItem = first.getKey().equals(String.valueOf(dentist)) ? first : second;
        String vcal = new String(dentistItem.getContent(), StandardCharsets.UTF_8);
        assertTrue(vcal, vcal.startsWith("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n"));
        // Times are written in UTC with a Z suffix: the 09:30 start plus insertEvent's hour gives
        // the 10:30 end.
        assertTrue(vcal, vcal.contains("SUMMARY:Dentist\r\nDTSTART:20270105T093000Z\r\nDTEND:20270105T103000Z\r\n"));
        assertTrue(vcal, vcal.contains("AALARM:20270105T091500Z\r\n"));
        // Only the event the server took is in sync; the refused one stays new.
        source.applyItemsStatus(new Vector<ItemStatus>(Arrays.asList(
                new ItemStatus(String.valueOf(dentist), 0), new ItemStatus(String.valueOf(lunch), 500))));
        // The statuses applied before this endSync decide the next sync: lunch, answered with 500,
        // must be offered as new again.
        source.endSync();

        ContentValues change = new ContentValues();
        change.put(Events.TITLE, "Dentist (moved)");
        resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, dentist), change, null, null);
        source.beginSync(200, false, null);
        // Lunch is still new because its status was not 0, and dentist is now an update because
        // its title changed after it was acknowledged.
        assertEquals(String.valueOf(lunch), source.getNextNewItem().getKey());
        SyncItem updated = source.getNextUpdatedItem();
        assertEquals(String.valueOf(dentist), updated.getKey());
        assertNull(source.getNextDeletedItem());
        source.applyItemsStatus(new Vector<ItemStatus>(Arrays.asList(
                new ItemStatus(String.valueOf(dentist), 0), new ItemStatus(String.valueOf(lunch), 0))));
        source.endSync();

        // Once both are acknowledged, deleting the lunch row leaves only a deletion to report,
        // under the same row-id key.
        resolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, lunch), null, null);
        source.beginSync(200, false, null);
        assertNull(source.getNextNewItem());
        assertNull(source.getNextUpdatedItem());
        assertEquals(String.valueOf(lunch), source.getNextDeletedItem().getKey());
        source.endSync();
    }

    @Test
    public void incomingItemsAreStoredInTheCalendar() {
        // The quoted-printable =0A must decode to a line feed, the RRULE to a weekly rule, and the
        // AALARM, ten minutes before DTSTART, to a 10-minute reminder.
        String vcal10 = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Yoga\r\n"
                + "DESCRIPTION;ENCODING=QUOTED-PRINTABLE:Bring a=0Amat\r\n"
                + "DTSTART:20270104T180000Z\r\nDTEND:20270104T190000Z\r\nRRULE:W1 MO TH #10\r\n"
                + "AALARM:20270104T175000Z;;0;\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        String ical20 = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Holiday\\, day off\r\n"
                + "DTSTART;VALUE=DATE:20270101\r\nBEGIN:VALARM\r\nTRIGGER:-PT30M\r\nEND:VALARM\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n";
        SyncItem yoga = new SyncMLItem("s1", "text/x-vcalendar", 'N', vcal10.getBytes(StandardCharsets.UTF_8));
        // With no VERSION line and no DTSTART it cannot become an event; it sits between two valid
        // items to show one refusal does not stop the rest.
        SyncItem broken = new SyncMLItem("s2", "text/x-vcalendar", 'N',
                "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:No time\r\nEND:VEVENT\r\nEND:VCALENDAR".getBytes(StandardCharsets.UTF_8));
        SyncItem holiday = new SyncMLItem("s3", "text/x-vcalendar", 'N', ical20.getBytes(StandardCharsets.UTF_8));

        source.beginSync(200, false, null);
        // On success applyChanges replaces each item's key with the new event row id, which is why
        // the keys are parsed as longs below.
        source.applyChanges(new Vector<SyncItem>(Arrays.asList(yoga, broken, holiday)));
        source.endSync();

        assertEquals(0, yoga.getSyncStatus());
        assertEquals(1, broken.getSyncStatus());
        assertEquals(0, holiday.getSyncStatus());
        long yogaId = Long.parseLong(yoga.getKey());
        ContentValues event = calendarManager.loadEvent(yogaId);
        assertEquals("Yoga", event.getAsString(Events.TITLE));
        assertEquals("Bring a\nmat", event.getAsString(Events.DESCRIPTION));
        // W1 becomes FREQ=WEEKLY;INTERVAL=1, MO TH becomes BYDAY=MO,TH, and #10 becomes COUNT=10.
        assertEquals("FREQ=WEEKLY;INTERVAL=1;COUNT=10;BYDAY=MO,TH", event.getAsString(Events.RRULE));
        // The recurring event is stored with a duration instead of an end: 18:00 to 19:00 is 3600
        // seconds, and DTEND stays null.
        assertEquals("P3600S", event.getAsString(Events.DURATION));
        assertNull(event.getAsString(Events.DTEND));
        assertEquals(Collections.singletonList(10), calendarManager.loadReminders(yogaId));

        long holidayId = Long.parseLong(holiday.getKey());
        event = calendarManager.loadEvent(holidayId);
        assertEquals("Holiday, day off", event.getAsString(Events.TITLE));
        // The date-only start makes an all-day UTC event whose end is one day, 86,400,000 ms, past
        // the start value.
        assertEquals("1", event.getAsString(Events.ALL_DAY));
        assertEquals("UTC", event.getAsString(Events.EVENT_TIMEZONE));
        assertEquals(1798761600000L + 24 * 3600 * 1000L, (long) event.getAsLong(Events.DTEND));
        assertEquals(Collections.singletonList(30), calendarManager.loadReminders(holidayId));

        // What came from the server is not sent back as a local change.
        source.beginSync(200, false, null);
        // Rows written by applyChanges must not be reported back as local new or updated items.
        assertNull(source.getNextNewItem());
        assertNull(source.getNextUpdatedItem());
        source.endSync();
    }

    /**
     * Inserts a one-hour UTC event into the test calendar and returns the row id parsed from the
     * URI; a null URI fails the test at once.
     */
    private long insertEvent(String title, long start) {
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, calendarManager.getCalendarId());
        cv.put(Events.TITLE, title);
        cv.put(Events.DTSTART, start);
        cv.put(Events.DTEND, start + 3600000L);
        cv.put(Events.EVENT_TIMEZONE, "UTC");
        Uri uri = resolver.insert(Events.CONTENT_URI, cv);
        assertNotNull(uri);
        return ContentUris.parseId(uri);
    }
}
