package com.gallavio.android.source.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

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
 * A picture the camera takes is uploaded by itself: the camera's broadcast reaches the receiver
 * the app registers at run time, which adds the picture to the digital life and pushes it. On
 * mobile data under "Wi-Fi only" the upload waits for Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraEventReceiverTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(1);

    /** The device's media store, as far as the camera's new picture goes. */
    public static class MediaStoreProvider extends ContentProvider {
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (uri.getPath().endsWith("/images/media/7")) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aNewCameraPictureOnMobileDataIsUploadedWhenWiFiComes() throws Exception {
        byte[] content = "picture of the sunset".getBytes(StandardCharsets.UTF_8);
        File picture = support.deviceFile("DCIM/Camera", "sunset.jpg", content);
        MediaStoreProvider.path = picture.getPath();
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");

        support.uploadWaitsForWiFi(new Callable<Void>() {
            public Void call() {
                support.app.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(
                        Uri.parse("content://media/external/images/media/7"), "image/jpeg"));
                return null;
            }
        }, content);
    }
}
