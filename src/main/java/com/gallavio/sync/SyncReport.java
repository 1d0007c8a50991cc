package com.gallavio.sync;

import java.util.Enumeration;
import java.util.Vector;

/**
 * What one sync session of a source did: items sent and received per kind, items that failed,
 * the keys of the received items and the final status (128 means success).
 */
public class SyncReport {

    public static final int STATUS_SUCCESS = 128;

    private final String remoteUri;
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
        if (key != null) {
            receivedItemsIds.addElement(key);
        }
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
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
