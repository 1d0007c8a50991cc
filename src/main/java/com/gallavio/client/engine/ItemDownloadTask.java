/*
 * Downloads one remote file for a metadata row, which may be a full item, a preview or a
 * thumbnail, into a partial temp file, then moves it to its final path and writes that path back
 * into the metadata table. run() calls download(), and when the URL is rejected with the 1007 code
 * it refreshes the row's metadata once and tries again. download() checks for cancellation,
 * reserves storage space, starts or resumes the HTTP transfer, checks the size, renames the file
 * and updates the row. The cancelled flag and the downloader, guarded by lock, let cancel() stop a
 * transfer that is already running. lastErrorCode carries the outcome to isFailed(), the source
 * report and the completed message, and the listener callbacks turn byte counts into progress
 * notifications.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.ResumableTask;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.sapisync.source.util.ResumeException;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ItemDownloadTask extends ItemTask implements ResumableTask,  HttpDownloader.DownloadListener {
    /**
     * Marker value for the URL: download() turns it into the 1007 code and throws, so run()
     * fetches a fresh URL from the sync source before trying again.
     */
    public final static String MISSING = "___MISSING___";

    /**
     * Byte count passed to grantStorageSpaceFor when the local path column is "preview_path",
     * since the real size is unknown until the file arrives.
     */
    public final static int TYPICAL_PREVIEW_SIZE = 40000;

    /**
     * Byte count passed to grantStorageSpaceFor when the local path column is "thumbnail_path".
     */
    public final static int TYPICAL_THUMBNAIL_SIZE = 4000;

    private static final String TAG_LOG = ItemDownloadTask.class.getSimpleName();

    /**
     * Remote URL to fetch. refreshItemMetadata() replaces it with the value read from
     * remoteUrlColumn.
     */
    protected String url;
    protected String targetDirectory;
    protected String remoteUrlColumn;
    /**
     * Decides what kind of task this is ("item_path", "preview_path" or "thumbnail_path"), which
     * metadata column receives the final path, and whether ".jpg" is added to the file name.
     */
    protected String localPathColumn;
    /**
     * Column set to 0 in the metadata row once the file is in place.
     */
    protected String remoteDirtyColumn;

    /**
     * Result of the latest run. run() sets it to ERROR_CODE_GENERIC first and sets it to
     * ERROR_CODE_NONE only on success. The failure paths in download() overwrite it.
     */
    protected int lastErrorCode;
    /**
     * Created inside download() while holding lock, so cancel() can reach the transfer in
     * progress.
     */
    private HttpDownloader downloader;

    private final String fileName;
    /**
     * Final path that the temp file is renamed to. It is also reported in the task messages.
     */
    protected String fullName;
    private final String tempDirectory;
    /**
     * Partial-download path. Bytes already in it set the resume offset.
     */
    protected String tempFullName;

    public ItemDownloadTask(String url, String fileName, Long id, String targetDirectory,
                            String tempDirectory, Table metadata,
                            String remoteUrlColumn, String localPathColumn, String remoteDirtyColumn) {
        super(id, metadata);
        this.url = url;
        this.targetDirectory = targetDirectory;

        QueryResult queryResult = null;
        if (metadata != null) {
            try {
                metadata.open();
                QueryFilter qf = metadata.createQueryFilter(id);
                queryResult = metadata.query(qf);
                if (queryResult != null && queryResult.hasMoreElements()) {
                    Tuple row = queryResult.nextElement();
                    String filePrefix = "file://";
                    String existingFileRelativePath = row.getStringFieldOrNullIfUndefined(row.getColIndexOrThrow(localPathColumn));
                    if (existingFileRelativePath != null && existingFileRelativePath.startsWith(filePrefix)) {
                        String existingFileLocalPath = existingFileRelativePath.substring(filePrefix.length());
                        String existingBaseDirectory = existingFileLocalPath.substring(0, existingFileLocalPath.lastIndexOf("/"));
                        targetDirectory = existingBaseDirectory;
                    }
                }
            } catch (IOException e) {
                // A failure to read the row is only logged, and the directory passed in is kept.
                Log.error(TAG_LOG, "Failed to compute base directory", e);
            } finally {
                if (queryResult != null) {
                    queryResult.close();
                }
                // The table is closed even when the query fails, and an error on close is ignored.
                try {
                    metadata.close();
                } catch (IOException e) {
                }
            }
        }

        this.remoteUrlColumn = remoteUrlColumn;
        this.localPathColumn = localPathColumn;
        this.remoteDirtyColumn = remoteDirtyColumn;

        this.fileName = fileName;
        // localPathColumn must already be assigned at this point, because getFileFullName reads it
        // to decide on the ".jpg" suffix.
        this.fullName = getFileFullName(fileName, targetDirectory);

        this.tempDirectory = tempDirectory;
        this.tempFullName = getTempFullName(fileName, tempDirectory);

        if (Log.isLoggable(Log.TRACE)) {
            StringBuilder b = new StringBuilder();
            b.append("url: ").append(url).append("\n");
            b.append("targetDirectory: ").append(targetDirectory).append("\n");
            b.append("fullname: ").append(fullName).append("\n");
            b.append("tempfullname: ").append(tempFullName).append("\n");
            b.append("remoteUrlColumn: ").append(remoteUrlColumn).append("\n");
            b.append("localPathColumn: ").append(localPathColumn).append("\n");
            b.append("remoteDirtyColumn: ").append(remoteDirtyColumn).append("\n");
            Log.trace(TAG_LOG, "itemdownload task with following values : \n" + b.toString());
        }
    }

    protected HttpDownloader createHttpDownloader() {
        return new HttpDownloader();
    }

    public boolean isItemDownloadTask() {
        return "item_path".equals(localPathColumn);
    }

    public boolean isThumbnailDownloadTask() {
        return "thumbnail_path".equals(localPathColumn);
    }

    public boolean isPreviewDownloadTask() {
        return "preview_path".equals(localPathColumn);
    }

    public void run() {
        boolean success = false;
        // Starting from the generic code means any path that leaves without success reports a
        // failure unless a more specific code was set.
        lastErrorCode = ERROR_CODE_GENERIC;

        // Fills in a null or empty URL before the first attempt.
        refreshItemMetadataIfNeeded();

        try {
            boolean downloadResult = download();
            if (downloadResult == false) {
                // Keep the error code set by the download
                return;
            }
            success = true;
        } catch (Exception e) {
             if (Log.isLoggable(Log.ERROR)) {
                 Log.error(TAG_LOG, "Cannot download item with error code "+lastErrorCode);
             }
             // 1007 is set when the remote answers 403 or the URL is the MISSING marker. Only this
             // case gets a second attempt, and only when the sync source can refresh metadata.
             if (lastErrorCode == 1007) {
                 // The url is forbidden: refresh the item metadata and retry once
                 try {
                     boolean refreshResult = refreshItemMetadata();
                     if (refreshResult) {
                         if (Log.isLoggable(Log.DEBUG)) {
                             Log.debug(TAG_LOG, "Retrying download with refreshed metadata");
                         }
                         success = download();
                     } else {
                         success = false;
                     }
                 } catch (Throwable t) {
                     Log.error(TAG_LOG, "Cannot retry to download item", t);
                 }
             }
        } finally {
            // Clearing the code only on success keeps the code from any failed path for the report
            // and the completed message.
            if (success) {
                lastErrorCode = ERROR_CODE_NONE;
            }
        }
    }


    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFailed() {
        return (lastErrorCode != ERROR_CODE_NONE);
    }

    /**
     * Always false, so no failure of this task forces a retry.
     */
    public boolean isFailedForceRetry() {
        return false;
    }

    /**
     * Records this item and column with its pass or fail result. A device-full or storage-error
     * code also raises the matching flag on the whole report.
     */
    public void updateSourceReport(GallavioSourceReport report) {
        report.addDownloadResult(String.valueOf(getItemId()), localPathColumn, !isFailed());

        if(lastErrorCode == ERROR_CODE_DEVICE_FULL) {
            report.setDeviceFull(true);
        } else if(lastErrorCode == ERROR_CODE_DEVICE_STORAGE_ERROR) {
           report.setDeviceStorageError(true);
        }
    }

    @Override
    protected RefreshChildTaskMessage createScheduledMessage() {
        DownloadTaskMessage dm = getDownloadTaskMessage(RefreshChildTaskMessage.SCHEDULED);

        dm.setItemId(id);
        dm.setColumnName(localPathColumn);
        dm.setFullName(fullName);
        dm.setItemSource(syncSource);

        return dm;
    }

    /**
     * Every message is built here, so a subclass can override it to supply its own message type.
     */
    protected DownloadTaskMessage getDownloadTaskMessage(int state) {
        return new DownloadTaskMessage(state, this);
    }

    @Override
    protected RefreshChildTaskMessage createStartedMessage() {
        DownloadTaskMessage dm = getDownloadTaskMessage(RefreshChildTaskMessage.STARTED);

        dm.setItemId(id);
        dm.setColumnName(localPathColumn);
        dm.setFullName(fullName);
        dm.setItemSource(syncSource);

        return dm;
    }

    @Override
    protected RefreshChildTaskMessage createRestartedMessage() {
        DownloadTaskMessage dm = getDownloadTaskMessage(RefreshChildTaskMessage.RESTARTED);

        dm.setItemId(id);
        dm.setColumnName(localPathColumn);
        dm.setFullName(fullName);
        dm.setItemSource(syncSource);

        return dm;
    }

    @Override
    protected RefreshChildTaskMessage createCompletedMessage() {
        DownloadTaskMessage dm = getDownloadTaskMessage(RefreshChildTaskMessage.COMPLETED);

        dm.setItemId(id);
        dm.setColumnName(localPathColumn);
        dm.setFullName(fullName);
        dm.setErrorCode(lastErrorCode);
        dm.setItemSource(syncSource);

        return dm;
    }

    public boolean suspend() {
        // A download task cannot be suspended
        return false;
    }

    public void cancel() {
        // A repeat call returns at once, so the downloader is cancelled at most once.
        if(cancelled){
            // nothing to do if already cancelled
            return;
        }
        // The flag is set before taking the lock. download() checks it before creating the
        // downloader and again after the transfer returns.
        cancelled = true;
        // cancel downloader
        synchronized (lock) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cancelling current download task");
            }
            if (downloader != null) {
                downloader.cancelCurrentDownload();
            }
        }
    }

    /**
     * Resuming runs the whole task again. download() then continues from the bytes already in the
     * temp file.
     */
    public void resume() {
        run();
    }

    public String toString() {
        return getId();
    }

    public String getId() {
        StringBuffer res = new StringBuffer(getClass().getSimpleName() + " from ");
        res.append(url).append(" to ").append(fullName);
        return res.toString();
    }

    /**
     * Refreshes item metadata if needed, i.e. if URL metadata is missing
     */
    protected void refreshItemMetadataIfNeeded() {
        // Refreshes only when the URL is null or empty. It ignores the result, so with a source
        // that cannot refresh, download() runs with the URL it has.
        if (StringUtil.isNullOrEmpty(url)) {
            // If the url is missing, refresh the metadata
            refreshItemMetadata();
        }
    }

    /**
     * Asks the sync source, if it is an ItemMetadataRefresher, to refresh the
     * item metadata and updates the url of this task with the refreshed value.
     * @return true if metadata was refreshed, false if refreshing is not supported.
     */
    protected boolean refreshItemMetadata() {
        boolean refreshResult = false;
        // With any other source the URL stays as it is and false is returned.
        if (syncSource instanceof ItemMetadataRefresher) {
            ItemMetadataRefresher itemMetadataRefresher = (ItemMetadataRefresher) syncSource;
            Tuple metadataRow = MediaMetadataUtils.retrieveItemTuple(id, metadata);
            metadataRow = itemMetadataRefresher.refreshItemMetadata(metadataRow);
            // Reads the URL from the refreshed row that the refresher returned, not from the
            // table.
            url = metadataRow.getStringField(metadata.getColIndexOrThrow(remoteUrlColumn));
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Refreshed URL = "+url);
            }
            refreshResult = true;
        }
        return refreshResult;
    }

    protected boolean download() throws Exception {
        // First of three cancellation checks: before any file work, before the transfer and after
        // it. Each sets ERROR_CODE_CANCELLED and returns false without throwing.
        if (cancelled) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Download got cancelled");
            }
            lastErrorCode = ERROR_CODE_CANCELLED;
            return false;
        }

        if (MISSING.equals(url)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Special marker \"___MISSING___\" was found");
            }
            lastErrorCode = 1007;
            throw new DownloadException("Remote URL must be restored after local removal", 0l, 403);
        }

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Start downloading component for id " + id +
                    " at " + StringUtil.hideSensitiveDataInUrl(url));
        }

        // First try to create the directory if non existing
        try {
            // Directory failures keep ERROR_CODE_GENERIC for the same reason: the throw is outside
            // the remapping catch.
            FileAdapter directory = new FileAdapter(targetDirectory);
            if (!directory.exists()) {
                directory.makeDirectory();
            }
        } catch(IOException ioe) {
            Log.error(TAG_LOG, "Problem in checking or creating base directory " + targetDirectory, ioe);
            lastErrorCode = ERROR_CODE_GENERIC;
            throw new DownloadException("Failed to create base directory", 0l, 0);
        }

        FileAdapter tempFile = null;
        FileAdapter file = null;
        OutputStream tempFileOs = null;
        boolean result = false;
        try {
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(id, metadata);
            // A missing row throws SyncException, which the DownloadException catch does not
            // handle. lastErrorCode keeps whatever value it already had.
            if (itemTuple == null) {
                Log.error(TAG_LOG, "Cannot open metadata table, item not found " + id);
                throw new SyncException(400, "Cannot download remote item (metadata access failure)");
            }

            // Only Gallavio media sync sources are subject to storage capacity constraints
            if (syncSource instanceof GallavioMediaSyncSource) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "This is a Gallavio media sync source");
                }

                GallavioMediaSyncSource source = (GallavioMediaSyncSource) syncSource;

                // Size to reserve. For a full item it is the row's "size" value. Previews and
                // thumbnails use fixed guesses. For any other column it is the current length of
                // the temp file, or 0 when isFacebookItem returns "omh".
                long expectedFileSize = 0;
                if ("item_path".equals(localPathColumn)) {
                    // If we're downloading an item, then take size from the item
                    expectedFileSize = itemTuple.getLongField(itemTuple.getColIndexOrThrow("size"));
                } else if ("preview_path".equals(localPathColumn)) {
                    // If we're downloading a preview, take a typical preview size
                    expectedFileSize = TYPICAL_PREVIEW_SIZE;
                } else if ("thumbnail_path".equals(localPathColumn)) {
                    // If we're downloading a thumbnail, take a typical thumbnail size
                    expectedFileSize = TYPICAL_THUMBNAIL_SIZE;
                } else {
                    // Since there is no way to determine the size before downloading,
                    // we use the current temporary file size as the expected one.
                    if (!"omh".equals(MediaMetadataUtils.isFacebookItem(itemTuple))) {
                        expectedFileSize = new File(tempFullName).length();
                    }
                }

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Expected (or assumed) file size: " + expectedFileSize);
                }

                try {
                    // A StorageLimitException sets ERROR_CODE_DEVICE_FULL. The download then
                    // either stops or continues, depending on stopsDownloadAtStorageLimit().
                    source.grantStorageSpaceFor(expectedFileSize, targetDirectory);
                } catch (StorageLimitException ex) {
                    // The local storage limit has been reached
                    lastErrorCode = ERROR_CODE_DEVICE_FULL;

                    if (stopsDownloadAtStorageLimit()) {
                        // We cause an explicit abort.
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Download has to be stopped because of local storage limit");
                        }
                        return false;
                    } else {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Download attempt continues notwithstanding local storage limit");
                        }
                    }
                }
            } else {
                Log.debug(TAG_LOG, "This is not a gallavio media sync source");
            }

            tempFile = new FileAdapter(tempFullName);
            // A non-zero size makes the downloader resume from that offset instead of starting
            // over.
            long downloadedSize = 0;
            if (tempFile.exists()) {
                downloadedSize = tempFile.getSize();
            }

           
            if (cancelled) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Download got cancelled");
                }
                lastErrorCode = ERROR_CODE_CANCELLED;
                return false;
            }

            synchronized (lock) {
                //http get binary file over network (a partial file is resumed)
                downloader = createHttpDownloader();
            }

            downloader.setDownloadListener(this);
            try {
                // Opened with true for the first attempt. The fallback after a failed resume opens
                // it again without that argument and downloads from the start.
                tempFileOs = tempFile.openOutputStream(true);
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Unable to open stream on device", ioe);
                // Code 2 maps to ERROR_CODE_GENERIC in the catch below.
                throw new DownloadException("Unable to open stream on device", 0l, 2);
            }

            if (downloadedSize == 0){
                downloader.download(url, tempFileOs);
            } else {
                try {
                    downloader.resume(url, tempFileOs, downloadedSize);
                } catch (ResumeException re) {
                    try {
                        // The stream opened for the resume is closed before the file is opened
                        // again.
                        tempFileOs.close();
                    } catch (IOException ioe) {
                        // Ignore
                    }
                    if (re.getHttpError() == 403) {
                        throw new DownloadException("Cannot resume download because url is forbidden", downloadedSize, 403);
                    }
                    tempFileOs = tempFile.openOutputStream();
                    downloader.download(url, tempFileOs);
                }
            }

            tempFile.close();

           
            if (cancelled) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Download got cancelled");
                }
                lastErrorCode = ERROR_CODE_CANCELLED;
                return false;
            }

            // Check item size. This check is not effective for previews and
            // thumbnails, as these are expected to be compressed
            if (isItemDownloadTask()) {
                long actualFileSize = new File(tempFullName).length();
                long expectedFileSize = itemTuple.getLongField(itemTuple.getColIndexOrThrow("size"));
                if (actualFileSize < expectedFileSize) {
                    // actual item size didn't reach the expected value, something
                    // went wrong.
                    Log.error(TAG_LOG, "Downloaded failed. File size is wrong: tempFileSize=" + actualFileSize + " expectedFileSize="+expectedFileSize);
                    lastErrorCode = ERROR_CODE_GENERIC;
                    return false;
                }
            }

            // Moved only after the size check, so the final path never receives a short item.
            boolean renamed = renameTempFile(tempFullName, fullName);
            if (renamed == false)  {
                Log.error(TAG_LOG, "Failed to rename file: " + tempFullName + " to " + fullName);
                lastErrorCode = ERROR_CODE_DEVICE_STORAGE_ERROR;

                /*
                 * Restore the item to its previous state, with the local path
                 * metadata missing.
                 */
                MediaMetadataUtils.restoreItemToRemote(itemTuple, metadata);

                return false;
            }
            file = new FileAdapter(fullName);

            try {
                metadata.open();
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Updating metadata with key " + id + " at column " + localPathColumn);
                }
                /*
                 * Set the local path only for OneMediaHub or Dropbox items, for
                 * previews and thumbnails, or for items with an owner.
                 */
                Tuple data = metadata.createNewRow(id);
                String owner = null;
                if (itemTuple.containsColumn("owner")) {
                    owner = itemTuple.getStringFieldOrNullIfUndefined(itemTuple.getColIndexOrThrow("owner"));
                }

                // Full items record their path only when the row belongs to OneMediaHub or Dropbox
                // or has an owner. Previews and thumbnails always record it.
                if(MediaMetadataUtils.isOneMediaHubItem(itemTuple) ||
                   MediaMetadataUtils.isDropboxItem(itemTuple) ||
                   !isItemDownloadTask() || (owner != null)) {
                    data.setField(metadata.getColIndexOrThrow(localPathColumn), "file://"+fullName);
                }

                data.setField(metadata.getColIndexOrThrow(remoteDirtyColumn), 0L);

                // If this is an item download task and the mime type is not in the
                // metadata, we assign a mime type retrieved from the file name extension.
                if (isItemDownloadTask()) {
                    // Guessed from the final name's extension. For example, a name ending in
                    // ".png" is looked up as "png".
                    String mime = itemTuple.getStringFieldOrNullIfUndefined(itemTuple.getColIndexOrThrow("mime"));
                    if(StringUtil.isNullOrEmpty(mime)) {
                        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
                        String extension = mimeTypeMap.getFileExtensionFromUrl(fullName);
                        mime = mimeTypeMap.getMimeTypeFromExtension(extension);
                        data.setField(data.getColIndexOrThrow("mime"), mime);
                    }
                }

                metadata.update(data);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot update metadata table, this item has failed and cannot be resumed", e);
                throw new SyncException(400, "Cannot download remote item (metadata update failure)");
            } finally {
                if (metadata != null) {
                    try {
                        metadata.close();
                    } catch (Exception e) {
                    }
                }
            }

            // Hook that runs only after the file is in place and the row is updated.
            downloadCompleted();
            result = true;
            return result;

        } catch (DownloadException e) {
            Log.error(TAG_LOG, "Download failed", e);
            if (e.getCode() == 403) {
                lastErrorCode = 1007;
            } else if (e.getCode() == 2) {
                lastErrorCode = ERROR_CODE_GENERIC;
            } else if (e.getCode() == 1) {
                lastErrorCode = ERROR_CODE_CANCELLED;
            } else if (e.getCode() == HttpConnectionAdapter.HTTP_NOT_FOUND) {
                lastErrorCode = ERROR_CODE_NOT_FOUND;
            } else {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
            throw e;
        } finally {
            // Runs on every exit, including the early returns for cancellation and storage limits,
            // so the streams and file handles are released.
            if (tempFileOs != null) {
                try {
                    tempFileOs.close();
                } catch (Exception e) {
                    //Silent handling on finally block
                }
            }
            if (tempFile != null) {
                try {
                    tempFile.close();
                } catch (Exception e) {
                    //Silent handling on finally block
                }
            }
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                    //Silent handling on finally block
                }
            }
        }
    }

    /**
     * This method sets whether the storage content capacity must stop the download
     * if it's reached.
     * By default it stops the download, subclasses can override this method and
     * return false to continue the download, even though the capacity is reached.
     *
     * @return true if storage capacity must stop the download, false otherwise.
     */
    protected boolean stopsDownloadAtStorageLimit() {
        // For download tasks, capacity limit is by default blocking
        return true;
    }

   
    /**
     * Joins the directory and name, adding the platform separator if needed, and adds ".jpg" to
     * any non-item file that lacks it. For example, "/sd/pics" and "a.png" with "thumbnail_path"
     * give "/sd/pics/a.png.jpg".
     */
    private String getFileFullName(String fileName, String directory) {
        StringBuffer fullname = new StringBuffer(directory);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "get file full name from " + fileName + " directory: " + directory);
        }
        String fileSeparator = String.valueOf(FileAdapter.getFileSeparator());
        if (directory != null && !directory.endsWith(fileSeparator)) {
            fullname.append(fileSeparator);
        }
        fullname.append(fileName);
        if(!"item_path".equals(localPathColumn) && !fullname.toString().endsWith(".jpg")) {
            fullname.append(".jpg");
        }
        return fullname.toString();
    }

   
    /**
     * Adds the item id and a "part__" suffix so that items sharing a file name do not share a temp
     * file. For example, "/tmp", "a.png" and id 42 give "/tmp/a.png.42.part__". The directory must
     * not be null.
     */
    private String getTempFullName(String fileName, String directory) {
        StringBuffer res = new StringBuffer(directory);
        String fileSeparator = String.valueOf(FileAdapter.getFileSeparator());
        if (!directory.endsWith(fileSeparator)) {
            res.append(fileSeparator);
        }
        res.append(fileName).append(".").append(id).append(".part__");
        return res.toString();
    }

    /**
     * Tries a direct rename when both paths are on the same storage, and copies the file otherwise
     * or when the rename fails. SelfUpdatesHandler is told when the update starts, and the finally
     * block always tells it when it ends, whichever way the method returns.
     */
    protected boolean renameTempFile(String tempFileName, String destFileName) throws IOException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Renaming " + tempFileName + " to " + destFileName +
                    " check if them belong to the same storage: "+
                    PlatformFactory.createFileSystemInfo().belongToSameStorage(tempFileName, destFileName));
        }
        SelfUpdatesHandler.getInstance().selfUpdateStarted(destFileName);
        try {
            // Check if rename is possible on this storage. If not, use the hidden
            // file and rename through copy mechanism.
            if (PlatformFactory.createFileSystemInfo().belongToSameStorage(tempFileName, destFileName) == false) {
                return renameThroughCopy(tempFileName, destFileName);
            }
            FileAdapter tempFile = new FileAdapter(tempFileName);
            // A missing temp file returns false without trying the copy.
            if (!tempFile.exists()) {
                Log.error(TAG_LOG, "Cannot rename missing file");
                return false;
            }

            FileAdapter existingFile = new FileAdapter(destFileName);
            if (existingFile.exists()) {
                Log.info(TAG_LOG, "Rename may fail as target file already exists " + destFileName);
            }
            boolean result = tempFile.rename(destFileName);
            if(!result) {
                Log.info(TAG_LOG,"failed rename, we try to rename trough a copy");
            }
            if (result == false) {
                return renameThroughCopy(tempFileName, destFileName);
            }
            return result;
        } finally {
            SelfUpdatesHandler.getInstance().selfUpdateEnded(destFileName);
        }
    }

    
    /**
     * Copies into a hidden file beside the destination and then renames it, so the final name
     * appears only once the copy is complete. Any exception is logged and gives false.
     */
    private boolean renameThroughCopy(String sourceFileName, String destFileName) {
        boolean result = false;
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Copying " + sourceFileName + " to " + destFileName);
            }
            String hiddenFileName = getHiddenFilePath(destFileName);

            FileAdapter src = new FileAdapter(sourceFileName);
            FileAdapter dst = new FileAdapter(hiddenFileName);

            InputStream srcFileIs = src.openInputStream();
            OutputStream dstFileOs = dst.openOutputStream();

            byte[] buf = new byte[1024];
            int len;
            // Copies 1024 bytes at a time until read returns 0 or -1.
            while ((len = srcFileIs.read(buf)) > 0) {
                dstFileOs.write(buf, 0, len);
            }

            srcFileIs.close();
            dstFileOs.close();

            // Now rename the hidden file to the final one; the source is kept if that fails
            if (!dst.rename(destFileName)) {
                Log.error(TAG_LOG, "Failed to rename hidden copy to " + destFileName);
                // The hidden copy is removed and the source is kept, so a later attempt can still
                // use the partial file.
                dst.delete();
                return false;
            }

            // Now delete the source file
            src.delete();
            result = true;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to rename file through copy", e);
        }
        return result;
    }

    /**
     * Puts a dot in front of the last path segment. For example, "/sd/pics/a.jpg" becomes
     * "/sd/pics/.a.jpg". A path with no separator makes substring throw, and renameThroughCopy
     * turns that into false.
     */
    private String getHiddenFilePath(String filePath) {
        int slashIdx = filePath.lastIndexOf(FileAdapter.getFileSeparator());

        String path = filePath.substring(0, slashIdx);
        String fileName = filePath.substring(slashIdx + 1);

        // Just put a dot before the file name so that it is a hidden file
        fileName = "." + fileName;

        return path + FileAdapter.getFileSeparator() + fileName;
    }

    


   
    /**
     * Empty hook that subclasses can override. It is called only after a successful download and
     * metadata update.
     */
    protected void downloadCompleted(){
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "downloadCompleted");
        }
    }

    // ------------------ Implements HttpDownloader.DownloadListener ---------------------

    public void downloadEnded(long size) {
        // Always notifies at the end, with the final size against the total from downloadStarted.
        if (progressListener != null) {
            Progress progress = new Progress(size, targetSize);
            progressListener.notifyProgress(progress);
        }
    }

    public void downloadProgress(long downloadedsofar) {
        // Notify only when the percentage changes
        if (progressListener != null) {
            Progress progress = new Progress(downloadedsofar, targetSize);
            // Notifies only when the percentage changes, which keeps notification calls few on
            // large files.
            if (progress.getPercentage() != lastPercentageCompleted) {
                lastPercentageCompleted = progress.getPercentage();
                progressListener.notifyProgress(progress);
            }
        }
    }

    public void downloadStarted(long totalSize) {
        // Stores the total that downloadProgress and downloadEnded use to compute percentages. It
        // must arrive before they do for the percentages to be meaningful.
        this.targetSize = totalSize;
    }


    /**
     * Get the URL of this download task.
     * @return the URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get the file name (without path) of the file to download
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Get the target directory (without file name) where the file is downloaded.
     * This path does not include the tempFileName!
     * @return the target directory
     */
    public String getTargetDirectory() {
        return targetDirectory;
    }
    /**
     * Get the temp directory for the partial download.
     * @return the temp directory
     */
    public String getTempDirectory() {
        return tempDirectory;
    }
}
