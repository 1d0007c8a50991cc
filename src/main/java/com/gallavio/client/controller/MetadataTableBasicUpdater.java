package com.gallavio.client.controller;

import com.gallavio.util.Log;

/**
 * Class used in screen controllers to asynchronously notify the refresh
 * needed since data are changed in the tables the screen is displaying. The
 * notification occurs only after all the metadataChanged calls are completed
 * and notificationDelay has passed without further calls.
 * The given Runnable is run on the daemon thread when the metadataChanged
 * conditions are met.
 *
 * A subclass implementing this class should handle all the metadata changed,
 * eventually adding listeners to each metadata table involved in the screen.
 */
public class MetadataTableBasicUpdater implements MetadataChangeListener {
    private static final String TAG_LOG = MetadataTableBasicUpdater.class.getSimpleName();

    /**
     * The changes daemon thread responsible for waiting changes and notifying the UI
     */
    protected ChangesDaemonThread changesDaemonThread;

    public MetadataTableBasicUpdater(Runnable changeNotification) {
        changesDaemonThread = new ChangesDaemonThread(changeNotification);
        changesDaemonThread.start();
        // The constructor blocks, polling every 100 ms, until the daemon thread is alive, so that
        // metadataChanged() calls do not arrive before the thread can wait.
        do {
            try {
                Thread.yield();
                Thread.sleep(100);
            } catch (Exception e) {
            }
        } while (!changesDaemonThread.isAlive());
   }

    public void onDestroy() {
        if(changesDaemonThread != null) {
            changesDaemonThread.cancel();
            // The interrupt wakes the thread from wait() or sleep(), so the cancelled flag is
            // checked promptly.
            changesDaemonThread.interrupt();
            changesDaemonThread = null;
        }
    }

    /**
     * Throws NullPointerException after onDestroy(), because the thread reference is cleared
     * there.
     */
    public long getNotificationDelay() {
        return changesDaemonThread.getNotificationDelay();
    }

    public void setNotificationDelay(long value) {
        changesDaemonThread.setNotificationDelay(value);
    }

    public void metadataChanged() {
        if (changesDaemonThread != null) {
           changesDaemonThread.notifyLocalChange();
        }
    }

   private static class ChangesDaemonThread extends Thread {
        private static final long NOTIFICATION_DELAY_DEFAULT = 1000;

        private long notificationDelay = NOTIFICATION_DELAY_DEFAULT;
        private volatile boolean cancelled = false;

        private final Object lock = new Object();
        private Runnable notification;

        public ChangesDaemonThread(Runnable notification) {
            this.setDaemon(true);
            this.notification = notification;
        }

        public long getNotificationDelay() {
            return notificationDelay;
        }

        public void setNotificationDelay(long notificationDelay) {
            this.notificationDelay = notificationDelay;
        }

        public void run() {

            // Before waiting the first time, there are no chages to notify
            boolean pendingChanges = false;

            // Each cycle waits for a change, sleeps notificationDelay (default 1000 ms), then runs
            // the notification at the start of the next cycle. Notifies that arrive while sleeping
            // are not queued, because notify() wakes nobody when no thread is waiting.
            while(!cancelled) {
                try {
                    synchronized(lock) {

                        // If some changes are pending, notify them before waiting
                        if (pendingChanges) {
                            // The Runnable runs while holding lock, so notifyLocalChange() callers
                            // block until it finishes.
                            pendingChanges = false;
                            notification.run();
                        }

                        // Wait for the notification of a new event
                        lock.wait();

                        // After being notified, there are always events to notify
                        pendingChanges = true;
                    }

                    // Wait for further events, before notifying the current ones
                    Thread.sleep(notificationDelay);

                    // Ignore the interruption and proceed its main task
                } catch (InterruptedException ex) {
                } catch (Throwable t) {
                    Log.error(TAG_LOG, "Exception, while handling pending changes", t);
                }

            }
        }

        public void notifyLocalChange() {
            synchronized(lock) {
                // If the daemon is not currently waiting, this notify is lost and no notification
                // is triggered for this change.
                lock.notify();
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

}
