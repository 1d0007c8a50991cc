package com.gallavio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.gallavio.android.UploadTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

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
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        byte[] content = "picture received in a chat".getBytes(StandardCharsets.UTF_8);
        File picture = new File(downloads, "chat.jpg");
        Files.write(picture.toPath(), content);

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
