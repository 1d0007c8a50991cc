/*
 * Opens the sync settings from home's drawer and flips the auto-upload and roaming boxes. After
 * the screen is torn down, a freshly built configuration loaded from storage must hold the new
 * values. The starting values are read from the live configuration first, so the test holds
 * whichever way the build starts them.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.digicel.space.R;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.client.configuration.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidSyncSettingsScreenTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void settingsChangedOnTheScreenAreKeptAfterARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        // In this test a sync mode of 0 means auto-upload is on, and a roaming saver status of 2
        // means the roaming box is checked.
        boolean autoUpload = configuration.getSyncMode() == 0;
        boolean roamingBlocked = configuration.getRoamingSaverStatus() == 2;

        // Opened from home's drawer
        HomeJobs.tapDrawer(support.start(AndroidMainScreen.class), R.id.menuid_mainscreen_settings);
        Intent shown = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AndroidSyncSettingsScreen.class.getName(), shown.getComponent().getClassName());
        // The screen is built from the intent that home actually started, so any extras home
        // passes reach it.
        ActivityController<AndroidSyncSettingsScreen> controller =
                Robolectric.buildActivity(AndroidSyncSettingsScreen.class, shown).setup();
        AndroidSyncSettingsScreen screen = controller.get();
        CheckBox autoUploadBox = (CheckBox) screen.findViewById(R.id.settings_screen_autoupload);
        CheckBox roamingBox = (CheckBox) screen.findViewById(R.id.settingsadvanced_layroaming);
        assertEquals(autoUpload, autoUploadBox.isChecked());
        assertEquals(roamingBlocked, roamingBox.isChecked());
        autoUploadBox.setChecked(!autoUpload);
        roamingBox.setChecked(!roamingBlocked);
        // The whole lifecycle is run to destroy before reloading, so the changes must be stored by
        // the time the screen goes away.
        controller.pause().stop().destroy();

        // A new process reads the stored configuration
        AndroidConfiguration restarted = new AndroidConfiguration(app, new AndroidCustomization(app));
        restarted.load();
        assertEquals(!autoUpload, restarted.getSyncMode() == 0);
        // Flipping the box from blocked (2) must store 1, and flipping it from unblocked must
        // store 2; for example, roamingBlocked true expects 1.
        assertEquals(roamingBlocked ? 1 : 2, restarted.getRoamingSaverStatus());
    }
}
