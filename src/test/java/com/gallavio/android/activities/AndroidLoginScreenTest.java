package com.gallavio.android.activities;

import android.accounts.Account;
import android.app.Application;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubs.server.SapiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A clean install logs in with the right user name and password: the account is stored and the
 * app's calendar is made in the phone's calendar provider, and the flow leaves the login screen
 * for its next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidLoginScreenTest {

    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private SapiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server over a temporary folder, which the rule removes
        // afterwards.
        server = AppStart.startServer(serverData.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rightCredentialsStoreTheAccountAndShowTheNextScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidConfiguration configuration = AppInitializer.i(app).getConfiguration();
        final AndroidLoginScreen login = AppStart.walkToLogin();
        // Before the login, the credentials check is still pending and no account exists on the
        // phone.
        assertTrue(configuration.getCredentialsCheckPending());
        assertNull(AndroidAccountManager.getNativeAccount(app));

        AppStart.submit(login, "alice", "secret");
        // The check runs in the background. The login screen finishing is the sign that it is
        // over.
        AppStart.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertFalse(configuration.getCredentialsCheckPending());
        assertEquals("alice", configuration.getUsername());
        Account account = AndroidAccountManager.getNativeAccount(app);
        assertNotNull(account);
        // Only calendars of this account's name and type are counted. Exactly one must exist.
        Cursor calendars = app.getContentResolver().query(Calendars.CONTENT_URI, null,
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                new String[] {account.name, account.type}, null);
        assertEquals(1, calendars.getCount());
        // The cursor must be closed by the caller.
        calendars.close();
        // The account has no e-mail address yet: the flow asks for it next
        AppStart.next(AndroidEmailRequestScreen.class);
    }
}
