/*
 * Drives the settings screen under Robolectric and checks the server side of the send-log command.
 * It starts the main screen, asks the controller's display manager to show the settings screen,
 * starts that activity and clicks its send-log button. It then waits for the localized
 * confirmation toast and checks that the test server's "logs" folder holds exactly one non-empty
 * file.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSyncSettingsScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The send-log command of the settings screen sends the app's log to the server's client-log.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogHandlerTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void theSettingsScreenSendsTheLogToTheServer() throws Exception {
        support.start(AndroidMainScreen.class);
        AppInitializer.i(support.app).getController().getDisplayManager().showScreen(Controller.SETTINGS_SCREEN_ID);
        AndroidSyncSettingsScreen settings = support.start(AndroidSyncSettingsScreen.class);

        settings.findViewById(R.id.settings_screen_sendlog).performClick();
        final String done = AppInitializer.i(support.app).getLocalization().getLanguage("settings_sendlog_ok");
        // The send is not checked right after the click: the test polls with waitFor until the
        // latest toast text equals the localized "settings_sendlog_ok" string, so the check does
        // not depend on the language.
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // File.listFiles returns null when the folder does not exist, so a missing upload fails
        // here with a NullPointerException rather than an assertion message.
        File[] sent = new File(support.serverDir, "logs").listFiles();
        assertEquals(1, sent.length);
        assertTrue(sent[0].length() > 0);
    }
}
