package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.SubMenu;

import com.digicel.space.R;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.client.ui.DisplayManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Selective upload (screen 11), from the start of a logged-in user's app against the stand-in
 * server: home's upload entry opens it for each source. For the pictures, the device pictures are
 * offered, one larger than the app's limit for items (1 GB) cannot be chosen and the user is told
 * so, and the chosen one reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSelectiveUploadScreenTest {

    // No prompt about mobile data: the upload starts at once
    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void picturesChosenOnTheScreenReachTheServerButNotOneTooLarge() throws Exception {
        byte[] content = "picture taken on the beach".getBytes(StandardCharsets.UTF_8);
        File camera = support.deviceFile("DCIM/Camera", "beach.jpg", content).getParentFile();
        // A sparse file: as large as the limit plus a byte without taking the disk space
        RandomAccessFile large = new RandomAccessFile(new File(camera, "panorama.jpg"), "rw");
        large.setLength(1024L * 1024 * 1024 + 1);
        large.close();

        // Home's upload entry holds one item a source, each opening the screen of its source
        AndroidMainScreen home = support.start(AndroidMainScreen.class);
        SubMenu upload = Shadows.shadowOf(home).getOptionsMenu().findItem(R.id.menuid_mainscreen_upload).getSubMenu();
        List<Integer> opened = new ArrayList<Integer>();
        for (int i = 0; i < upload.size(); i++) {
            home.onOptionsItemSelected(upload.getItem(i));
            HomeJobs.idle();
            Intent shown = Shadows.shadowOf(support.app).getNextStartedActivity();
            assertEquals(AndroidSelectiveUploadScreen.class.getName(), shown.getComponent().getClassName());
            opened.add(shown.getIntExtra(DisplayManager.SOURCE_PLUGIN_ID_PARAM, -1));
        }
        assertEquals(Arrays.asList(16, 128, 512, 256), opened);
        home.onOptionsItemSelected(upload.findItem(R.id.menuid_selective_upload_pictures));
        final AndroidSelectiveUploadScreen screen = support.start(AndroidSelectiveUploadScreen.class);

        // The scan offers both pictures, still out of the digital life; selecting all leaves out
        // the one too large, with a message
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                screen.getController().selectAllItems();
                return "Some pictures are larger than 1 GB and were not selected.".equals(ShadowToast.getTextOfLatestToast())
                        && screen.getController().areSomeItemsFromScreenSelected();
            }
        });
        assertEquals(1, screen.getController().countSelectedItems());
        assertTrue(screen.findViewById(R.id.selectiveupload_btnupload).performClick());
        support.waitForContent(content);
        assertTrue(screen.isFinishing());
    }
}
