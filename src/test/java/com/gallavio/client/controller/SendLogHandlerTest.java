package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.activities.AndroidSyncSettingsScreen;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.sync.BasicCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.server.SapiServer;

/**
 * The send-log command of the settings screen sends the app's log to the server's client-log.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogHandlerTest {

    @Rule
    public TemporaryFolder serverData = new TemporaryFolder();

    private SapiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = SapiServer.start(0, serverData.getRoot());
        server.addUser("anna", "secret1");
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        configuration.setSyncUrl(server.getBaseUrl() + "/sync");
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("anna", "secret1", null));
        configuration.setCredentialsCheckPending(false);
        configuration.setIntroAlreadyShown(true);
        configuration.setSetupAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.save();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSettingsScreenSendsTheLogToTheServer() throws Exception {
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        Robolectric.buildActivity(AndroidMainScreen.class, next(AndroidMainScreen.class)).setup();
        AppInitializer.i(app).getController().getDisplayManager().showScreen(Controller.SETTINGS_SCREEN_ID);
        AndroidSyncSettingsScreen settings = Robolectric.buildActivity(AndroidSyncSettingsScreen.class,
                next(AndroidSyncSettingsScreen.class)).setup().get();

        final File logs = new File(serverData.getRoot(), "logs");
        settings.findViewById(R.id.settings_screen_sendlog).performClick();
        final String done = AppInitializer.i(app).getLocalization().getLanguage("settings_sendlog_ok");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File[] sent = logs.listFiles();
        assertEquals(1, sent.length);
        assertTrue(sent[0].length() > 0);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private Intent next(Class<? extends Activity> expected) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Screens started on the way (by home) are passed over
        Intent intent;
        do {
            intent = Shadows.shadowOf(app).getNextStartedActivity();
            assertNotNull("no screen shown, expected " + expected.getSimpleName(), intent);
        } while (!expected.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }
}
