/*
 * Checks how the picture plugin fills a metadata row from a JPEG on disk. The test writes a real
 * 40 by 30 JPEG into the cache folder and stamps EXIF date, model, maker and orientation on it. It
 * then fills a new row of the plugin's metadata table twice. With both flags true, the EXIF values
 * land in the row; with both false, the date and model stay undefined while the dimensions are
 * still set.
 */
package com.gallavio.android.source.media.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * A picture taken on the device: its metadata is read from the file and its EXIF tags through the
 * picture plugin of the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureSourcePluginTest {

    @Test
    public void exifOfALocalPictureFillsItsMetadata() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions the app lists as required are granted first, ahead of setting the plugin
        // up with the controller.
        Shadows.shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        PictureSourcePlugin plugin = new PictureSourcePlugin();
        plugin.init(AppInitializer.i(app).getController());

        File jpeg = new File(app.getCacheDir(), "IMG_0001.jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        // Native graphics mode makes this compress write real JPEG bytes, which ExifInterface
        // needs before it can add tags. The 40 by 30 size comes back as exif_width 40 and
        // exif_height 30.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2014:03:05 10:20:30");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Pixel 8");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Google");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Table metadata = plugin.getMetadataTable();
        Tuple item = metadata.createNewRow();
        plugin.fillItemWithMetadata(item, jpeg, true, true);

        Calendar taken = Calendar.getInstance();
        // clear zeroes every field, milliseconds included, so the expected time matches the EXIF
        // text to the second in the default time zone.
        taken.clear();
        taken.set(2014, Calendar.MARCH, 5, 10, 20, 30);
        assertEquals(taken.getTimeInMillis(), (long) item.getLongField(item.getColIndexOrThrow("creation_date")));
        assertEquals("Pixel 8", item.getStringField(item.getColIndexOrThrow("exif_device_model")));
        assertEquals("Google", item.getStringField(item.getColIndexOrThrow("exif_device_maker")));
        assertEquals(30L, (long) item.getLongField(item.getColIndexOrThrow("exif_height")));
        assertEquals(40L, (long) item.getLongField(item.getColIndexOrThrow("exif_width")));
        assertEquals("image/jpeg", item.getStringField(item.getColIndexOrThrow("mime")));
        assertEquals("file://" + jpeg.getPath(), item.getStringField(item.getColIndexOrThrow("item_path")));
        assertEquals(jpeg.length(), (long) item.getLongField(item.getColIndexOrThrow("size")));
        // The thumbnail is turned upright
        assertEquals(90, plugin.computeCounterRotation(jpeg.getPath()));

        // A rescan of a known picture keeps what the first scan took from EXIF
        Tuple rescanned = metadata.createNewRow();
        plugin.fillItemWithMetadata(rescanned, jpeg, false, false);
        assertTrue(rescanned.isUndefined(rescanned.getColIndexOrThrow("creation_date")));
        assertTrue(rescanned.isUndefined(rescanned.getColIndexOrThrow("exif_device_model")));
        assertEquals(30L, (long) rescanned.getLongField(rescanned.getColIndexOrThrow("exif_height")));
    }
}
