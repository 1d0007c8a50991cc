package com.gallavio.android.source.pim.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Events;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AppStart;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncReport;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.syncml.spds.SyncManager;
import com.gallavio.syncml.spds.SyncManagerTest.MemorySource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.SapiServer;

/**
 * The calendar of a logged-in user synced with the stand-in server through a refresh of source 2:
 * events made on the device go up, events made by another SyncML client come down, and
 * deletions go both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSourcePluginTest {

    /**
     * A vCalendar 1.0 event in the form the other client sends, with CRLF line ends; its SUMMARY
     * is the title expected on the device.
     */
    private static final String WEB_EVENT = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n"
            + "SUMMARY:Team call\r\nDTSTART:20270110T150000Z\r\nDTEND:20270110T153000Z\r\n"
            + "END:VEVENT\r\nEND:VCALENDAR\r\n";

    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private SapiServer server;
    private Application app;
    private AtomicInteger refreshesEnded;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServer(serverData.getRoot());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eventsGoUpComeDownAndAreDeletedOnBothSides() throws Exception {
        final AndroidLoginScreen login = AppStart.walkToLogin();
        AppStart.submit(login, "alice", "secret");
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        Controller controller = AppInitializer.i(app).getController();
        CalendarSourcePlugin plugin = (CalendarSourcePlugin) controller.getSourcePluginManager().getSourcePlugin(2);
        long calendarId = ((CalendarSourcePluginConfig) plugin.getConfig()).getCalendarId();
        assertNotEquals(-1, calendarId);
        refreshesEnded = UploadTestSupport.countRefreshEnds();

        // Added on the device: up to the server, where another client gets it
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, calendarId);
        cv.put(Events.TITLE, "Dentist");
        cv.put(Events.DTSTART, 1799141400000L);
        cv.put(Events.DTEND, 1799145000000L);
        cv.put(Events.EVENT_TIMEZONE, "UTC");
        long dentist = ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, cv));
        refresh(controller, plugin);
        MemorySource web = new MemorySource(plugin.getSyncSource().getConfig().getRemoteUri());
        // Mode 201, the SyncML slow sync, makes this fresh client take the server's whole set,
        // which must be just the event the refresh pushed.
        otherClientSync(web, 201);
        assertEquals(1, web.items.size());
        String up = web.items.values().iterator().next();
        // The start time is checked in the UTC vCalendar form of the millisecond value inserted on
        // the device.
        assertTrue(up, up.contains("SUMMARY:Dentist\r\nDTSTART:20270105T093000Z\r\n"));

        // Added by the other client: down into the device calendar
        String call = web.add(WEB_EVENT);
        otherClientSync(web, 200);
        refresh(controller, plugin);
        // titles sorts by title, so the order is fixed: the device event comes first, then the one
        // from the other client.
        assertEquals(List.of("Dentist", "Team call"), titles());

        // Deleted on each side: gone from both
        app.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, dentist), null, null);
        // web.add returned the item's key, which the removal uses.
        web.remove(call);
        // The other client sends its deletion first. The device refresh then pushes its own
        // deletion and takes in the other one. The last sync brings the device's deletion to the
        // other client, leaving it empty.
        otherClientSync(web, 200);
        refresh(controller, plugin);
        otherClientSync(web, 200);
        assertEquals(List.of(), titles());
        assertEquals(0, web.items.size());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[] {Events.TITLE},
                null, null, Events.TITLE);
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    /** A refresh of the calendar, as the app runs it, up to its end. */
    private void refresh(Controller controller, CalendarSourcePlugin plugin) throws Exception {
        // The count is read before the refresh starts, so only an end that comes after this start
        // satisfies the wait.
        final int before = refreshesEnded.get();
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(plugin);
        // The trigger takes a Vector of plugins; only the calendar is in it.
        controller.getRefreshTrigger().start(SyncTask.MANUAL, plugins);
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return refreshesEnded.get() > before;
            }
        });
        // The wait only shows that a refresh ended; the stored status shows that it succeeded.
        assertEquals(SyncReport.STATUS_SUCCESS, plugin.getConfig().getLastSyncStatus());
    }

    /** A sync of another device of the same user, with its own SyncML session. */
    private void otherClientSync(MemorySource source, int mode) {
        SyncConfig config = new SyncConfig();
        // The other client reaches the same server with alice's credentials but its own device id,
        // so the server sees it as a different device from the app.
        config.syncUrl = server.getBaseUrl() + "/";
        config.userName = "alice";
        config.password = "secret";
        DeviceConfig dc = new DeviceConfig();
        dc.setDevID("web-client");
        new SyncManager(config, dc).sync(source, mode, false, null);
    }
}
