package com.gallavio.android;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.digicel.space.R;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * With the bandwidth saver on Wi-Fi only, an upload chosen on mobile data waits, and goes when
 * the device connects to Wi-Fi (the connectivity broadcast the app registers for at run time).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangedReceiverTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(1);

    @Test
    public void anUploadHeldOnMobileDataGoesWhenWiFiComes() throws Exception {
        // Mobile data is set before the upload, so the bandwidth saver asks instead of uploading.
        UploadTestSupport.setNetwork(support.app, ConnectivityManager.TYPE_MOBILE);

        byte[] content = "picture of the harbour".getBytes(StandardCharsets.UTF_8);
        support.deviceFile("DCIM/Camera", "harbour.jpg", content);
        AndroidSelectiveUploadScreen screen = support.selectAllPictures();
        screen.findViewById(R.id.selectiveupload_btnupload).performClick();
        support.idle();
        // On mobile data the bandwidth saver asks; the second answer holds the upload for Wi-Fi
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        support.idle();
        assertEquals(AppInitializer.i(support.app).getLocalization().getLanguage("upload_will_take_place_upon_next_wifi"),
                ShadowToast.getTextOfLatestToast());
        // Gives an upload that was not held two seconds, with queued work run, to reach the server
        // before the check below.
        Thread.sleep(2000);
        support.idle();
        assertFalse(support.hasContent(content));

        UploadTestSupport.setNetwork(support.app, ConnectivityManager.TYPE_WIFI);
        // Changing the network type sends no broadcast by itself here, so the test sends the
        // connectivity intent the receiver listens for.
        support.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The held upload must now go through.
        support.waitForContent(content);
    }
}
