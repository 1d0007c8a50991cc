package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidDebugToolScreenController;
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
import org.robolectric.shadows.ShadowToast;

import stubs.server.SapiServer;

/**
 * The about screen's menu opens the debug tool, whose options run when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAboutScreenTest {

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
    public void theMenuOpensTheDebugToolWhoseOptionsRun() {
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        Robolectric.buildActivity(AndroidMainScreen.class, next(AndroidMainScreen.class)).setup();
        AppInitializer.i(app).getController().getDisplayManager().showScreen(Controller.ABOUT_SCREEN_ID);
        Activity about = Robolectric.buildActivity(AndroidAboutScreen.class, next(AndroidAboutScreen.class))
                .setup().get();

        Shadows.shadowOf(about).clickMenuItem(R.id.menuid_about_debugtool);
        AndroidDebugToolScreen tool = Robolectric.buildActivity(AndroidDebugToolScreen.class,
                next(AndroidDebugToolScreen.class)).setup().get();

        // Network logging toggles on, then off again
        ListView options = (ListView) tool.findViewById(R.id.list_screen_list);
        int toggle = -1;
        for (int i = 0; i < options.getCount(); i++) {
            if ("Toggle network logging".equals(
                    ((AndroidDebugToolScreenController.DebugToolOption) options.getItemAtPosition(i)).getLabel())) {
                toggle = i;
            }
        }
        options.performItemClick(null, toggle, toggle);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Network logging is now enabled", ShadowToast.getTextOfLatestToast());
        options.performItemClick(null, toggle, toggle);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Network logging is now disabled", ShadowToast.getTextOfLatestToast());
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
