package com.gallavio.client.engine;


import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The content of an item whose metadata the server accepted no longer fits the user's quota: the
 * server refuses it, the user is told the cloud storage is full, and the item stays on the device
 * marked as refused for space.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemUploadTaskQuotaTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Before
    public void setUp() throws Exception {
        // Set before the picture is listed. The 24-byte first content is within it; the 2000 bytes
        // written later are beyond it.
        support.server.setQuota("anna", 1000);
    }

    @Test
    public void contentBeyondTheQuotaIsRefused() throws Exception {
        File picture = support.deviceFile("DCIM/Camera", "mountains.jpg",
                "picture of the mountains".getBytes(StandardCharsets.UTF_8));
        // From the home screen, as the user goes
        support.start(AndroidMainScreen.class);
        AndroidSelectiveUploadScreen screen = support.selectAllPictures();
        // The picture is edited once listed: its metadata fits the quota, its content no longer
        byte[] content = new byte[2000];
        // A fixed seed gives the same content every run, and it differs from the listed content.
        new Random(3).nextBytes(content);
        // Written after listing, so the metadata holds the old small picture while the upload
        // sends the larger content.
        Files.write(picture.toPath(), content);
        screen.findViewById(R.id.selectiveupload_btnupload).performClick();
        // The first notification marks the end of the refused upload.
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !NotificationStorage.getInstance().getNotifications().isEmpty();
            }
        });

        Localization localization = AppInitializer.i(support.app).getLocalization();
        Notification notification = NotificationStorage.getInstance().getNotifications().firstElement();
        assertEquals(localization.getLanguage("selective_upload_failed_notification"), notification.getShortMessage());
        assertTrue(notification.getDetailedMessage(),
                notification.getDetailedMessage().contains(localization.getLanguage("status_quota_exceeded")));
        Table metadata = AppInitializer.i(support.app).getSourcePluginManager().getSourcePlugin(16).getMetadataTable();
        metadata.open();
        QueryResult rows = metadata.query();
        // The only picture, so the first row is the mountains picture. Cursor and table are closed
        // before the checks.
        Tuple item = rows.nextElement();
        rows.close();
        metadata.close();
        assertEquals(Long.valueOf(2), item.getLongField(item.getColIndexOrThrow("sync_status")));
        assertEquals(Long.valueOf(3), item.getLongField(item.getColIndexOrThrow("upload_content_status")));
        // The refused content never reached the server.
        assertFalse(support.hasContent(content));
    }
}
