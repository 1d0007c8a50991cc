/*
 * Checks the bandwidth saver spinner against the prompt that an upload on mobile data raises.
 * setUp makes mobile the active, connected network, with no Wi-Fi. The test then picks each
 * spinner entry through choose, which opens the settings screen the way home does and tears it
 * down again. After each choice it uploads a new camera picture through upload and looks for the
 * alert dialog.
 */
package com.gallavio.android.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSyncSettingsScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;

/**
 * The bandwidth saver chosen on the settings screen decides whether an upload on mobile data
 * asks first (Wi-Fi only) or goes at once (Wi-Fi and mobile).
 */
@RunWith(RobolectricTestRunner.class)
public class BandwidthSaverSettingViewTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);
    private Controller controller;

    @Before
    public void setUp() throws Exception {
        controller = AppInitializer.i(support.app).getController();
        ConnectivityManager cm = (ConnectivityManager) support.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // With the Wi-Fi info cleared and mobile both registered and active, the app sees mobile
        // data as its only connection, which is what makes the first upload ask.
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        Shadows.shadowOf(cm).setActiveNetworkInfo(mobile);
    }

    @Test
    public void theChoiceDecidesWhetherAnUploadOnMobileDataWaits() throws Exception {
        support.start(AndroidMainScreen.class);
        choose(0); // Wi-Fi only
        // The spinner position and the stored status run opposite ways: position 0 stores 1, and
        // position 1 stores 0.
        assertEquals(1, AppInitializer.i(support.app).getConfiguration().getBandwidthSaverStatus());
        upload("harbour.jpg");
        // Asked whether to use mobile data; the user holds the upload for Wi-Fi
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Clears the recorded dialog, so the assertNull after the second upload can't pick up this
        // first prompt.
        ShadowAlertDialog.reset();

        choose(1); // Wi-Fi and mobile
        assertEquals(0, AppInitializer.i(support.app).getConfiguration().getBandwidthSaverStatus());
        byte[] content = upload("beach.jpg");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No prompt means the second upload isn't held, and the test ends once the server side has
        // the beach picture's bytes.
        support.waitForContent(content);
    }

    /** Opens settings as home does, picks the spinner entry at the given position and leaves. */
    private void choose(int position) throws Exception {
        controller.getMainScreenController().showSettingsScreen();
        support.idle();
        // The settings screen is built from the intent that home actually started, after its class
        // is checked, so the test covers the same path a tap on settings takes.
        Intent intent = Shadows.shadowOf(support.app).getNextStartedActivity();
        assertEquals(AndroidSyncSettingsScreen.class.getName(), intent.getComponent().getClassName());
        ActivityController<AndroidSyncSettingsScreen> settings =
                Robolectric.buildActivity(AndroidSyncSettingsScreen.class, intent).setup();
        ((Spinner) settings.get().findViewById(R.id.settings_spibandwidthsaver)).setSelection(position);
        // A Spinner delivers its selection through the main looper, so idling lets the choice be
        // handled and stored before the screen is destroyed.
        support.idle();
        settings.pause().stop().destroy();
    }

    /** Puts a new picture on the device and uploads what the selective upload screen offers. */
    private byte[] upload(String name) throws Exception {
        // Each picture's content includes its name, so the two uploads carry different bytes and
        // the server-side check can tell them apart.
        byte[] content = ("picture " + name).getBytes(StandardCharsets.UTF_8);
        support.deviceFile("DCIM/Camera", name, content);
        support.selectAllPictures().findViewById(R.id.selectiveupload_btnupload).performClick();
        support.idle();
        return content;
    }
}
