/*
 * Checks that a document shared by a content URI from the external files table is added to the
 * source plugin with id 256. The test writes a file on the device, inserts a provider row pointing
 * at it to get a content URI, and starts the share screen with an ACTION_SEND intent that carries
 * that URI. It waits until the screen finishes itself, then looks the file up in that plugin's
 * metadata table.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.UploadTestSupport;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * A document another app shares with this one (screen 22) by its media store address
 * (content://media/external/file/ID) is added to the files. Its own class, as the app is a
 * process singleton and each test class gets a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidReceiveShareFromMediaStoreTest {

    /**
     * Supplies the app and the deviceFile and waitFor helpers used below.
     */
    @Rule
    public final UploadTestSupport support = new UploadTestSupport(1);

    @Test
    public void aDocumentSharedByItsMediaStoreAddressIsAddedToTheFiles() throws Exception {
        File document = support.deviceFile("Documents", "minutes.pdf",
                "minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, document.getAbsolutePath());
        Uri uri = support.app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);

        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri);
        // setup takes the activity through create, start and resume, so it handles the intent
        // right away.
        final AndroidReceiveShare screen = Robolectric.buildActivity(AndroidReceiveShare.class, share)
                .setup().get();
        // The screen finishing is taken as the sign that the share was handled.
        support.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        SourcePlugin files = AppInitializer.i(support.app).getController().getSourcePluginManager()
                .getSourcePlugin(256);
        // Looked up by the local file, so a null means the share added nothing for that path.
        assertNotNull(MediaMetadataUtils.findItemForLocalFile(document, files.getMetadataTable()));
    }
}
