/*
 * Scans a media source by querying its content provider for every item, newest modified first, and
 * passing each file that still exists to handleLocalFile. It returns false when the source has no
 * provider Uri, when the device model is ADR6300, when the query gives no cursor, or when the
 * cursor has no rows. Otherwise it returns true, even if every row was skipped.
 */
package com.gallavio.android.source.media;

import android.database.Cursor;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.scanner.AbstractMediaScanner;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.Log;

import java.io.File;

public class MediaProviderScanner extends AbstractMediaScanner {
   private static final String TAG_LOG = MediaProviderScanner.class.getSimpleName();

    public MediaProviderScanner(SourcePlugin sourcePlugin, LocalOperationsHandler operationHandler, Controller controller) {
        super(sourcePlugin, operationHandler, controller);
    }

    @Override
    protected boolean scanFilesInternal() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "scanFilesInternal");
        }
        MediaSourcePlugin source = (MediaSourcePlugin) sourcePlugin;
        Uri uri = source.getProviderUri();

        if (uri == null) {
            // No provider means no files
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No media provider found for source: " + sourcePlugin.getTag());
            }
            return false;
        }

        // The model name is compared ignoring case.
        if ("ADR6300".equalsIgnoreCase(PlatformFactory.createDeviceInfo().getDeviceModel())) {
            // The media provider is not scanned on the HTC Incredible
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot scan media provider on HTC Incredible");
            }
            return false;
        }

        AndroidMediaUtils androidMediaUtils = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
        // Sorting by modification date, newest first, makes the most recently changed files get
        // handled first.
        String sortOrder = "date_modified DESC";
        Cursor allMediaItemsCursor = androidMediaUtils.getAllMediaItemsFromProvider(uri, sortOrder);
        if (allMediaItemsCursor == null) {
            return false;
        }

        try {
            if (allMediaItemsCursor.moveToFirst()) {
                do {
                    // Column index 1 of the returned cursor is read as the file path.
                    String filePath = allMediaItemsCursor.getString(1);
                    // Rows with no path, or whose file is no longer on disk, are skipped. In a
                    // do-while loop, continue still runs the moveToNext condition, so the loop
                    // advances.
                    if (filePath == null) {
                        continue;
                    }

                    File file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }

                    handleLocalFile(file);
                } while (allMediaItemsCursor.moveToNext());
            } else {
                // Nothing was scanned
                return false;
            }
        } finally {
            // The cursor is closed on every exit, including the empty-result return and any
            // exception from handleLocalFile.
            allMediaItemsCursor.close();
        }
        return true;
    }
}
