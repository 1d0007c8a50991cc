/*
 * Checks the folder browser of the save-to screen. The first test downloads a server file from the
 * item viewer, expects the browser to open at Downloads, goes up with back, enters Archive, saves,
 * and compares the written bytes. The second sets the plugin's last save location to Downloads,
 * holding a zero-byte file, starts the screen with only the plugin id, and expects that file to be
 * listed. waitForListed polls the browser's adapter until a named entry appears and gives its
 * position.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Save to a chosen folder (screen 21): a file brought down from the server is downloaded from the
 * item viewer, whose files source makes the user pick the folder; the content lands there.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSaveToScreenTest {

    @Rule
    public final OpenItemJobs jobs = new OpenItemJobs();

    @Test
    public void anItemIsSavedToAChosenFolder() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Archive sits beside Downloads, so it is reached by going up one level; it is created
        // when missing.
        final File archive = new File(downloads.getParentFile(), "Archive");
        assertTrue(archive.isDirectory() || archive.mkdirs());
        final byte[] content = "minutes of the autumn meeting".getBytes(StandardCharsets.UTF_8);
        jobs.putOnServer("file", "minutes.txt", "text/plain", content);
        SourcePlugin files = jobs.plugin(256);
        jobs.refresh(files, 1);
        AndroidOpenItemScreen item = (AndroidOpenItemScreen) jobs.open(files, OpenItemJobs.itemIds(files).get(0),
                files.getOpenItemScreenController().getOpenItemScreenClass().asSubclass(AndroidOpenItemScreen.class));

        // Download from the viewer's menu: the files source asks where to save
        assertTrue(Shadows.shadowOf(item).clickMenuItem(Menu.FIRST));
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(jobs.app).peekNextStartedActivity() != null;
            }
        });
        AndroidSaveToScreen saveTo = jobs.start(AndroidSaveToScreen.class);
        ListView list = (ListView) saveTo.findViewById(R.id.filebrowser_list);

        // It opens at the files' default folder; the user goes up one folder and into Archive
        TextView path = (TextView) saveTo.findViewById(R.id.filebrowser_lblpath);
        // The browser must open at Downloads before any navigation.
        assertEquals(downloads.getPath(), path.getText().toString());
        // Back moves the browser to the parent folder rather than closing the screen, as the path
        // check after the click shows.
        saveTo.onBackPressed();
        // A null view is enough for performItemClick; the position comes from waitForListed since
        // the listing may fill in after the folder changes.
        list.performItemClick(null, waitForListed(list, "Archive"), 0);
        assertEquals(archive.getPath(), path.getText().toString());
        assertTrue(saveTo.findViewById(R.id.saveto_btnsave).performClick());
        // Save finishes the screen at once, while the file is written later, hence the wait on its
        // length.
        assertTrue(saveTo.isFinishing());
        final File saved = new File(archive, "minutes.txt");
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return saved.length() == content.length;
            }
        });
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void anEmptyFileIsListed() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        // createNewFile makes a zero-length file and fails if one already exists, so the check
        // also proves the folder started without it.
        assertTrue(new File(downloads, "agenda.txt").createNewFile());
        ((MediaSourcePluginConfig) jobs.plugin(256).getConfig()).setLastSaveToLocation(downloads.getPath());
        // The intent carries only the plugin id; the folder comes from the last save location set
        // just before.
        AndroidSaveToScreen saveTo = Robolectric.buildActivity(AndroidSaveToScreen.class,
                new Intent(jobs.app, AndroidSaveToScreen.class).putExtra(DisplayManager.SOURCE_PLUGIN_ID_PARAM, 256))
                .setup().get();
        waitForListed((ListView) saveTo.findViewById(R.id.filebrowser_list), "agenda.txt");
    }

    /** Waits until the file browser lists the entry of that name and returns its position. */
    static int waitForListed(final ListView list, final String name) throws Exception {
        // A one-slot array lets the anonymous callable hand back the position it finds.
        final int[] position = {-1};
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter's items are read afresh on each poll.
                List<File> items = ((AndroidFileBrowserViewController.FileListAdapter) list.getAdapter()).getItems();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getName().equals(name)) {
                        // With duplicate names the last match is kept, as the loop does not stop
                        // at the first.
                        position[0] = i;
                    }
                }
                // Any match ends the wait; -1 means not listed yet.
                return position[0] >= 0;
            }
        });
        return position[0];
    }
}
