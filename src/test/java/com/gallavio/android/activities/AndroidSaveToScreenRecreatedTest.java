/*
 * Checks that saving still works when the save-to screen is recreated before the user presses
 * save. A file is put on the server, the plugin with id 256 is refreshed, and its first item is
 * opened; the first menu entry starts the save-to screen. That intent is built into an activity
 * that is set up and then recreated, and clicking save must write the same bytes to Downloads.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Looper;
import android.view.Menu;

import com.digicel.space.R;
import com.gallavio.client.source.SourcePlugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Save to a chosen folder (screen 21) when the screen is re-created, as by rotating the device,
 * before the user saves: the item screen that opened it still gets the folder. The job of
 * AndroidSaveToScreenTest; a class of its own, as the app is one per test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSaveToScreenRecreatedTest {

    /**
     * Supplies the server, the plugins, item opening and the waitFor polling shared with the other
     * save-to test.
     */
    @Rule
    public final OpenItemJobs jobs = new OpenItemJobs();

    @Test
    public void aScreenRecreatedBeforeTheChoiceStillSavesForTheItemScreen() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final byte[] content = "agenda of the spring meeting".getBytes(StandardCharsets.UTF_8);
        jobs.putOnServer("file", "agenda.txt", "text/plain", content);
        SourcePlugin files = jobs.plugin(256);
        jobs.refresh(files, 1);
        // get(0) takes the single item put on the server above.
        AndroidOpenItemScreen item = (AndroidOpenItemScreen) jobs.open(files, OpenItemJobs.itemIds(files).get(0),
                files.getOpenItemScreenController().getOpenItemScreenClass().asSubclass(AndroidOpenItemScreen.class));
        // The first menu entry is the viewer's download, which starts the save-to screen.
        assertTrue(Shadows.shadowOf(item).clickMenuItem(Menu.FIRST));
        // Waits until an activity start is queued; peek leaves it in place for
        // getNextStartedActivity below.
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(jobs.app).peekNextStartedActivity() != null;
            }
        });

        // The device is rotated before the user saves at the folder shown
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity as a rotation would; get returns the new
        // instance, which receives the click.
        ActivityController<AndroidSaveToScreen> saveTo = Robolectric.buildActivity(AndroidSaveToScreen.class,
                Shadows.shadowOf(jobs.app).getNextStartedActivity()).setup().recreate();
        // No folder is chosen, so the save goes to the folder shown first, which the test expects
        // to be Downloads.
        assertTrue(saveTo.get().findViewById(R.id.saveto_btnsave).performClick());
        final File saved = new File(downloads, "agenda.txt");
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The write ends after the click returns, so the test polls until the size matches
                // and then compares the bytes.
                return saved.length() == content.length;
            }
        });
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }
}
