package com.gallavio.android.activities;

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
 * file. Its own class, as the app is a process singleton and each test class gets a JVM of its
 * own.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidReceiveShareTextTest {

    @Rule
    public final UploadTestSupport support = new UploadTestSupport(1);

    @Test
    public void aLinkSharedWithNoSubjectIsSavedInTheFiles() throws Exception {
        String link = "https://www.example.com/news/2026/12/the-longest-night-of-the-year-and-what-it-means";
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        final AndroidReceiveShare screen = Robolectric.buildActivity(AndroidReceiveShare.class, share)
                .setup().get();
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        FileSourcePlugin files = (FileSourcePlugin) AppInitializer.i(support.app).getController()
                .getSourcePluginManager().getSourcePlugin(256);
        File saved = null;
        for (File file : new File(files.getDefaultStoreToDirectory()).listFiles()) {
            if (link.equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
                saved = file;
            }
        }
        assertNotNull("no file holds the link", saved);
        assertNotNull(MediaMetadataUtils.findItemForLocalFile(saved, files.getMetadataTable()));
    }
}
