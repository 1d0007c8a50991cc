package com.gallavio.android.activities;

import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.UploadTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;


/**
 * A picture another app shares with this one (screen 22) is added to the digital life and
 * uploaded, and the share screen closes. On mobile data under "Wi-Fi only" the upload waits for
 * Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidReceiveShareTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(1);

    @Test
    public void aPictureSharedOnMobileDataIsUploadedWhenWiFiComes() throws Exception {
        byte[] content = "picture received in a chat".getBytes(StandardCharsets.UTF_8);
        File picture = support.deviceFile("Download", "chat.jpg", content);

        final Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        // The share runs inside uploadWaitsForWiFi, which is given the content to look for on the
        // server.
        support.uploadWaitsForWiFi(new Callable<Void>() {
            public Void call() throws Exception {
                final AndroidReceiveShare screen = Robolectric.buildActivity(AndroidReceiveShare.class, share)
                        .setup().get();
                // The share screen finishes itself once it has taken the picture.
                support.waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return screen.isFinishing();
                    }
                });
                return null;
            }
        }, content);
    }
}
