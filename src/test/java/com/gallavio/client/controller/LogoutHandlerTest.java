/*
 * Logs out from the account screen and confirms the dialog, then expects the start screen that the
 * customization selects. The account activity must be finishing. A configuration loaded anew from
 * storage must again show a pending credentials check.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.digicel.space.R;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidWelcomeScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The logout of the account screen clears the account and goes back to the start.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutHandlerTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void logoutClearsTheAccountAndReturnsToTheStart() throws Exception {
        support.start(AndroidMainScreen.class);
        // The account screen is requested through the display manager, and start then brings up
        // that activity.
        AppInitializer.i(support.app).getController().getDisplayManager()
                .showScreen(Controller.ACCOUNT_SETTINGS_SCREEN_ID);
        Activity account = support.start(AndroidAccountSettingsScreen.class);

        account.findViewById(R.id.account_settings_logout).performClick();
        // idle lets the logout dialog be created before its positive button is clicked.
        support.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Mobile signup picks the welcome screen as the start; without it the login screen is
        // expected.
        Class<? extends Activity> start = AppInitializer.i(support.app).getCustomization().getMobileSignupEnabled()
                ? AndroidWelcomeScreen.class : AndroidLoginScreen.class;
        support.start(start);
        assertTrue(account.isFinishing());
        // A new process finds no account: the launcher asks for the login again
        AndroidConfiguration restarted = new AndroidConfiguration(support.app,
                AppInitializer.i(support.app).getCustomization());
        restarted.load();
        assertTrue(restarted.getCredentialsCheckPending());
    }
}
