package com.gallavio.android.controller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.RawContacts;

import com.digicel.space.R;
import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidEmailRequestScreen;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidWelcomeScreen;
import com.gallavio.android.activities.AppStart;
import com.gallavio.android.source.pim.calendar.CalendarSourcePlugin;
import com.gallavio.android.source.pim.calendar.CalendarSourcePluginConfig;
import com.gallavio.client.controller.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import stubs.server.SapiServer;

/**
 * A second login, as another user after the first one logged out, on a device where the first
 * user's calendar events and contacts are kept under the app's account: the user is warned, and
 * once he goes on they are removed, while the other accounts' data stays.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAuthenticationControllerTest {

    /**
     * Each test gets a fresh folder for the server's data, so one test's users and items don't
     * carry into another.
     */
    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private SapiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServer(serverData.getRoot());
        server.addUser("bob", "secret2");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginAsAnotherUserResetsTheCalendarAndContactsOfTheAppAccount() throws Exception {
        AndroidLoginScreen login = AppStart.walkToLogin();
        AppStart.submit(login, "alice", "secret");
        waitForFinish(login);

        // Alice's data: an event of the app's calendar, a contact of the app's account, and a
        // contact of another account
        Controller controller = AppInitializer.i(app).getController();
        CalendarSourcePlugin calendar = (CalendarSourcePlugin) controller.getSourcePluginManager().getSourcePlugin(2);
        long calendarId = ((CalendarSourcePluginConfig) calendar.getConfig()).getCalendarId();
        // The calendar id must be set once the login has gone through; the event below is inserted
        // into that calendar.
        assertNotEquals(-1, calendarId);
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, "Dentist");
        event.put(Events.DTSTART, 1799141400000L);
        app.getContentResolver().insert(Events.CONTENT_URI, event);
        String appAccountType = app.getString(R.string.account_type);
        // This contact sits under the app's own account name and type, so the reset should remove
        // it; the next one uses another account type and should survive.
        insertContact(AndroidAccountManager.getNativeAccount(app).name, appAccountType);
        insertContact("ann@example.org", "com.example.other");

        // Alice logs out on her account screen; Bob logs in from the welcome screen it leads to:
        // the reset is announced, and done when he goes on
        AppStart.next(AndroidEmailRequestScreen.class);
        controller.getDisplayManager().showScreen(Controller.ACCOUNT_SETTINGS_SCREEN_ID);
        AppStart.next(AndroidAccountSettingsScreen.class).findViewById(R.id.account_settings_logout).performClick();
        // Idling runs the work of the logout click, so its confirmation dialog exists before its
        // positive button is pressed.
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.next(AndroidWelcomeScreen.class).findViewById(R.id.welcome_btnlogin).performClick();
        login = AppStart.next(AndroidLoginScreen.class);
        AppStart.submit(login, "bob", "secret2");
        shadowOf(getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(AppInitializer.i(app).getLocalization()
                .getLanguage("alert_credentials_changed_contacts_and_calendar_reset"),
                shadowOf(prompt).getTitle().toString());
        // The event is still there while the prompt is open: nothing is removed until bob goes on.
        assertEquals(1, count(Events.CONTENT_URI, null, null));
        // Item 0 is the choice that lets the login go on, and with it the reset.
        shadowOf(prompt).clickOnItem(0);
        waitForFinish(login);

        assertEquals("bob", AppInitializer.i(app).getConfiguration().getUsername());
        assertEquals(0, count(Events.CONTENT_URI, null, null));
        // Contacts are counted by account type: none is left under the app's type, and the total
        // of 1 is the other account's contact.
        assertEquals(0, count(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE + "=?", appAccountType));
        assertEquals(1, count(RawContacts.CONTENT_URI, null, null));
    }

    private void insertContact(String accountName, String accountType) {
        ContentValues cv = new ContentValues();
        cv.put(RawContacts.ACCOUNT_NAME, accountName);
        cv.put(RawContacts.ACCOUNT_TYPE, accountType);
        app.getContentResolver().insert(RawContacts.CONTENT_URI, cv);
    }

    /**
     * Counts the rows of the given URI, filtered by selection with one bound argument when arg is
     * not null; a null arg passes no arguments, so selection must then be null or hold no
     * placeholder.
     */
    private int count(Uri uri, String selection, String arg) {
        Cursor c = app.getContentResolver().query(uri, null, selection,
                arg == null ? null : new String[] {arg}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * A login screen that is finishing shows that the sign-in went through; waitFor returns once
     * the condition holds.
     */
    private static void waitForFinish(final Activity activity) throws Exception {
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }
}
