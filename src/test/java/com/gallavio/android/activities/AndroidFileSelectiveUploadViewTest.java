package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.client.controller.Controller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Selective upload of the files source (screen 11 with the file browser), from the start of a
 * logged-in user's app against the stand-in server: the user browses the shared storage to a
 * file, picks it and uploads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidFileSelectiveUploadViewTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(0);

    @Test
    public void aFileChosenInTheFileBrowserUploads() throws Exception {
        byte[] content = "minutes of the spring meeting".getBytes(StandardCharsets.UTF_8);
        // The file is placed in a Reports folder, so the browser reaches it in two taps: the
        // folder, then the file.
        support.deviceFile("Reports", "minutes.txt", content);

        Controller controller = AppInitializer.i(support.app).getController();
        controller.getDisplayManager().showScreen(Controller.SELECTIVE_UPLOAD_SCREEN_ID,
                controller.getSourcePluginManager().getSourcePlugin(256));
        AndroidSelectiveUploadScreen screen = support.start(AndroidSelectiveUploadScreen.class);
        ListView list = (ListView) screen.findViewById(R.id.filebrowser_list);

        // Each pick waits for its entry, because the list fills only after the browser has read
        // the folder.
        pick(list, "Reports");
        pick(list, "minutes.txt");
        assertEquals(1, screen.getController().countSelectedItems());
        // performClick returns true only when a click listener ran, so this checks that the button
        // acts.
        assertTrue(screen.findViewById(R.id.selectiveupload_btnupload).performClick());
        // The upload is done when the server holds exactly these bytes.
        support.waitForContent(content);
    }

    /** Waits until the browser lists the entry of that name, then taps it. */
    private static void pick(ListView list, String name) throws Exception {
        int position = AndroidSaveToScreenTest.waitForListed(list, name);
        assertTrue(list.performItemClick(null, position, position));
    }
}
