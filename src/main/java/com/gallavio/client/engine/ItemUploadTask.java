/*
 * Sends one item's file content to the server over repeated HTTP POSTs and records the outcome in
 * the item's metadata row. The run method first checks, in order, that the item exists, that the
 * bandwidth saver allows the transfer, that the content is not already uploaded, that a guid and
 * path are set and that the file exists; only then does it enter the chunk loop. The acknowledged
 * byte count lives on the task instance, so a rescheduled run of the same task continues where the
 * server stopped. The outcome is kept in lastErrorCode and uploadStatus, which the reschedule
 * methods, the completed message and the source report read. cancel may come from another thread:
 * it aborts the request in flight under the shared lock.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.ConfigurationBasedHttpConnectionFactory;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.OperationsRegistry;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Uploads the content of an item whose metadata the server already has (the item has a guid and
 * the upload content status 3, pending). The file is sent in chunks to
 * "/sapi/upload/&lt;remote uri&gt;?action=save&amp;id=&lt;guid&gt;", each chunk with its
 * Content-Range. The server answers 206 with a "Range: bytes=0-&lt;last&gt;" header while the
 * content is incomplete and 200 with the item status once it has all of it. After a break (network
 * error, cancel) the task resumes from the last byte the server acknowledged. The item then gets
 * the upload status 2 (uploaded) or 4 (under validation).
 */
public class ItemUploadTask extends ItemTask {

    private static final String TAG_LOG = ItemUploadTask.class.getSimpleName();

    /**
     * Size of the chunks the content is sent in.
     */
    protected static final int CHUNK_SIZE = 256 * 1024;

    /**
     * Used only when handing a completed upload to ItemUploadStatusManager.
     */
    private final Table excludedMetadata;
    private final Controller controller;
    private final Configuration configuration;
    private final RescheduleStrategyProvider rescheduleStrategyProvider;
    /**
     * Both this and the strategy provider must be non-null for the bandwidth check to apply;
     * otherwise every transfer is allowed.
     */
    private final BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy;

    protected int lastErrorCode = ERROR_CODE_NONE;
    /**
     * Stays -1 unless a final upload status is reached; it is reset at the start of each run.
     */
    private long uploadStatus = -1;
    // The number of bytes the server acknowledged so far
    private long uploadedBytes = 0;
    /**
     * Non-null only while a request is open, so that cancel can abort it.
     */
    private HttpConnectionAdapter connection;

    public ItemUploadTask(Long id, Table metadata, Table excludedMetadata, Controller controller) {
        // Uses the default reschedule strategy and no transfer policy, so the bandwidth check
        // always passes.
        this(id, metadata, excludedMetadata, controller, new DefaultRescheduleStrategyProvider(), null);
    }

    /**
     * @param networkTransferPolicy the networks the upload may use; null for any
     */
    public ItemUploadTask(Long id, Table metadata, Table excludedMetadata, Controller controller,
                          RescheduleStrategyProvider rescheduleStrategyProvider,
                          BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        super(id, metadata);
        this.excludedMetadata = excludedMetadata;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.rescheduleStrategyProvider = rescheduleStrategyProvider;
        this.networkTransferPolicy = networkTransferPolicy;
    }

    public void run() {
        // Starts as a failure so that any exit that sets no other code counts as generic failure.
        lastErrorCode = ERROR_CODE_GENERIC;
        uploadStatus = -1;
        if (cancelled) {
            lastErrorCode = ERROR_CODE_CANCELLED;
            return;
        }
        // A missing row is final: INVALID_ID is not a network error, so the task is not
        // rescheduled.
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
        if (item == null) {
            Log.error(TAG_LOG, "Cannot upload item, it is not in the table: " + id);
            lastErrorCode = ERROR_CODE_INVALID_ID;
            return;
        }
        if (!isTransferAllowed(item)) {
            // Held by the bandwidth saver: the executor runs it again once the network allows it
            lastErrorCode = ERROR_CODE_NETWORK;
            return;
        }
        // An item already marked complete counts as a success and no request is made.
        Long status = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("upload_content_status"));
        if (status != null && status.longValue() == MediaMetadata.ITEM_COMPLETELY_UPLOADED) {
            // Nothing left to send
            uploadStatus = MediaMetadata.ITEM_COMPLETELY_UPLOADED;
            lastErrorCode = ERROR_CODE_NONE;
            return;
        }
        String guid = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("guid"));
        String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        // An empty guid fails just like a missing one, since the guid is the id in the upload URL.
        if (StringUtil.isNullOrEmpty(guid) || path == null) {
            Log.error(TAG_LOG, "Cannot upload item without guid or local path: " + id);
            lastErrorCode = ERROR_CODE_INVALID_ID;
            return;
        }
        File file = new File(MediaMetadataUtils.removeFileProtocolFromPath(path));
        if (!file.isFile()) {
            Log.error(TAG_LOG, "Cannot upload item, file not found: " + file.getPath());
            lastErrorCode = ERROR_CODE_NOT_FOUND;
            return;
        }
        String mime = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("mime"));
        if (StringUtil.isNullOrEmpty(mime)) {
            mime = "application/octet-stream";
        }
        try {
            upload(file, guid, mime);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Item upload interrupted at byte " + uploadedBytes, e);
            // An I/O error caused by a cancel counts as a cancellation; any other becomes a
            // network error, the only kind that is rescheduled.
            lastErrorCode = cancelled ? ERROR_CODE_CANCELLED : ERROR_CODE_NETWORK;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Item upload failed", e);
            // Any other exception, such as a failed metadata update, is generic and is not
            // retried.
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    private void upload(File file, String guid, String mime) throws Exception {
        long total = file.length();
        targetSize = total;
        // If the file has shrunk since the last run, the saved offset would fall past its end, so
        // the upload restarts from byte 0.
        if (uploadedBytes > total) {
            uploadedBytes = 0;
        }
        String url = StringUtil.extractAddressFromUrl(configuration.getSyncUrl()) + "/sapi/upload/"
                + syncSource.getConfig().getRemoteUri() + "?action=save&id=" + guid;
        // Allows one fresh login per upload; a second 401 falls through to the error branch below.
        boolean loggedIn = false;
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            while (true) {
                if (cancelled) {
                    lastErrorCode = ERROR_CODE_CANCELLED;
                    return;
                }
                // Example: with total 600000 and 524288 bytes acknowledged, len is 75712; once
                // everything is acknowledged, len is 0.
                int len = (int) Math.min(CHUNK_SIZE, total - uploadedBytes);
                byte[] chunk = new byte[len];
                // Reads from the acknowledged offset, so a resent chunk (after a login or a
                // resume) matches what the server expects next.
                in.seek(uploadedBytes);
                in.readFully(chunk);

                HttpConnectionAdapter conn = openConnection(url, mime, total, len);
                String body;
                int code;
                String range;
                try {
                    // The code, the Range header and the body are all read before the connection
                    // is closed in the finally block.
                    conn.execute(new java.io.ByteArrayInputStream(chunk), len);
                    code = conn.getResponseCode();
                    range = conn.getResponseHeader("Range");
                    body = readBody(conn);
                } finally {
                    closeConnection(conn);
                }

                if (code == HttpConnectionAdapter.HTTP_UNAUTHORIZED && !loggedIn) {
                    // The session expired: log in again and send the chunk again
                    new SapiSyncHandler(configuration).login();
                    loggedIn = true;
                    continue;
                }
                if (code == HttpConnectionAdapter.HTTP_PARTIAL) {
                    // No Range header: the server has none of the content yet
                    long acknowledged = Math.max(0, parseRangeEnd(range) + 1);
                    // Without this check a server that accepts nothing would be sent the same
                    // chunk forever.
                    if (acknowledged == uploadedBytes) {
                        // The server did not take the chunk
                        Log.error(TAG_LOG, "Upload not progressing at byte " + uploadedBytes);
                        lastErrorCode = ERROR_CODE_GENERIC;
                        return;
                    }
                    // The item is marked partial only at its first progress from zero, not on
                    // every chunk.
                    if (uploadedBytes == 0 && acknowledged > 0) {
                        setItemUploadStatus(MediaMetadata.ITEM_PARTIALLY_UPLOADED);
                    }
                    // The server's count always wins, even if it is below what was sent, and the
                    // next chunk starts there.
                    uploadedBytes = acknowledged;
                    notifyProgress(uploadedBytes, total);
                    continue;
                }
                if (code == HttpConnectionAdapter.HTTP_OK) {
                    // A 200 can still carry an error object in its body, which is then treated as
                    // a refusal.
                    String error = getErrorCode(body);
                    if (error == null) {
                        uploadedBytes = total;
                        notifyProgress(total, total);
                        String status = getItemStatus(body);
                        // Any status other than not-yet-validated, including a missing one,
                        // records the item as completely uploaded.
                        uploadCompleted(GallavioMediaSyncSource.ITEM_STATUS_NOT_YET_VALIDATED.equals(status) ? MediaMetadata.ITEM_NOT_YET_VALIDATED : MediaMetadata.ITEM_COMPLETELY_UPLOADED);
                    } else {
                        uploadRefused(error);
                    }
                    return;
                }
                if (code == HttpConnectionAdapter.HTTP_PAYMENT_REQUIRED) {
                    lastErrorCode = ERROR_CODE_PAYMENT_REQUIRED;
                } else if (code == HttpConnectionAdapter.HTTP_NOT_FOUND) {
                    lastErrorCode = ERROR_CODE_NOT_FOUND;
                } else if (code >= HttpConnectionAdapter.HTTP_INTERNAL_ERROR) {
                    lastErrorCode = ERROR_CODE_NETWORK;
                } else {
                    // Other codes, such as a second 401, are mapped from the body's error code
                    // when one is present.
                    String error = getErrorCode(body);
                    if (error != null) {
                        uploadRefused(error);
                    } else {
                        lastErrorCode = ERROR_CODE_GENERIC;
                    }
                }
                Log.error(TAG_LOG, "Upload failed with HTTP status " + code + " " + body);
                return;
            }
        } finally {
            in.close();
        }
    }

    private HttpConnectionAdapter openConnection(String url, String mime, long total, int len) throws IOException {
        // A new connection is made for each chunk and each login retry.
        HttpConnectionAdapter conn = new ConfigurationBasedHttpConnectionFactory(configuration,
                controller.getCustomization()).createHttpConnection();
        // Shares the lock with cancel: either cancel sees this connection and aborts it, or this
        // sees the flag and throws, which run treats as a cancel.
        synchronized (lock) {
            if (cancelled) {
                throw new IOException("Upload cancelled");
            }
            connection = conn;
        }
        conn.open(url);
        conn.setRequestMethod(HttpConnectionAdapter.POST);
        conn.setRequestHeader("Content-Type", mime);
        // The full file size goes with every chunk, not just the chunk's length.
        conn.setRequestHeader("x-gallavio-file-size", String.valueOf(total));
        // With len 0 no Content-Range is sent, and the POST carries an empty body.
        if (len > 0) {
            conn.setRequestHeader("Content-Range", "bytes " + uploadedBytes + "-"
                    + (uploadedBytes + len - 1) + "/" + total);
        }
        return conn;
    }

    private void closeConnection(HttpConnectionAdapter conn) {
        // Cleared before closing so a late cancel does not act on a connection already closed.
        synchronized (lock) {
            connection = null;
        }
        try {
            conn.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns null when there is no stream or reading fails; otherwise it decodes the bytes as
     * UTF-8.
     */
    private static String readBody(HttpConnectionAdapter conn) {
        try {
            InputStream is = conn.openInputStream();
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the last byte of a "bytes=0-&lt;last&gt;" range, or -1
     */
    private static long parseRangeEnd(String range) {
        if (range == null) {
            return -1;
        }
        // Takes the text after the last dash, so "bytes=0-1023" gives 1023; anything that does not
        // parse gives -1.
        int dash = range.lastIndexOf('-');
        try {
            return Long.parseLong(range.substring(dash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String getErrorCode(String body) {
        try {
            // A null or non-JSON body ends in the catch block and yields null, the same as a body
            // without an error.
            JSONObject json = new JSONObject(body);
            if (json.has("error")) {
                return json.getJSONObject("error").getString("code");
            }
        } catch (Exception e) {
        }
        return null;
    }

    private static String getItemStatus(String body) {
        try {
            JSONObject json = new JSONObject(body);
            // Returns the "status" of the "data" object, or null when there is no data object.
            JSONObject data = json.optJSONObject("data");
            return data != null ? data.optString("status") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The server refused the content: MED-1007 means the user's storage is full, MED-1017 that the
     * content is accepted but must be validated.
     */
    private void uploadRefused(String errorCode) {
        Log.error(TAG_LOG, "Server refused item content: " + errorCode);
        if ("MED-1007".equals(errorCode)) {
            lastErrorCode = ERROR_CODE_SERVER_FULL;
            // As for refused metadata (SelectiveUploadTask): sync status 2 marks the item as not
            // uploaded for lack of server space
            Tuple updated = metadata.createNewRow(id);
            updated.setField(metadata.getColIndexOrThrow("sync_status"), 2L);
            MediaMetadataUtils.updateItem(updated, metadata);
        } else if ("MED-1017".equals(errorCode)) {
            uploadCompleted(MediaMetadata.ITEM_NOT_YET_VALIDATED);
        } else if ("HTTP-402".equals(errorCode)) {
            // Treated the same as an HTTP 402 response.
            lastErrorCode = ERROR_CODE_PAYMENT_REQUIRED;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    private void uploadCompleted(long status) {
        // Setting the offset back to 0 means a later run of this task starts from the first byte.
        uploadedBytes = 0;
        uploadStatus = status;
        lastErrorCode = ERROR_CODE_NONE;
        Tuple updated = metadata.createNewRow(id);
        updated.setField(metadata.getColIndexOrThrow("upload_content_status"), status);
        updated.setField(metadata.getColIndexOrThrow("dirty_content"), 0L);
        // Clears the dirty flag and the sync status along with setting the final content status.
        updated.setField(metadata.getColIndexOrThrow("sync_status"), 0L);
        MediaMetadataUtils.updateItem(updated, metadata);
        if (syncSource instanceof GallavioMediaSyncSource) {
            new ItemUploadStatusManager().manageItemUploadStatus(id, status, metadata, excludedMetadata,
                    (GallavioMediaSyncSource) syncSource);
        }
    }

    private void setItemUploadStatus(long status) {
        // Writes only the content status, leaving the other columns as they are.
        Tuple updated = metadata.createNewRow(id);
        updated.setField(metadata.getColIndexOrThrow("upload_content_status"), status);
        MediaMetadataUtils.updateItem(updated, metadata);
    }

    private void notifyProgress(long sent, long total) {
        // Listeners hear only when the whole percentage changes; with a total of 0, nothing is
        // sent.
        if (progressListener != null && total > 0) {
            Progress progress = new Progress(sent, total);
            if (progress.getPercentage() != lastPercentageCompleted) {
                lastPercentageCompleted = progress.getPercentage();
                progressListener.notifyProgress(progress);
            }
        }
    }

    /**
     * Only network errors are retried, with the task's reschedule strategy.
     */
    @Override
    public long getNextSuggestedRescheduleTime(int attempt, Throwable t) {
        // Returns -1 (no reschedule) when cancelled, when no provider is set, or for any error
        // other than a network error.
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK && !cancelled) {
            return rescheduleStrategyProvider.computeNextRescheduleTime(attempt);
        }
        return -1;
    }

    @Override
    public RescheduleStrategyProvider.Strategy getNextRescheduleStrategy() {
        // While the bandwidth saver allows the transfer, retries are timed; otherwise the task
        // waits for the network to change.
        return isTaskGoingToExecute()
                ? RescheduleStrategyProvider.Strategy.TIME_RESCHEDULE_STRATEGY
                : RescheduleStrategyProvider.Strategy.BANDWIDTH_RESCHEDULE_STRATEGY;
    }

    /**
     * @return false while the bandwidth saver keeps this upload from running
     */
    @Override
    public boolean isTaskGoingToExecute() {
        if (networkTransferPolicy == null || rescheduleStrategyProvider == null) {
            return true;
        }
        // Reads the row again so the check uses the item's current size; a deleted item gives
        // false.
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(id, metadata);
        return tuple != null && isTransferAllowed(tuple);
    }

    private boolean isTransferAllowed(Tuple item) {
        return networkTransferPolicy == null || rescheduleStrategyProvider == null
                || rescheduleStrategyProvider.isTaskGoingToExecute(MediaMetadataUtils.getItemSize(item),
                        networkTransferPolicy);
    }

    @Override
    public void onTaskCompleted() {
        super.onTaskCompleted();
        // Frees the registration only after the base completion work, so a new upload of the item
        // can be registered.
        deregisterItemUploadOperation();
    }

    /**
     * Frees the upload registration of the item, so that another upload of it can start.
     */
    public void deregisterItemUploadOperation() {
        if (syncSource != null) {
            OperationsRegistry.getInstance().deregisterOperation("upload", syncSource.getName(), id);
        }
    }

    public void cancel() {
        // Set before taking the lock so that an openConnection waiting on it sees the cancel.
        cancelled = true;
        synchronized (lock) {
            if (connection != null) {
                // Aborting the request makes the chunk loop fail with an I/O error, which run
                // records as a cancellation.
                connection.cancelOperation();
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFailed() {
        // Any code other than NONE counts, including a cancel or an item missing from the table.
        return lastErrorCode != ERROR_CODE_NONE;
    }

    public boolean isFailedForceRetry() {
        // Never asks for a forced retry; rescheduling depends only on
        // getNextSuggestedRescheduleTime.
        return false;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public void updateSourceReport(GallavioSourceReport report) {
        // Reports -1 as the status when the run reached no final status.
        report.addUploadResult(String.valueOf(id), uploadStatus, isFailed());
    }

    private UploadTaskMessage createMessage(int code) {
        // Every message carries this task, the item id and the source.
        UploadTaskMessage message = new UploadTaskMessage(code, this);
        message.setItemId(id);
        message.setItemSource(syncSource);
        return message;
    }

    @Override
    protected RefreshChildTaskMessage createScheduledMessage() {
        return createMessage(RefreshChildTaskMessage.SCHEDULED);
    }

    @Override
    protected RefreshChildTaskMessage createStartedMessage() {
        return createMessage(RefreshChildTaskMessage.STARTED);
    }

    @Override
    protected RefreshChildTaskMessage createRestartedMessage() {
        return createMessage(RefreshChildTaskMessage.RESTARTED);
    }

    @Override
    protected RefreshChildTaskMessage createCompletedMessage() {
        UploadTaskMessage message = createMessage(RefreshChildTaskMessage.COMPLETED);
        // Only the completed message carries the error code and the upload status.
        message.setErrorCode(lastErrorCode);
        message.setUploadStatus(uploadStatus);
        return message;
    }

    public String toString() {
        return getId();
    }

    /**
     * Two upload tasks of the same item of the same table have the same id.
     */
    public String getId() {
        // Two uploads of one item collide on this id; with no table, the name part is empty.
        return "ItemUploadTask " + (metadata != null ? metadata.getName() : "") + " " + id;
    }
}
