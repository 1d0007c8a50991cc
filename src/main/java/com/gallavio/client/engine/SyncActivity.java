package com.gallavio.client.engine;

/**
 * One line of the last activity report: the type of activity, the source it concerns and the
 * number of items sent and received.
 */
public class SyncActivity {

    private final String activityType;
    private final String source;
    private final int sent;
    private final int received;

    /**
     * Immutable. Values are kept as given, and the counts are not checked.
     */
    public SyncActivity(String activityType, String source, int sent, int received) {
        this.activityType = activityType;
        this.source = source;
        this.sent = sent;
        this.received = received;
    }

    public String getActivityType() {
        return activityType;
    }

    public String getSource() {
        return source;
    }

    public int getSent() {
        return sent;
    }

    public int getReceived() {
        return received;
    }
}
