/*
 * Merges the reports of successive sessions of one source into a single report. The constructor
 * records the first report and takes its remote URI. addSyncReport appends later reports. Every
 * getter walks the list in the order the reports were added: counters are summed, received keys
 * are concatenated, and the status comes from the last report appended.
 */
package com.gallavio.sync;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The reports of several sessions of the same source seen as one: counts are summed, the status
 * is the one of the latest session.
 */
public class MultipleSyncReport extends SyncReport {

    /**
     * Never empty, since the constructor adds the first report; this keeps lastElement from
     * throwing in getStatusCode.
     */
    private final Vector<SyncReport> reports = new Vector<SyncReport>();

    public MultipleSyncReport(SyncReport first) {
        super(first.getRemoteUri());
        reports.addElement(first);
    }

    public void addSyncReport(SyncReport report) {
        reports.addElement(report);
    }

    /**
     * A failed first session followed by a successful one reports 128, because only the latest
     * status counts.
     */
    public int getStatusCode() {
        return reports.lastElement().getStatusCode();
    }

    /**
     * Sessions that sent 3 and 2 new items give 5.
     */
    public int getSentAddNumber() {
        int n = 0;
        for (SyncReport r : reports) {
            n += r.getSentAddNumber();
        }
        return n;
    }

    public int getSentReplaceNumber() {
        int n = 0;
        for (SyncReport r : reports) {
            n += r.getSentReplaceNumber();
        }
        return n;
    }

    public int getSentDeleteNumber() {
        int n = 0;
        for (SyncReport r : reports) {
            n += r.getSentDeleteNumber();
        }
        return n;
    }

    public int getReceivedAddNumber() {
        int n = 0;
        for (SyncReport r : reports) {
            n += r.getReceivedAddNumber();
        }
        return n;
    }

    public int getReceivedReplaceNumber() {
        int n = 0;
        for (SyncReport r : reports) {
            n += r.getReceivedReplaceNumber();
        }
        return n;
    }

    public int getReceivedDeleteNumber() {
        int n = 0;
        for (SyncReport r : reports) {
            n += r.getReceivedDeleteNumber();
        }
        return n;
    }

    public int getNumberOfSentItemsWithError() {
        int n = 0;
        for (SyncReport r : reports) {
            n += r.getNumberOfSentItemsWithError();
        }
        return n;
    }

    public int getNumberOfReceivedItemsWithError() {
        int n = 0;
        for (SyncReport r : reports) {
            n += r.getNumberOfReceivedItemsWithError();
        }
        return n;
    }

    /**
     * A key received in more than one session appears once per session, in the order the reports
     * were added.
     */
    public Enumeration getReceivedItemsIds() {
        Vector ids = new Vector();
        for (SyncReport r : reports) {
            for (Enumeration e = r.getReceivedItemsIds(); e.hasMoreElements();) {
                ids.addElement(e.nextElement());
            }
        }
        return ids.elements();
    }
}
