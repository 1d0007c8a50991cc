package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.CheckBox;

import com.digicel.space.R;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidSyncSettingsScreenTest {

    @Test
    public void settingsChangedOnTheScreenAreKeptAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        boolean autoUpload = configuration.getSyncMode() == 0;
        boolean roamingBlocked = configuration.getRoamingSaverStatus() == 2;

        ActivityController<AndroidSyncSettingsScreen> controller =
                Robolectric.buildActivity(AndroidSyncSettingsScreen.class).setup();
        AndroidSyncSettingsScreen screen = controller.get();
        CheckBox autoUploadBox = (CheckBox) screen.findViewById(R.id.settings_screen_autoupload);
        CheckBox roamingBox = (CheckBox) screen.findViewById(R.id.settingsadvanced_layroaming);
        assertEquals(autoUpload, autoUploadBox.isChecked());
        assertEquals(roamingBlocked, roamingBox.isChecked());
        autoUploadBox.setChecked(!autoUpload);
        roamingBox.setChecked(!roamingBlocked);
        controller.pause().stop().destroy();

        // A new process reads the stored configuration
        AndroidConfiguration restarted = new AndroidConfiguration(app, new AndroidCustomization(app));
        restarted.load();
        assertEquals(!autoUpload, restarted.getSyncMode() == 0);
        assertEquals(roamingBlocked ? 1 : 2, restarted.getRoamingSaverStatus());
    }
}
