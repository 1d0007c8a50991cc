package com.gallavio.android.source.media;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.UploadTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;


/**
 * A picture the camera takes is uploaded by itself: the camera adds it to the phone's media store
 * and broadcasts its address there, which reaches the receiver the app registers at run time; the
 * receiver adds the picture to the digital life and pushes it. On mobile data under "Wi-Fi only"
 * the upload waits for Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraEventReceiverTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(1);

    @Test
    public void aNewCameraPictureOnMobileDataIsUploadedWhenWiFiComes() throws Exception {
        byte[] content = "picture of the sunset".getBytes(StandardCharsets.UTF_8);
        File picture = support.deviceFile("DCIM/Camera", "sunset.jpg", content);
        ContentValues values = new ContentValues();
        // The DATA column holds the file path, so the picture can be found from its media store
        // URI.
        values.put(MediaStore.Images.Media.DATA, picture.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The broadcast below carries this media store URI, not the file path.
        final Uri uri = support.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // The broadcast is the action handed to uploadWaitsForWiFi, and content is the bytes
        // expected at the server.
        support.uploadWaitsForWiFi(new Callable<Void>() {
            public Void call() {
                // Data and type are set in one call because Intent.setData clears the type and
                // setType clears the data.
                support.app.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(uri, "image/jpeg"));
                return null;
            }
        }, content);
    }
}
