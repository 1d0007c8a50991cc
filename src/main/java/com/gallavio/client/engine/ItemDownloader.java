package com.gallavio.client.engine;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads an item.
 */
public class ItemDownloader {

    private static final String TAG_LOG = ItemDownloader.class.getSimpleName();

    // True when the item metadata has been already refreshed
    protected boolean metadataRefreshed = false;
    
    // The item metadata
    protected Tuple item;
    // The items table
    protected final Table metadata;
    // The temp directory
    protected final String tempDirectory;
    // The target directory
    protected final String targetDirectory;
    // The metadata refresher
    protected final ItemMetadataRefresher itemMetadataRefresher;

    /**
     * Constructor.
     * 
     * @param item the item to be downloaded
     * @param metadata the items table
     * @param temporaryDirectory The temporary directory used to download items
     * @param targetDirectory The destination directory
     * @param itemMetadataRefresher the metadata refresher
     */
    public ItemDownloader(Tuple item, Table metadata, String temporaryDirectory, String targetDirectory,
            ItemMetadataRefresher itemMetadataRefresher) {
        this.item = item;
        this.metadata = metadata;
        this.tempDirectory = temporaryDirectory;
        this.targetDirectory = targetDirectory;
        this.itemMetadataRefresher = itemMetadataRefresher;
    }

    /**
     * Make sure a directory is created. If not, it is created.
     *
     * @param directory The full path of the folder to be created.
     * @return true if the directory was found or successfully created,
     *         false otherwise.
     */
    protected boolean ensureDirectoryExists(String directory) {
        try {
            FileAdapter dir = new FileAdapter(directory);
            if (!dir.exists()) {
                dir.makeDirectory();
            }
            return true;
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to create directory: " + directory, ioe);
            return false;
        }
    }

    /**
     * Download the item (preview or full item, according to the given type) to the
     * temp directory. Returns the temp file, or null if the download failed.
     */
    protected FileAdapter downloadToTempDirectory(DownloadType downloadType) {
        
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Downloading item to temp directory: " + tempDirectory);
        }
        if (!ensureDirectoryExists(tempDirectory)) {
            Log.error(TAG_LOG, "Temp directory doesn't exist, giving up");
            return null;
        }

        // The http downloader used in the download.
        HttpDownloader downloader = null;
        // The url is read from the current item tuple, which refreshItemMetadata may have
        // replaced.
        String itemUrl = getItemUrl(downloadType);
        OutputStream os = null;
        FileAdapter tempFile = null;
        if (itemUrl == null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Item preview url is missing, refreshing metadata");
            }
            // A missing url triggers at most one metadata refresh per download call; a second miss
            // returns null.
            return refreshItemMetadataAndRetry(downloadType);
        }
        try {
            tempFile = getTempFile(composeTempFileName(downloadType), getItemId(),
                    tempDirectory);
            long partialSize = 0;
            // A leftover temp file from an earlier attempt means a partial download, so its size
            // is the resume offset.
            if (tempFile.exists()) {
                partialSize = tempFile.getSize();
            }
            downloader = createHttpDownloader();
            // Opened in append mode so resumed bytes follow the partial content.
            os = tempFile.openOutputStream(true);
            if (partialSize == 0) {
                downloader.download(itemUrl, os);
            } else {
                try {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Temporary file already exist, resuming download from byte " + partialSize);
                    }
                    downloader.resume(itemUrl, os, partialSize);
                } catch (ResumeException re) {
                    try {
                        os.close();
                    } catch (IOException e) {}
                    // A 403 (forbidden) error requires a metadata refresh
                    // before retrying
                    int code = re.getHttpError();
                    
                    // A forbidden answer usually means the url is stale, so fresh metadata is
                    // fetched instead of restarting with the same url.
                    if (code == HttpConnectionAdapter.HTTP_FORBIDDEN) {
                        Log.error(TAG_LOG, "Failed to resume download due to forbidden error");
                        return refreshItemMetadataAndRetry(downloadType);
                    } else {
                        // In any other case we cannot resume properly, so let's start
                        // download the file from scratch
                        os = tempFile.openOutputStream();
                        downloader.download(itemUrl, os);
                    }
                }
            }
        } catch (DownloadException ex) {
            if (ex.getCode() == HttpConnectionAdapter.HTTP_FORBIDDEN) {
                Log.error(TAG_LOG,
                        "Failed to download item to temp directory due to forbidden error. Refreshing metadata and the request will be retried",
                        ex);
                return refreshItemMetadataAndRetry(downloadType);
            } else {
                Log.error(TAG_LOG, "Failed to download item to temp directory", ex);
                return null;
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to download item to temp directory", ex);
            return null;
        } finally {
            // Closing here also covers the stream reopened in the fallback path, since os points
            // to it.
            if (os != null) {
                try {
                    os.close();
                } catch(Exception e) {}
            }
        }
        
        return tempFile;
    }

    private String getItemUrl(DownloadType downloadType) {
        switch (downloadType) {
            case FULL_ITEM:
                return getFullItemUrl();
            default:
                return getItemPreviewUrl();
        }
    }

    private String getFullItemUrl() {
        int urlColumnIndex = item.getColIndexOrThrow("item_remote_url");
        return item.getStringFieldOrNullIfUndefined(urlColumnIndex);
    }

    protected Long getItemId() {
        return (Long)item.getKey();
    }
    
    private String getItemName() {
        int nameColumnIndex = item.getColIndexOrThrow("name");
        return getLastPathSegment(item.getStringFieldOrNullIfUndefined(nameColumnIndex));
    }

    /**
     * Returns the part of the given name after the last path separator
     */
    private static String getLastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        // Handles both separators, e.g. "a/b\\c.jpg" gives "c.jpg"; a name with no separator is
        // returned whole.
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(idx + 1);
    }

    private String getItemPreviewUrl() {
        int urlColumnIndex = item.getColIndexOrThrow("preview_remote_url");
        return item.getStringFieldOrNullIfUndefined(urlColumnIndex);
    }

    /**
     * Set the item path according to the given downloadType
     */
    protected void updateLocalPath(String destFile,
            DownloadType downloadType) {
        switch (downloadType) {
            case FULL_ITEM:
                updateFullItemLocalPath(destFile);
                break;
            default:
                updateItemPreviewLocalPath(destFile);
        }
    }

    /**
     * Set the item path in the metadata table
     */
    protected void updateFullItemLocalPath(String destFile) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating item path: " + destFile);
        }
        int pathColumnIndex = item.getColIndexOrThrow("item_path");
        Tuple updated = metadata.createNewRow(item.getKey());
        updated.setField(pathColumnIndex, "file://" + destFile);
        
        // Only the path column is set in this new row, which is written as an update for the same
        // key.
        MediaMetadataUtils.updateItem(updated, metadata, false);
    }

    /**
     * Set the item preview path in the metadata table
     */
    protected void updateItemPreviewLocalPath(String destFile) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating item preview path: " + destFile);
        }
        int pathColumnIndex = item.getColIndexOrThrow("preview_path");
        Tuple updated = metadata.createNewRow(item.getKey());
        updated.setField(pathColumnIndex, "file://" + destFile);
        
        MediaMetadataUtils.updateItem(updated, metadata, false);
    }

    private String composeFileName(DownloadType downloadType) {
        switch (downloadType) {
            case FULL_ITEM:
                return getItemName();
            default:
                return composePreviewFileName();
        }
    }

    private String composeTempFileName(DownloadType downloadType) {
        switch (downloadType) {
            case PREVIEW:
                return composePreviewTempFileName();
            default:
                return composeFullTempFileName();
        }
    }

    /**
     * Compute the thumbnail file name directly from the metadata
     */
    protected String composePreviewFileName() {
        StringBuffer res = new StringBuffer();
        res.append("thumb_preview").append("_").append(getItemId());
        // The "_v4" suffix is part of the file name, so changing it leaves old previews under
        // their old names.
        res.append("_v").append("4");
        res.append(".jpg");
        return res.toString();
    }

    /**
     * Compute the thumbnail temp file name directly from the metadata.
     */
    protected String composePreviewTempFileName() {
        StringBuffer res = new StringBuffer();
        res.append("thumb_preview").append("_").append(getItemId());
        // Same stem as the final preview name, so a partial preview is found again and resumed on
        // the next attempt.
        res.append("_v").append("4").append(".part__");
        return res.toString();
    }

    /**
     * Compute the item temp file name directly from the metadata
     */
    protected String composeFullTempFileName() {
        StringBuffer res = new StringBuffer();
        // The item id keeps temp names of items with the same name apart, e.g.
        // "pic.jpg.42.part__".
        res.append(getItemName()).append(".").append(getItemId());
        res.append(".part__");
        return res.toString();
    }

    /**
     * Compose the full file path from the file name and the directory
     */
    protected String getFileFullName(String fileName, String directory) {
        StringBuffer fullname = new StringBuffer(directory);
        if (directory != null && !directory.endsWith("/")) {
            fullname.append("/");
        }
        fullname.append(fileName);
        return fullname.toString();
    }

    /**
     * Create an HTTP downloader to download items
     */
    protected HttpDownloader createHttpDownloader() {
        return new HttpDownloader();
    }

    /**
     * Start a refresh of this item metadata.
     */
    protected void refreshItemMetadata() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Refreshing item metadata");
        }
        if (itemMetadataRefresher != null) {
            item = itemMetadataRefresher.refreshItemMetadata(item, false);
        } else {
            Log.error(TAG_LOG, "Cannot refresh metadata, itemMetadataRefresher is null");
        }
    }

    protected FileAdapter getTempFile(String fileName, Long itemId, String tempDirectory) {
        StringBuffer res = new StringBuffer(tempDirectory);
        // Requires a non-null tempDirectory, unlike getFileFullName.
        if (!tempDirectory.endsWith("/")) {
            res.append("/");
        }
        res.append(fileName);
        return new FileAdapter(res.toString());
    }

    /**
     * Get the file path of the hidden file given the a file path
     */
    protected String getHiddenFilePath(String filePath) {
        // Assumes the path contains a separator; with none, substring(0, -1) throws.
        int slashIdx = filePath.lastIndexOf(FileAdapter.getFileSeparator());
        String path = filePath.substring(0, slashIdx);
        String fileName = filePath.substring(slashIdx + 1);
        fileName = "." + fileName;
        return path + FileAdapter.getFileSeparator() + fileName;
    }

    /**
     * Rename the temporary file going through a copy if the move in the same location
     * fails.
     * 
     * @param tempFile the temp file
     * @param targetFile the target file
     * 
     * @return true if the rename is successful, false otherwise
     */
    protected boolean renameTempFile(FileAdapter tempFile, FileAdapter targetFile) {
        boolean ok;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG,
                    "Renaming " + tempFile.getPath() + " to " + targetFile.getPath() + " check if them belong to the same storage: " + PlatformFactory.createFileSystemInfo().belongToSameStorage(tempFile.getPath(), targetFile.getPath()));
        }
        SelfUpdatesHandler selfUpdatesHandler = SelfUpdatesHandler.getInstance();
        // The target path is flagged as being written by this client for the whole rename, so
        // observers can ignore its change events; the finally block always clears it.
        selfUpdatesHandler.selfUpdateStarted(targetFile.getPath()) ;
        try {
            // If the file sits in the same file-system it is simpler to rename it using the
            // standard approach
            if (PlatformFactory.createFileSystemInfo().belongToSameStorage(tempFile.getPath(), targetFile.getPath())) {
                // Only checked on the same-storage path; a missing file on the copy path makes
                // renameThroughCopy fail instead.
                if (!tempFile.exists()) {
                    Log.error(TAG_LOG, "Cannot rename missing file");
                    return false;
                }
                if (targetFile.exists()) {
                    Log.info(TAG_LOG, "Rename may fail as target file already exists " + targetFile.getName());
                }
                ok = tempFile.rename(targetFile.getPath());
                if (!ok) {
                    // If the rename fails, fall back to a rename through a copy
                    Log.info(TAG_LOG, "failed rename, we try to rename trough a copy");
                    ok = renameThroughCopy(tempFile.getPath(), targetFile.getPath());
                }
            } else {
                // If the file do not sit in the same storage we cannot move him with a rename
                // we have to copy or move it manually
                ok = renameThroughCopy(tempFile.getPath(), targetFile.getPath());
            }
        } catch (IOException ex) {
            ok = false;
            Log.error(TAG_LOG, "Failed to rename temp file", ex);
        } finally {
            selfUpdatesHandler.selfUpdateEnded(targetFile.getPath());
        }
        return ok;
    }

    /**
     * Rename a file by copying it to a hidden file next to the target, renaming
     * that to the target and deleting the source.
     *
     * @param srcFilePath the temp file path
     * @param destFilePath the target file path
     *
     * @return true if the rename is successful, false otherwise
     */
    private boolean renameThroughCopy(String srcFilePath, String destFilePath) {
        boolean result = false;
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,
                        "Copying " + srcFilePath + " to " + destFilePath);
            }
            // Copying into a hidden sibling and renaming last keeps a half-copied file from
            // appearing under the target name.
            String hiddenFilePath = getHiddenFilePath(destFilePath);
            FileAdapter srcFile = new FileAdapter(srcFilePath);
            FileAdapter dstFile = new FileAdapter(hiddenFilePath);
            InputStream inStream = srcFile.openInputStream();
            OutputStream outStream = dstFile.openOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // copy the file content in bytes
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            inStream.close();
            outStream.close();
            // The source is deleted only once the hidden copy has been renamed to the target.
            if (!dstFile.rename(destFilePath)) {
                Log.error(TAG_LOG, "Failed to rename hidden copy to " + destFilePath);
                dstFile.delete();
                return false;
            }
            srcFile.delete();
            result = true;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to rename file through copy", ex);
        }
        return result;
    }

    protected FileAdapter refreshItemMetadataAndRetry(DownloadType downloadType) {
        // The flag bounds refresh and retry to one round per download call, which would otherwise
        // recurse on repeated 403 errors.
        if (metadataRefreshed) {
            // We refreshed the metadata once for this url, but obviously we
            // are still receiving forbidden errors. // Stop the loop.
            return null;
        }
        
        refreshItemMetadata();
        metadataRefreshed = true;
        return downloadToTempDirectory(downloadType);
    }

    /**
     * Download the item (preview or full item, according to the given type) to the
     * local file system and set the path in the metadata table
     * 
     * @return the full path of the downloaded file or null in case of errors 
     */
    public String download(DownloadType downloadType) {
        
        String destFile = null;
        
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Downloading item");
        }
        
        // Make sure the target directory exists
        if (!ensureDirectoryExists(targetDirectory)) {
            Log.error(TAG_LOG, "Target directory doesn't exist, giving up");
            return null;
        }
        // Reset so each download call gets its own single metadata refresh.
        metadataRefreshed = false;

        FileAdapter tempFile = downloadToTempDirectory(downloadType);
        if (tempFile != null) {
            String fileName = composeFileName(downloadType);
            // Empty, "." and ".." would make the target resolve to the directory itself or its
            // parent; a null name is not rejected here.
            if (fileName != null && (fileName.length() == 0 || ".".equals(fileName)
                    || "..".equals(fileName))) {
                Log.error(TAG_LOG, "Invalid item file name, giving up");
                return null;
            }
            String targetFileName = getFileFullName(fileName, targetDirectory);
            FileAdapter targetFile = new FileAdapter(targetFileName);
            // Move the file in its final destination
            boolean res = renameTempFile(tempFile, targetFile);
            // Set the path only if the rename was successful
            if (res) {
                // The metadata path is written only after the file is in place, so it never points
                // to a missing file.
                updateLocalPath(targetFile.getPath(), downloadType);
                destFile = targetFile.getPath();
            }
        }
        
        return destFile;
    }

    public enum DownloadType {
        PREVIEW,
        FULL_ITEM
    }
}
