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
 * uploaded, and the share screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidReceiveShareTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void aPictureSharedFromAnotherAppIsUploaded() throws Exception {
        byte[] content = "picture received in a chat".getBytes(StandardCharsets.UTF_8);
        File picture = support.deviceFile("Download", "chat.jpg", content);

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        final AndroidReceiveShare screen = Robolectric.buildActivity(AndroidReceiveShare.class, share).setup().get();
        support.waitForContent(content);
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }
}
