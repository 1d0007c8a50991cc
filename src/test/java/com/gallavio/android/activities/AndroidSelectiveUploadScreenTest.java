package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.SubMenu;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Selective upload (screen 11), from the start of a logged-in user's app against the stand-in
 * server: home's upload entry opens it for each source. For the pictures, the device pictures are
 * offered, one larger than the app's limit for items (1 GB) cannot be chosen and the user is told
 * so, and the chosen ones reach the server while other pictures are already synced.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSelectiveUploadScreenTest {

    // No prompt about mobile data: the upload starts at once
    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void picturesChosenOnTheScreenReachTheServerButNotOneTooLarge() throws Exception {
        // Two pictures of the account are synced first, brought down by home's refresh
        ServerCalls calls = new ServerCalls(support.server, "anna", "secret1");
        calls.put("picture", "sea.jpg", "image/jpeg", HomeJobs.jpeg(0x3366cc), System.currentTimeMillis());
        calls.put("picture", "hill.jpg", "image/jpeg", HomeJobs.jpeg(0x33cc66), System.currentTimeMillis());
        final SourcePlugin pictures = AppInitializer.i(support.app).getSourcePluginManager().getSourcePlugin(16);
        final Controller controller = AppInitializer.i(support.app).getController();
        final AndroidMainScreen home = support.start(AndroidMainScreen.class);
        // The refresh is clicked only after the start's own refresh has ended.
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !controller.getRefreshTrigger().isRefreshInProgress();
            }
        });
        Shadows.shadowOf(home).clickMenuItem(R.id.menuid_mainscreen_refresh);
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both synced pictures are on the device before the new ones are made, so only
                // those three are new to the digital life.
                return HomeJobs.count(pictures) == 2;
            }
        });

        byte[] beach = HomeJobs.jpeg(0xcc3366);
        byte[] lake = HomeJobs.jpeg(0x66cc33);
        File camera = support.deviceFile("DCIM/Camera", "beach.jpg", beach).getParentFile();
        support.deviceFile("DCIM/Camera", "lake.jpg", lake);
        // A sparse file: as large as the limit plus a byte without taking the disk space
        RandomAccessFile large = new RandomAccessFile(new File(camera, "panorama.jpg"), "rw");
        // 1024L keeps the product a long; 1,073,741,825 bytes is one byte past the 1 GB limit.
        large.setLength(1024L * 1024 * 1024 + 1);
        large.close();

        // Home's upload entry holds one item a source, each opening the screen of its source
        SubMenu upload = Shadows.shadowOf(home).getOptionsMenu().findItem(R.id.menuid_mainscreen_upload).getSubMenu();
        List<Integer> opened = new ArrayList<Integer>();
        for (int i = 0; i < upload.size(); i++) {
            // idle lets the start run; reading the started intent clears it, so each pass sees its
            // own.
            home.onOptionsItemSelected(upload.getItem(i));
            HomeJobs.idle();
            Intent shown = Shadows.shadowOf(support.app).getNextStartedActivity();
            assertEquals(AndroidSelectiveUploadScreen.class.getName(), shown.getComponent().getClassName());
            opened.add(shown.getIntExtra(DisplayManager.SOURCE_PLUGIN_ID_PARAM, -1));
        }
        // The submenu holds one item a source, in this order of source ids.
        assertEquals(Arrays.asList(16, 128, 512, 256), opened);
        home.onOptionsItemSelected(upload.findItem(R.id.menuid_selective_upload_pictures));
        final AndroidSelectiveUploadScreen screen = support.start(AndroidSelectiveUploadScreen.class);

        // The scan offers the three pictures, still out of the digital life; selecting all leaves
        // out the one too large, with a message
        support.waitFor(new Callable<Boolean>() {
            // All items are selected again on each try because the scan may not have offered every
            // picture yet.
            public Boolean call() {
                screen.getController().selectAllItems();
                // Compared with the exact message text, so a change in its wording breaks this
                // wait.
                return "Some pictures are larger than 1 GB and were not selected.".equals(ShadowToast.getTextOfLatestToast())
                        && screen.getController().areSomeItemsFromScreenSelected();
            }
        });
        // beach.jpg and lake.jpg; panorama.jpg is left out.
        assertEquals(2, screen.getController().countSelectedItems());
        assertTrue(screen.findViewById(R.id.selectiveupload_btnupload).performClick());
        support.waitForContent(beach);
        support.waitForContent(lake);
        // The two synced earlier plus the two uploaded now.
        assertEquals(4, HomeJobs.count(pictures));
        assertTrue(screen.isFinishing());
    }
}
