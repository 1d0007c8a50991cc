/*
 * Starts a server in a temporary folder before the test and stops it afterwards. The test then
 * walks a clean install from the launcher through the intro and welcome to login with AppStart. It
 * checks that the intro flag turns on and that the login button shows its localized label. A
 * second launch must land on welcome.
 */
package com.gallavio.android.activities;

import android.widget.TextView;

import com.digicel.space.R;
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

import stubs.server.SapiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A clean install starts at the launcher and walks the flow (intro, welcome) to the login screen;
 * the intro is shown only once.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSplashScreenTest {

    /**
     * JUnit deletes this folder after each test, so every run starts the server on empty data.
     */
    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private SapiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStart.startServer(serverData.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cleanInstallWalksThroughIntroAndWelcomeToLogin() {
        AndroidConfiguration configuration = AppInitializer.i(RuntimeEnvironment.getApplication()).getConfiguration();
        // On a clean install the intro has not been shown, which is why the walk below passes
        // through it.
        assertFalse(configuration.isIntroAlreadyShown());

        AndroidLoginScreen login = AppStart.walkToLogin();
        assertTrue(configuration.isIntroAlreadyShown());
        // The button text must equal the localization entry for login_btnlogin, so this also
        // checks that the strings were loaded.
        assertEquals(AppInitializer.i(login).getLocalization().getLanguage("login_btnlogin"),
                ((TextView) login.findViewById(R.id.login_btnlogin)).getText().toString());

        // Started again, the launcher skips the intro it has shown
        AppStart.startLauncher();
        // With the intro flag now set, the launcher must go straight to welcome.
        AppStart.next(AndroidWelcomeScreen.class);
    }
}
