package com.gallavio.sync;

import com.gallavio.platform.HttpConnectionForbiddenWhileRoamingException;
import com.gallavio.sync.client.StorageLimitException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * What one sync session of a source did: items sent and received per kind, items that failed,
 * the keys of the received items and the final status (128 means success).
 */
public class SyncReport {

    /**
     * The status values that SyncReport uses for success and for an error with no more specific
     * code.
     */
    public static final int STATUS_SUCCESS = 128;
    public static final int STATUS_FAILURE = 149;

    private final String remoteUri;
    /**
     * Starts as success; only setStatusCode and setError change it, so a report whose sync threw
     * nothing keeps 128.
     */
    private int statusCode = STATUS_SUCCESS;

    private int sentAdd, sentReplace, sentDelete;
    private int receivedAdd, receivedReplace, receivedDelete;
    private int sentErrors, receivedErrors;
    private final Vector<String> receivedItemsIds = new Vector<String>();

    public SyncReport(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    /**
     * Counts an item sent to the server with the given state; failed items count as errors.
     */
    public void addSentItem(char state, boolean ok) {
        // A failed item counts only as an error, whatever its state. A successful item with a
        // state other than N, U or D is not counted anywhere.
        if (!ok) {
            sentErrors++;
        } else if (state == 'N') {
            sentAdd++;
        } else if (state == 'U') {
            sentReplace++;
        } else if (state == 'D') {
            sentDelete++;
        }
    }

    /**
     * Counts an item received from the server with the given state and local key.
     */
    public void addReceivedItem(char state, String key, boolean ok) {
        // A failed item adds to the error count only; its key is not kept.
        if (!ok) {
            receivedErrors++;
            return;
        }
        if (state == 'N') {
            receivedAdd++;
        } else if (state == 'U') {
            receivedReplace++;
        } else if (state == 'D') {
            receivedDelete++;
        }
        // Keys are kept for every successful item, deleted ones too.
        if (key != null) {
            receivedItemsIds.addElement(key);
        }
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Sets the status that the report's readers take for the error that ended the sync: 146 a
     * connection the roaming saver refused, 154 the device storage full, and for the SyncException
     * codes 155 not supported (6), 156 SD card missing (7), 158 local storage or metadata table
     * error (9, 10), 157 payment required (402), 130 forbidden (403), 143 no connection (406),
     * 153 server full (418); anything else is a failure.
     */
    public void setError(Throwable error) {
        // The whole cause chain is searched, so a roaming refusal or a full storage still gives
        // its own status when another exception wraps it. These two win over any SyncException
        // code.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof HttpConnectionForbiddenWhileRoamingException) {
                statusCode = 146;
                return;
            } else if (t instanceof StorageLimitException) {
                statusCode = 154;
                return;
            }
        }
        // An error that is not a SyncException is handled as code 400, so it always ends as
        // STATUS_FAILURE.
        switch (error instanceof SyncException ? ((SyncException) error).getCode() : 400) {
            case 6:   statusCode = 155; break;
            case 7:   statusCode = 156; break;
            case 9:
            case 10:  statusCode = 158; break;
            case 402: statusCode = 157; break;
            case 403: statusCode = 130; break;
            case 406: statusCode = 143; break;
            case 418: statusCode = 153; break;
            default:  statusCode = STATUS_FAILURE;
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public int getSentAddNumber() {
        return sentAdd;
    }

    public int getSentReplaceNumber() {
        return sentReplace;
    }

    public int getSentDeleteNumber() {
        return sentDelete;
    }

    public int getReceivedAddNumber() {
        return receivedAdd;
    }

    public int getReceivedReplaceNumber() {
        return receivedReplace;
    }

    public int getReceivedDeleteNumber() {
        return receivedDelete;
    }

    public int getNumberOfSentItemsWithError() {
        return sentErrors;
    }

    public int getNumberOfReceivedItemsWithError() {
        return receivedErrors;
    }

    public Enumeration getReceivedItemsIds() {
        return receivedItemsIds.elements();
    }

    public String toString() {
        return "SyncReport[" + remoteUri + " status=" + statusCode
                + " sent=" + sentAdd + "/" + sentReplace + "/" + sentDelete
                + " received=" + receivedAdd + "/" + receivedReplace + "/" + receivedDelete + "]";
    }
}
