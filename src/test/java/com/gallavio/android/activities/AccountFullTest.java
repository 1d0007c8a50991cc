/*
 * Drives a camera picture into a full account under Robolectric. HomeJobs supplies the server, the
 * signed-in app and home. The server gets one item and a quota of 100 for the user. A NEW_PICTURE
 * broadcast for a media store entry then starts a refresh. Once that refresh ends, the test
 * compares the first stored notification's detailed text and the latest alert dialog's message
 * with the localized quota and server-full strings.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.gallavio.android.UploadTestSupport;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The account holds more than its quota: the picture the camera takes is refused by the server,
 * the refresh's notification says the cloud storage is full and home warns of it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFullTest {

    @Rule
    public final HomeJobs jobs = new HomeJobs();

    @Test
    public void aCameraPictureBeyondTheQuotaTellsTheCloudIsFull() throws Exception {
        // Wi-Fi is made the active network before home opens, so the refreshes below run on it.
        UploadTestSupport.setNetwork(jobs.app, ConnectivityManager.TYPE_WIFI);
        jobs.putOnServer("picture", "sea.jpg", "image/jpeg", HomeJobs.jpeg(0x3366cc), System.currentTimeMillis());
        // The quota is set before home opens, so every refresh from here on runs against it.
        jobs.server.setQuota(HomeJobs.USER, 100);
        jobs.openHome();
        // The refresh that home's start asks for ends before the camera takes the picture
        jobs.runServices();
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !jobs.controller.getRefreshTrigger().isRefreshInProgress();
            }
        });

        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File picture = new File(dir, "sunset.jpg");
        Files.write(picture.toPath(), HomeJobs.jpeg(0xcc6633));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, picture.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting into the media store yields the content URI that the broadcast below carries
        // as its data.
        Uri uri = jobs.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Registered before the broadcast, so only refreshes ending after it are counted, not the
        // one that home started.
        final AtomicInteger ended = UploadTestSupport.countRefreshEnds();
        jobs.app.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(uri, "image/jpeg"));
        HomeJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The app's services run on every poll, so service commands queued after the
                // broadcast are carried out while waiting.
                jobs.runServices();
                // Done only once an END has been counted and no refresh is still running.
                return ended.get() > 0 && !jobs.controller.getRefreshTrigger().isRefreshInProgress();
            }
        });
        // One more idle lets pending main-thread work run before the notification and dialog are
        // checked.
        HomeJobs.idle();

        Localization localization = jobs.controller.getLocalization();
        assertEquals(localization.getLanguage("status_quota_exceeded"),
                NotificationStorage.getInstance().getNotifications().firstElement().getDetailedMessage());
        // The dialog's text is read from android.R.id.message, the message view of an AlertDialog.
        TextView warning = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(localization.getLanguage("dialog_server_full"), warning.getText().toString());
    }
}
