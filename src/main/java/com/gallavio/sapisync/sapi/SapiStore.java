package com.gallavio.sapisync.sapi;

/**
 * Process-wide state of the server API: the gate that keeps calls out while a login runs, a
 * counter of the sessions opened, and the difference between the server clock and the device
 * clock.
 */
public class SapiStore {

    private static SapiStore instance;

    private final SapiSemaphore semaphore = new SapiSemaphore();
    private int sessionGeneration = 0;
    private long deltaTime = Integer.MAX_VALUE;

    private SapiStore() {
    }

    public static synchronized SapiStore getInstance() {
        if (instance == null) {
            instance = new SapiStore();
        }
        return instance;
    }

    public SapiSemaphore getSemaphore() {
        return semaphore;
    }

    /**
     * Forgets the session and the clock difference; called before a new login.
     */
    public synchronized void reset() {
        sessionGeneration++;
        deltaTime = Integer.MAX_VALUE;
    }

    /**
     * Changes each time a login opens a new session, so a call that was refused can tell
     * whether another thread has already logged in again.
     */
    public synchronized int getSessionGeneration() {
        return sessionGeneration;
    }

    synchronized void sessionOpened() {
        sessionGeneration++;
    }

    /**
     * Server clock minus device clock in ms, or Integer.MAX_VALUE when unknown.
     */
    public synchronized long getDeltaTime() {
        return deltaTime;
    }

    synchronized void setServerTime(long serverTime) {
        deltaTime = serverTime - System.currentTimeMillis();
    }
}
