/*
 * Submits a wrong password and then an empty one from the login screen while a local SAPI server
 * runs. Each time, the test waits for a toast and checks it is the localized HTTP-401 text. The
 * screen must not be finishing, the credentials check must still be pending, and no native account
 * may exist.
 */
package com.gallavio.client.controller;

import android.app.Application;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.server.SapiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A refused login from the login screen: the server's error is shown, the screen stays and no
 * account is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationControllerTest {

    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private SapiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server data folder, and tearDown stops the server, so nothing
        // carries over between tests.
        server = AppStart.startServer(serverData.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wrongOrEmptyPasswordShowsTheServersRefusal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidConfiguration configuration = AppInitializer.i(app).getConfiguration();
        // The expected text is looked up the same way the app looks it up, so the assert does not
        // depend on its wording.
        String refusal = AppInitializer.i(app).getLocalization().getLanguageWithErrorCode("HTTP-401");
        AndroidLoginScreen login = AppStart.walkToLogin();

        // The login code has no check of its own for empty fields: the server refuses them
        for (String password : new String[] {"wrong", ""}) {
            // Cleared on every round, so the wait below cannot be met by the toast of the previous
            // round.
            ShadowToast.reset();
            AppStart.submit(login, "alice", password);
            // The refusal arrives after submit returns, so the toast is polled for.
            AppStart.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            assertEquals(refusal, ShadowToast.getTextOfLatestToast());
            assertFalse(login.isFinishing());
            // A pending check together with no native account shows the refused login left no
            // stored credentials.
            assertTrue(configuration.getCredentialsCheckPending());
            assertNull(AndroidAccountManager.getNativeAccount(app));
        }
    }
}
