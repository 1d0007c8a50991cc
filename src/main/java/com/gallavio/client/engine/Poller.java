package com.gallavio.client.engine;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs an action periodically on a background timer until it is disabled.
 */
public class Poller {

    /**
     * The timer thread is a daemon, so a live poller does not keep the JVM from exiting.
     */
    private final Timer timer = new Timer("Poller", true);

    public Poller(final Runnable action, long period) {
        // The first run comes after one period, then every period. Timer rejects a period of zero
        // or less.
        timer.schedule(new TimerTask() {
            public void run() {
                action.run();
            }
        }, period, period);
    }

    /**
     * Stops the polling; the action is not run any more.
     */
    public void disable() {
        // A run already in progress finishes. After this the timer cannot schedule again.
        timer.cancel();
    }
}
