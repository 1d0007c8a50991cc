package com.gallavio.client.controller;

public abstract class SSOIDListener {
    public final static int SUCESSFUL_SSOID_RETURNED = 0;
    public final static int FAILED_SSOID_RETURNED = 1;
    
    /**
     * SSOID request start timestamp (in milliseconds). The timestamp is used
     * by the infrastructure to check the current system time against the SSOID
     * expiration time in order to see if the SSOID must be requested again or
     * not, since it is expired.
     *
     * @return the request start time in milliseconds
     */
    abstract public long getTimestamp();
    /**
     * The infrastructure compares this value with the SSOID expiry time to decide whether to
     * request a new one.
     */
    abstract public void setTimestamp(long ms);
    
    /**
     * Called with the SSOID after the call has been issued.
     * @param ssoid the returned SSOID
     */
    abstract public void getSSOID(String ssoid);
    
    /**
     * Set the SSOID listener result
     */
    abstract public void setResult(int result);
    /**
     * Holds one of the two result constants declared above.
     */
    abstract public int getResult();
    
}
