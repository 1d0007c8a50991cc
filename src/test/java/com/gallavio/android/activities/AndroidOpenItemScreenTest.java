/*
 * Opens the first of two server pictures in the item viewer and swipes to the second, using the
 * OpenItemJobs rule for the server files, the pictures source and the screen start. Two blank
 * JPEGs of different shapes are put on the server, the source is refreshed and the item ids are
 * read back in the source's order. The test then polls the item's metadata row until a preview
 * path appears and compares that file byte for byte with the server's copy. Last, it turns the
 * pager to the other page and polls until the viewer's controller reports a different id.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.digicel.space.R;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Two pictures brought down from the server: the first opens in the item viewer, its preview is
 * fetched from the server, and a swipe moves the viewer to the other one.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidOpenItemScreenTest {

    /**
     * The rule holds the server directory, the started screens and the helpers that every step
     * below goes through.
     */
    @Rule
    public final OpenItemJobs jobs = new OpenItemJobs();

    @Test
    public void aPictureOpensShowsItsPreviewFromTheServerAndSwipesToTheNext() throws Exception {
        jobs.putOnServer("picture", "first.jpg", "image/jpeg", jpeg(64, 48));
        jobs.putOnServer("picture", "second.jpg", "image/jpeg", jpeg(48, 64));
        final SourcePlugin pictures = jobs.plugin(16);
        jobs.refresh(pictures, 2);
        Vector<Long> ids = OpenItemJobs.itemIds(pictures);

        // The screen is opened on the first id from the refreshed list, and its controller must
        // report that same id.
        final AndroidOpenItemScreen screen = jobs.open(pictures, ids.get(0), AndroidOpenItemScreen.class);
        final long shown = screen.openItemController.getId();
        assertEquals(ids.get(0).longValue(), shown);

        // Only the server has the picture: its preview is downloaded and is what the server serves
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polled until the download has written a preview path into the item's row;
                // previewPath turns a null or empty column into null.
                return previewPath(pictures, shown) != null;
            }
        });
        Tuple item = MediaMetadataUtils.retrieveItemTuple(shown, pictures.getMetadataTable());
        String guid = item.getStringField(item.getColIndexOrThrow("guid"));
        // The expected bytes are the server's file named after the item's guid with the .1024.jpg
        // suffix under content/.
        byte[] served = Files.readAllBytes(new File(jobs.serverDir, "content/" + guid + ".1024.jpg").toPath());
        // The stored preview path has its first seven characters dropped before it is read as a
        // file, so the assertion needs that seven-character prefix ahead of the filesystem path.
        assertArrayEquals(served, Files.readAllBytes(new File(previewPath(pictures, shown).substring(7)).toPath()));

        // A swipe to the other page shows the other picture
        ViewPager pager = (ViewPager) screen.findViewById(R.id.openitem_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // With two pages, 1 minus the current index picks the other page: from 0 it goes to 1, and
        // from 1 to 0.
        pager.setCurrentItem(1 - pager.getCurrentItem());
        OpenItemJobs.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.openItemController.getId() != shown;
            }
        });
        assertEquals(ids.get(1), screen.openItemController.getId());
    }

    private static String previewPath(SourcePlugin plugin, long id) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, plugin.getMetadataTable());
        String path = item.getStringField(item.getColIndexOrThrow("preview_path"));
        return path == null || path.isEmpty() ? null : path;
    }

    /**
     * Encodes an all-black RGB image of the given size, so 64 by 48 and 48 by 64 give two distinct
     * files.
     */
    static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
