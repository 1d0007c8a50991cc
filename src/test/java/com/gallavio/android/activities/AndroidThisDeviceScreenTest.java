package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidThisDeviceScreenController;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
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

import stubs.server.SapiServer;

/**
 * The this device screen, opened from home's side menu, shows the counts of each source.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidThisDeviceScreenTest {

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
    public void eachSourceRowShowsItsCounts() throws Exception {
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        Robolectric.buildActivity(AndroidMainScreen.class, next(AndroidMainScreen.class)).setup();
        Controller controller = AppInitializer.i(app).getController();
        controller.getMainScreenController().showThisDeviceScreen();
        AndroidThisDeviceScreen screen = Robolectric.buildActivity(AndroidThisDeviceScreen.class,
                next(AndroidThisDeviceScreen.class)).setup().get();
        AndroidThisDeviceScreenController counts = new AndroidThisDeviceScreenController(screen, controller);

        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.this_device_sources);
        int[] ids = {16, 128, 512};
        assertEquals(ids.length, rows.getChildCount());
        for (int i = 0; i < ids.length; i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            final TextView message = (TextView) row.getChildAt(2);
            waitFor(message);
            String label = ((TextView) row.getChildAt(0)).getText().toString();
            String expected = counts.getThisDeviceSourcesMessage(ids[i],
                    counts.getSecuredItems(ids[i]), counts.getUnsecuredItems(ids[i]));
            assertEquals(expected.replace("${SOURCE}", label.toLowerCase()), message.getText().toString());
        }
    }

    private static void waitFor(TextView text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (text.getText().length() == 0) {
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
