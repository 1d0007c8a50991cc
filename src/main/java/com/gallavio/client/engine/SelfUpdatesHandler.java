package com.gallavio.client.engine;

import com.gallavio.util.Log;
import com.gallavio.util.Semaphore;

import java.util.Hashtable;

/**
 * This is an object that handles file system self updates.
 * It is used to avoid reacting to a change that it is due to an update initiated
 * by the engine itself.
 * When items are downloaded from the server, the client updates them locally,
 * making the file monitor detect a change. What we want to avoid is detecting
 * such changes as "local changes" to be uploaded back to the server.
 * So the client, right before updating an item calls selfUpdateStarted and as
 * soon as the update is completed it calls selfUpdateEnded. As long as the
 * state is "started" then isSelfUpdate will always return true.
 * After that the client should call isSelfUpdate and pass as parameter
 * the timestamp of an item that it is checking for local updates. If a self
 * update has been performed after that timestamp, then isSelfUpdate will return
 * true, false otherwise.
 *
 */
public class SelfUpdatesHandler {

    private static SelfUpdatesHandler instance;

    private final static String TAG_LOG = SelfUpdatesHandler.class.getSimpleName();

    /**
     * Keys are lower-cased file paths, so paths differing only in case share one entry. Each value
     * is either Long.MAX_VALUE while an update is in progress, or the time it ended.
     */
    private final Hashtable<String, Long> operations = new Hashtable<String, Long>();

    private Semaphore renameSemaphore = new Semaphore();

    /**
     * Private constructor: only getInstance() creates the instance.
     */
    private SelfUpdatesHandler() {
    }

    /**
     * Returns the singleton instance of the self updates handler.
     *
     * @return the self updates handler
     */
    public static synchronized SelfUpdatesHandler getInstance() {
        if (instance == null) {
            instance = new SelfUpdatesHandler();
        }
        return instance;
    }

    /**
     * Notifies that a self update has started. The caller specifies the file
     * whose update is being performed.
     *
     * @param filePath the file being updated
     */
    public void selfUpdateStarted(String filePath) {
        // Use a max long value, so we are sure that after the update, it will
        // mark as self updated any file whose last update is before this marker
        long ts = Long.MAX_VALUE;
        // MAX_VALUE beats any lastUpdate, so while the update runs every change to the file counts
        // as a self update.
        putTimestamp(filePath, ts);
    }

    /**
     * Notifies that a self update has ended for the specified file.
     *
     * @param filePath the file that was updated
     */
    public void selfUpdateEnded(String filePath) {
        // Use the current timestamp as marker. Any timestamp of a file from
        // the scanner before this one can be flagged as a self update
        long ts = System.currentTimeMillis();
        // Overwrites the MAX_VALUE marker. From now on, only file timestamps strictly earlier than
        // this moment are treated as self updates.
        putTimestamp(filePath, ts);
    }

    private void putTimestamp(String filePath, long ts) {
        synchronized(operations) {
            operations.put(filePath.toLowerCase(), ts);
        }
    }

    /**
     * Checks if the update done on the specified file is self. This is done
     * by comparing the last time the engine performed an operation on that
     * file. If the engine operated on that file after the last update of the
     * file itself (expressed as lastUpdate), then we can assume that this is
     * a self update.
     *
     * @param filePath the path of the file to be checked
     * @param lastUpdate the update time of the file
     *
     * @return true if the engine performed an operation on the file after the
     *         lastUpdate parameter passed, false otherwise
     */
    public boolean isSelfUpdate(String filePath, long lastUpdate) {
        boolean selfUpdate = false;
        // A lastUpdate of zero or less is never a self update, even during an update in progress.
        if (lastUpdate > 0) {
            synchronized(operations) {
                Long ts = operations.get(filePath.toLowerCase());
                if (ts != null) {
                    // Strictly greater: a file changed in the same millisecond the update ended
                    // counts as a user change.
                    if (ts > lastUpdate) {
                        selfUpdate = true;
                    }
                }
            }
        }
        return selfUpdate;
    }

    public Semaphore getRenameSemaphore() {
        return renameSemaphore;
    }

    /**
     * Drops all markers, including ones for updates still in progress.
     */
    public void reset() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Resetting self updates cache");
        }
        synchronized(operations) {
            operations.clear();
        }
    }
}
