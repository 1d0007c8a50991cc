package com.gallavio.client.account;

/**
 * The current subscription of the account as given by the server: the plan, the next renewal
 * date and the delete date (both may be null) and the status (for example "canceled").
 */
public class SubscriptionInfo {

    private final String plan;
    private final String nextRenewal;
    private final String deleteDate;
    private final String status;

    /**
     * Values are kept as the text the server gave; nothing is parsed or checked.
     */
    public SubscriptionInfo(String plan, String nextRenewal, String deleteDate, String status) {
        this.plan = plan;
        this.nextRenewal = nextRenewal;
        this.deleteDate = deleteDate;
        this.status = status;
    }

    public String getPlan() {
        return plan;
    }

    public String getNextRenewal() {
        return nextRenewal;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public String getStatus() {
        return status;
    }

    public boolean hasStatus(String value) {
        // The match ignores case, so "Canceled" matches "canceled". A null status never matches,
        // not even hasStatus(null).
        return status != null && status.equalsIgnoreCase(value);
    }

    @Override
    public String toString() {
        return "SubscriptionInfo(plan:" + plan + ", nextRenewal:" + nextRenewal + ", deleteDate:"
                + deleteDate + ", status:" + status + ")";
    }
}
