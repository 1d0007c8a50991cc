package com.gallavio.client.account;

/**
 * Sizes are kept exactly as the server reports them; toString leaves out the soft-deleted amount.
 */
public class AccountQuota {

    private long quota;
    private long free;
    private long softdeleted;
    
    public AccountQuota(long quota, long free, long softdeleted) {
        this.quota = quota;
        this.free = free;
        this.softdeleted = softdeleted;
    }
    
    public long getQuota() {
        return quota;
    }
    
    public long getFree() {
        return free;
    }
    
    public long getSoftdeleted() {
        return softdeleted;
    }
    
    public String toString() {
        return "Quota:" + quota + " Free:" + free;
    }
}
