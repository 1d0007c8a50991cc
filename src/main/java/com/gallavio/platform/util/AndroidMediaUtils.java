/*
 * Implements the platform media operations on Android by combining the storage layout, the media
 * provider and bitmap decoding. Storage roots from getAllStorageCardsAvailable feed the DCIM
 * folder scans, and getDCIMBuckets adds the folders the provider knows about to those found on
 * disk. Every provider read goes through query, which turns an exception into a logged null, and
 * often through firstString, which also closes the cursor; callers treat null as not found.
 * Resizing decodes with a power-of-two sample size, lets fit scale the rest of the way, writes a
 * JPEG and can copy EXIF tags; the resize and thumbnail paths recycle their bitmaps once written.
 */
package com.gallavio.platform.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * MediaUtils on Android: the media provider, the DCIM folders of the storages, bitmaps and
 * media metadata.
 */
public class AndroidMediaUtils implements MediaUtils {

    /**
     * Tag given to every Log.error call in this class.
     */
    private static final String TAG_LOG = AndroidMediaUtils.class.getSimpleName();

    /** Side of the square thumbnails shown in the grids, in pixels. */
    private static final int THUMBNAIL_SIZE = 176;
    /**
     * Quality on the 0 to 100 scale of Bitmap.compress, used when the caller gives none and always
     * for video thumbnails.
     */
    private static final int DEFAULT_JPEG_QUALITY = 90;
    /**
     * Folder looked for under each storage root; also used in the LIKE pattern that matches
     * provider paths with a /DCIM/ segment.
     */
    private static final String DCIM = "DCIM";
    private static final String CAMERA = "Camera";

    /** EXIF tags copied to a resized image, except its size. */
    private static final String[] EXIF_TAGS = {
        ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_FLASH,
        ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD
    };

    /**
     * Source of the display metrics, the content resolver, the external files dirs and the media
     * scanner, held for the object's lifetime.
     */
    private final Context context;

    public AndroidMediaUtils(Context context) {
        this.context = context;
    }

    // ------------------------------------------------------------------ dimensions

    public Dimension getPreferredThumbnailDimension() {
        return new Dimension(THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /**
     * The size of the screen.
     */
    public Dimension getPreferredPreviewDimension() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Raw pixels as the display metrics give them, not dips; pxToDip converts.
        return new Dimension(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Converts pixels to density independent pixels.
     */
    public int pxToDip(int px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest dip: at a density of 2.0, 176 px gives 88, and 3 px gives 1.5,
        // which rounds to 2.
        return Math.round(px / density);
    }

    // ------------------------------------------------------------------ storages and DCIM

    public Vector<String> getDCIMDirectoriesPath() {
        // A null root list keeps every DCIM subfolder; see isInRoots.
        return getDCIMDirectoriesPath(null);
    }

    /**
     * Lists the direct subdirectories of <root>/DCIM on each mounted storage that lie inside one
     * of the roots. The DCIM folders themselves are never added, only their children, in storage
     * order and then in listFiles order.
     */
    public Vector<String> getDCIMDirectoriesPath(Vector<String> roots) {
        Vector<String> res = new Vector<String>();
        for (String storage : getAllStorageCardsAvailable()) {
            // listFiles gives null when DCIM is missing or cannot be read, and that storage is
            // then skipped.
            File[] dirs = new File(storage, DCIM).listFiles();
            if (dirs == null) {
                continue;
            }
            for (File dir : dirs) {
                if (dir.isDirectory() && isInRoots(dir.getAbsolutePath(), roots)) {
                    res.addElement(dir.getAbsolutePath());
                }
            }
        }
        return res;
    }

    /**
     * Matches a path equal to a root or lying below it.
     */
    private static boolean isInRoots(String path, Vector<String> roots) {
        if (roots == null) {
            return true;
        }
        for (String root : roots) {
            // The slash keeps sibling names apart: with root /s/DCIM/Camera, /s/DCIM/Camera2 does
            // not match because it does not start with /s/DCIM/Camera/, while /s/DCIM/Camera/Burst
            // does.
            if (path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The directories of the DCIM folders: those on disk and those where the media provider has
     * pictures or videos.
     */
    public Vector<String> getDCIMBuckets() {
        // Starts from the folders on disk, so they stay first; the contains check below keeps each
        // directory once.
        Vector<String> res = getDCIMDirectoriesPath();
        Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        for (Uri uri : uris) {
            // The pattern matches a /DCIM/ segment anywhere in the path, so a file in a deeper
            // folder such as DCIM/Camera/Burst adds that folder as a bucket of its own.
            Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{"%/" + DCIM + "/%"}, null);
            // A failed query on one provider skips only that provider; the list is still returned.
            if (c == null) {
                continue;
            }
            try {
                while (c.moveToNext()) {
                    String data = c.getString(0);
                    // Rows without a path are skipped; /x/DCIM/Camera/a.jpg gives the bucket
                    // /x/DCIM/Camera.
                    String dir = data == null ? null : new File(data).getParent();
                    if (dir != null && !res.contains(dir)) {
                        res.addElement(dir);
                    }
                }
            } finally {
                c.close();
            }
        }
        return res;
    }

    /**
     * The directory of the DCIM picture added last, or null if there is none.
     */
    public String getDCIMBucketWithMostRecentItems() {
        // Only images count; sorting by DATE_ADDED descending puts the newest first, and
        // firstString reads only that row.
        String data = firstString(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATA + " LIKE ?",
                new String[]{"%/" + DCIM + "/%"}, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        return data == null ? null : new File(data).getParent();
    }

    /**
     * The camera folder of the primary storage, where pictures and videos are taken.
     */
    public String getDCIMDirectoryPath(String type) {
        // The type argument is not used: the result is always <DCIM>/Camera on the primary
        // storage, whether or not that folder exists.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return new File(dcim, CAMERA).getAbsolutePath();
    }

    /**
     * The roots of the mounted external storages, the primary one first.
     */
    public Vector<String> getAllStorageCardsAvailable() {
        Vector<String> res = new Vector<String>();
        // The primary storage comes first, and only while it is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            res.addElement(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        // Gives one app directory per storage; entries may be null for storages that are not
        // available, and those are skipped along with unmounted ones.
        File[] appDirs = context.getExternalFilesDirs(null);
        if (appDirs != null) {
            for (File appDir : appDirs) {
                if (appDir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(appDir))) {
                    continue;
                }
                // The app directory is <root>/Android/data/<package>/files
                String path = appDir.getAbsolutePath();
                int idx = path.indexOf("/Android/data/");
                // Cutting at /Android/data/ turns /storage/X/Android/data/pkg/files into
                // /storage/X; a path without that segment, or with it at index 0, is kept whole.
                String root = idx > 0 ? path.substring(0, idx) : path;
                // The primary storage can also show up among the app directories; the check keeps
                // a root once when both give the same string.
                if (!res.contains(root)) {
                    res.addElement(root);
                }
            }
        }
        return res;
    }

    // ------------------------------------------------------------------ media provider

    /**
     * Removes the item from the media provider of its type ("picture", "video", "music", or
     * another for any file).
     */
    public void deleteMediaItemFromProvider(String absolutePath, String mediaType) {
        Uri uri;
        // Matched by substring on the lowercased type in this order, so "video/picture" picks
        // video; any other type, null included, uses the files table, which covers every kind.
        String type = mediaType == null ? "" : mediaType.toLowerCase();
        if (type.contains("video")) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (type.contains("music") || type.contains("audio")) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (type.contains("picture") || type.contains("image") || type.contains("photo")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Files.getContentUri("external");
        }
        try {
            // Deletes rows whose DATA equals the path exactly; a failure is logged and swallowed,
            // so the caller gets no sign of it.
            context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + " = ?",
                    new String[]{absolutePath});
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete " + absolutePath + " from the media provider", e);
        }
    }

    public void refreshMediaProvider(String absolutePath) {
        // The scan runs asynchronously and no callback is passed, so the provider may not yet show
        // the file when this returns.
        MediaScannerConnection.scanFile(context, new String[]{absolutePath}, null, null);
    }

    /**
     * The id of the item with the given path in a media provider, or ITEMID_NOT_FOUND.
     */
    public long getMediaItemIdFromProvider(Uri providerUri, String itemPath) {
        // Exact path match; if several rows share the path, the first one the provider returns
        // wins.
        Cursor c = query(providerUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{itemPath}, null);
        if (c == null) {
            return ITEMID_NOT_FOUND;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : ITEMID_NOT_FOUND;
        } finally {
            c.close();
        }
    }

    /**
     * The path of the thumbnail the media provider keeps for an item, or null.
     */
    public String getMediaProviderThumbnailPath(long id, Uri thumbsUri, String idCol, String dataCol) {
        // The id is bound as a string argument, and the caller names the columns, so one method
        // serves any thumbnail table.
        return firstString(thumbsUri, dataCol, idCol + " = ?", new String[]{String.valueOf(id)}, null);
    }

    /**
     * Every item of a media provider, as rows of (_id, path), or null if it cannot be read.
     */
    public Cursor getAllMediaItemsFromProvider(Uri uri, String sortOrder) {
        // The caller owns the returned cursor and must close it.
        return query(uri, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA}, null, null,
                sortOrder);
    }

    /**
     * The file path of a file:// or content:// URI, or null.
     */
    public String getFilePathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        // Reads DATA from the first row of the content URI; no row, a null value or a failing
        // query all give null.
        return firstString(uri, MediaStore.MediaColumns.DATA, null, null, null);
    }

    /**
     * The duration in milliseconds of a video of the media provider, or -1.
     */
    public long getVideoDuration(long itemId) {
        Cursor c = query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.VideoColumns.DURATION},
                MediaStore.MediaColumns._ID + " = ?", new String[]{String.valueOf(itemId)}, null);
        if (c == null) {
            return -1;
        }
        try {
            // A missing row and a row with a null duration both give -1.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * The value of one column in the first row a query gives, or null when it gives none.
     */
    private String firstString(Uri uri, String column, String selection, String[] args, String sortOrder) {
        Cursor c = query(uri, new String[]{column}, selection, args, sortOrder);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Any exception from the resolver becomes a logged null, so callers need only a null check.
     */
    private Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, args, sortOrder);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot query " + uri, e);
            return null;
        }
    }

    /**
     * Android keeps no record of face hints, so none has been shown on this platform.
     */
    public boolean isFaceHintHasBeenDisplayedForAnyOf(Vector<Long> ids) {
        return false;
    }

    // ------------------------------------------------------------------ files and bitmaps

    public boolean itemExists(String fullPath) {
        File file = new File(fullPath);
        // Write access is required as well, so a read-only file counts as absent.
        return file.exists() && file.canRead() && file.canWrite();
    }

    public static boolean isRecyclable(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        // True only for a bitmap that is present and not yet recycled; the drawable itself must
        // not be null.
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Decodes the image at the path (a plain path or a file:// URL) scaled to fit in w x h, or
     * returns null if it cannot be decoded.
     */
    public Bitmap getScaledImageBitmap(int w, int h, String path) {
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return decodeScaled(path, w, h);
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second uses the largest
     * power-of-two sample that keeps both sides at least w and h, and fit scales the rest.
     */
    private static Bitmap decodeScaled(String path, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // Bounds of zero or below mean the file could not be read as an image.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // For 4000x3000 into 800x600: 2000 and 1500 fit, so 2; 1000 and 750 fit, so 4; 500 is
        // below 800, so it stops and decodes at 1000x750, which fit brings to 800x600.
        while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, decodeOpts);
        if (decoded == null) {
            return null;
        }
        return fit(decoded, w, h);
    }

    /**
     * The bitmap scaled down, keeping its proportions, to fit in w x h; never scaled up.
     */
    private static Bitmap fit(Bitmap bitmap, int w, int h) {
        // The scale is capped at 1, so a bitmap smaller than the box comes back unchanged;
        // 1000x750 in 800x800 gives min(0.8, 1.07) = 0.8, so 800x600.
        float scale = Math.min(1f, Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight()));
        if (scale >= 1f) {
            return bitmap;
        }
        // Math.max keeps a very thin image at least one pixel on each side after rounding.
        int newW = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newH = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
        // createScaledBitmap can return its input when the size is unchanged, so the source is
        // recycled only when a new bitmap was made; the caller must not use the input afterwards.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    public boolean resizeImage(String imageSrcPath, String imageDestPath, int width, int height) {
        return resizeImage(imageSrcPath, imageDestPath, width, height, DEFAULT_JPEG_QUALITY);
    }

    public boolean resizeImage(String imageSrcPath, String imageDestPath, int width, int height, int quality) {
        return resizeImage(imageSrcPath, imageDestPath, width, height, quality, false);
    }

    public boolean resizeImage(String imageSrcPath, String imageDestPath, int width, int height, int quality,
                               boolean preserveExif) {
        // Width and height are a bounding box: the output keeps the source proportions and is
        // never larger than the source.
        Bitmap bitmap = decodeScaled(imageSrcPath, width, height);
        if (bitmap == null) {
            Log.error(TAG_LOG, "Cannot decode image " + imageSrcPath);
            return false;
        }
        try {
            // If compress reports failure, false is returned and EXIF is not copied.
            if (!writeJpeg(bitmap, imageDestPath, quality)) {
                return false;
            }
            if (preserveExif) {
                // EXIF is copied after the JPEG exists because ExifInterface edits a file on disk;
                // the size tags take the decoded bitmap's size, not the source's.
                copyExif(imageSrcPath, imageDestPath, bitmap.getWidth(), bitmap.getHeight());
            }
            return true;
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot resize image " + imageSrcPath, e);
            return false;
        } finally {
            // Once decoded, the bitmap is recycled on every path, failures included.
            bitmap.recycle();
        }
    }

    private static boolean writeJpeg(Bitmap bitmap, String path, int quality) throws IOException {
        // The stream is closed even if compress throws; compress's own result is returned.
        OutputStream os = new FileOutputStream(path);
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } finally {
            os.close();
        }
    }

    /**
     * Copies only the EXIF_TAGS the source has, sets the size tags to the new dimensions, and
     * saveAttributes rewrites the destination file.
     */
    private static void copyExif(String srcPath, String destPath, int width, int height) throws IOException {
        ExifInterface src = new ExifInterface(srcPath);
        ExifInterface dest = new ExifInterface(destPath);
        for (String tag : EXIF_TAGS) {
            String value = src.getAttribute(tag);
            if (value != null) {
                dest.setAttribute(tag, value);
            }
        }
        dest.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
        dest.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
        dest.saveAttributes();
    }

    public boolean createVideoThumbnail(String videoPath, String thumbPath, int width, int height) {
        // Takes a reduced-size frame of the video; null means the video could not be read.
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (frame == null) {
            Log.error(TAG_LOG, "Cannot get a frame of video " + videoPath);
            return false;
        }
        // extractThumbnail crops to exactly width x height, unlike fit, and OPTIONS_RECYCLE_INPUT
        // lets it recycle the frame, so frame must not be used after this.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(frame, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        try {
            return writeJpeg(thumb, thumbPath, DEFAULT_JPEG_QUALITY);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot write video thumbnail " + thumbPath, e);
            return false;
        } finally {
            thumb.recycle();
        }
    }

    /**
     * The tags of an audio file; fields it lacks stay null.
     */
    public MusicContentMetadata getMusicMetadata(String sourcePath) {
        // When setDataSource fails, the error is logged and an empty result is still returned;
        // duration stays the retriever's string of milliseconds.
        MusicContentMetadata res = new MusicContentMetadata();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(sourcePath);
            res.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            res.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            res.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            res.trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            res.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            res.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            Log.error(TAG_LOG, "Cannot read the metadata of " + sourcePath, e);
        } finally {
            try {
                // An exception while releasing is ignored so the tags already read are still
                // returned.
                retriever.release();
            } catch (Exception e) {
                // Nothing more to read
            }
        }
        return res;
    }
}
