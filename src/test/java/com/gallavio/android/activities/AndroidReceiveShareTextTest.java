package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * A link another app shares as text with no subject (screen 22) is saved in the files as a text
 * file; a text shared under a subject whose earlier numbered file is still there gets a file of
 * its own. Its own class, as the app is a process singleton and each test class gets a JVM of its
 * own.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidReceiveShareTextTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(1);

    @Test
    public void aLinkSharedWithNoSubjectIsSavedInTheFilesAndAnEarlierTextIsKept() throws Exception {
        String link = "https://www.example.com/news/2026/12/the-longest-night-of-the-year-and-what-it-means";
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));

        FileSourcePlugin files = (FileSourcePlugin) AppInitializer.i(support.app).getController()
                .getSourcePluginManager().getSourcePlugin(256);
        File folder = new File(files.getDefaultStoreToDirectory());
        File saved = null;
        for (File file : folder.listFiles()) {
            if (link.equals(read(file))) {
                saved = file;
            }
        }
        assertNotNull("no file holds the link", saved);
        assertNotNull(MediaMetadataUtils.findItemForLocalFile(saved, files.getMetadataTable()));

        // Of the notes shared before under "Notes", only the second is left
        File earlier = new File(folder, "Notes(1).txt");
        Files.write(earlier.toPath(), "earlier note".getBytes(StandardCharsets.UTF_8));
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Notes")
                .putExtra(Intent.EXTRA_TEXT, "new note"));
        assertEquals("earlier note", read(earlier));
        assertEquals("new note", read(new File(folder, "Notes(2).txt")));
    }

    private void share(Intent share) throws Exception {
        final AndroidReceiveShare screen = Robolectric.buildActivity(AndroidReceiveShare.class, share)
                .setup().get();
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
