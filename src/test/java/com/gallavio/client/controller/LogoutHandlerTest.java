package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;

import com.digicel.space.R;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidWelcomeScreen;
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
import org.robolectric.shadows.ShadowAlertDialog;


import stubs.server.SapiServer;

/**
 * The logout of the account screen clears the account and goes back to the start.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutHandlerTest {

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
    public void logoutClearsTheAccountAndReturnsToTheStart() throws Exception {
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        Robolectric.buildActivity(AndroidMainScreen.class, next(AndroidMainScreen.class)).setup();
        AppInitializer.i(app).getController().getDisplayManager().showScreen(Controller.ACCOUNT_SETTINGS_SCREEN_ID);
        Activity account = Robolectric.buildActivity(AndroidAccountSettingsScreen.class,
                next(AndroidAccountSettingsScreen.class)).setup().get();

        account.findViewById(R.id.account_settings_logout).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Class<? extends Activity> start = AppInitializer.i(app).getCustomization().getMobileSignupEnabled()
                ? AndroidWelcomeScreen.class : AndroidLoginScreen.class;
        next(start);
        assertTrue(account.isFinishing());
        // A new process finds no account: the launcher asks for the login again
        AndroidConfiguration restarted = new AndroidConfiguration(app, AppInitializer.i(app).getCustomization());
        restarted.load();
        assertTrue(restarted.getCredentialsCheckPending());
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
