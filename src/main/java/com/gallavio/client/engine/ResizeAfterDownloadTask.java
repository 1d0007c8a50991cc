package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Download task that, when a resize size is set, shrinks the downloaded image in place after the
 * download succeeds.
 */
public class ResizeAfterDownloadTask extends ItemDownloadTaskIgnoreError40X {

    private static final String TAG_LOG = ResizeAfterDownloadTask.class.getSimpleName();

    private final int resizeWidth;
    private final int resizeHeight;
    
    
    public ResizeAfterDownloadTask(String url, String fileName, Long itemId, 
            String destinationPath, String tempDirectory, Table itemsTable, 
            String urlColumnName, String downloadPathColumnName, String downloadDirtyColumnName,
            int resizeWidth, int resizeHeight, Configuration configuration) {
        
        super(url, fileName, itemId, destinationPath, tempDirectory, itemsTable,
                urlColumnName, downloadPathColumnName, downloadDirtyColumnName);

        // A value of zero or less in either dimension turns off resizing.
        this.resizeHeight = resizeHeight;
        this.resizeWidth = resizeWidth;
    }

    @Override
    protected void downloadCompleted() {
        // After the download is completed we check the resize parameters and resize
        // the image if needed
        if(resizeWidth > 0 && resizeHeight > 0) {
            // Resize needed
            String tempFileName = fullName + ".tmp";
            try {
                PlatformFactory.createMediaUtils().resizeImage(fullName, tempFileName, resizeWidth, resizeHeight);
                // The resized image is on the temp file. Now we've to overwrite the original file
                try {
                    // Renaming over fullName replaces the original with the resized image only
                    // after the resize has finished.
                    FileAdapter fa = new FileAdapter(tempFileName);
                    fa.rename(fullName);
                } catch (IOException ioe) {
                    // There was a problem overwriting the temp file. Since the download was already 
                    // successful we don't really want to switch to a failed status just because of this 
                    // resizing problem so we just ignore this error
                    Log.error(TAG_LOG, "Cannot rename resized image file " + fullName, ioe);
                }
            
            } catch(Exception e) {
                // Something went wrong resizing the image. Ignore the exception since the download went 
                // fine. We will just use the original image
                Log.error(TAG_LOG, "Cannot resize image", e);
            }
        }
    }
}
