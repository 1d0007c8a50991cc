/*
 * Supplies the retry timing for a media type's import task, always choosing time-based
 * rescheduling. A delay is given only while ServicesImportMonitor reports a remote import in
 * progress for that media type; otherwise, and once the interval table runs out, -1 signals no
 * further reschedule.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RescheduleStrategyProvider;

/**
 * Reschedules the import task for a media type with growing intervals, as
 * long as a remote import for that media type is in progress.
 */
public class ServiceImportRescheduleStrategyProvider
        implements RescheduleStrategyProvider {

    // What intervals will be used to reshedule the task
    private final Long[] RESCHEDULE_INTERVALS =
            new Long[] { 30000L, 30000L, 60000L, 60000L, 300000L, 300000L,
                                            300000L, 300000L, 300000L, 300000L};

    private final ServicesImportMonitor servicesImportMonitor;
    private final String mediaType;

    public ServiceImportRescheduleStrategyProvider(ServicesImportMonitor servicesImportMonitor,
            String mediaType) {
        this.servicesImportMonitor = servicesImportMonitor;
        this.mediaType = mediaType;
    }

    public long computeNextRescheduleTime(int attempt) {
        long nextRescheduleDelay = computeNextRescheduleDelay(attempt);
        // Turns the relative delay into an absolute time in milliseconds since the epoch, keeping
        // -1 unchanged.
        return (nextRescheduleDelay != -1)? 
                System.currentTimeMillis() + nextRescheduleDelay : -1;
    }

    public long computeNextRescheduleDelay(int attempt) {
        // With a null monitor or no import in progress for this media type, the answer is -1
        // whatever the attempt number.
        if (servicesImportMonitor != null && servicesImportMonitor.isRemoteImportInProgress(mediaType)) {
            return computeNextRescheduleDelayWithImportInProgress(attempt);
        }
        return -1;
    }
    
    public boolean isTaskGoingToExecute(long reminingBytes,
                                    BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        return true;
    }
                
    public Strategy getRescheduleStrategy(long reminingBytes,
                            BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        return Strategy.TIME_RESCHEDULE_STRATEGY;
    }
    
    private long computeNextRescheduleDelayWithImportInProgress(int attempt) {
        long retValue = -1;
        // Attempt is a zero-based index into the table: attempts 0–1 wait 30000 ms, 2–3 wait 60000
        // ms, 4–9 wait 300000 ms. For example, attempt 2 gives 60000, while a negative attempt or
        // attempt 10 gives -1.
        if (attempt >= 0 && attempt < RESCHEDULE_INTERVALS.length) {
            retValue = RESCHEDULE_INTERVALS[attempt];
        }
        return retValue;
    }
}
