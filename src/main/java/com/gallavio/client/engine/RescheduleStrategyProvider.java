package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;

/**
 * Decides if and when a task in error should run again.
 */
public interface RescheduleStrategyProvider {

    /**
     * Sentinel returned by computeNextRescheduleTime when the task must not be retried.
     */
    public static final long TIME_RESCHEDULE_STRATEGY_NO_RESCHEDULE = -1;

    /**
     * The ways a task in the error state can be rescheduled.
     */
    enum Strategy {
        NO_RESCHEDULE_STRATEGY, BANDWIDTH_RESCHEDULE_STRATEGY, TIME_RESCHEDULE_STRATEGY
    };

    /**
     * Compute the delay for the reschedule.
     *
     * @return The !!! RELATIVE !!! delay, -1 to disable the reschedule
     */
    public long computeNextRescheduleDelay(int rescheduleCount);

    /**
     * Compute the moment in time for the next attempt.
     *
     * @return The !!! ABSOLUTE !!!  time of the next attempt. TIME_RESCHEDULE_STRATEGY_NO_RESCHEDULE if no reschedule
     */
    public long computeNextRescheduleTime(int rescheduleCount);

    /**
     * Returns the strategy to be used when a task is put in the ERROR state.
     */
    public Strategy getRescheduleStrategy(long uploadBandwidth,
                                                 BandwidthSaverController.NetworkTransferPolicy bandwidthConstraint);

    /**
     * Determine if there is an immediate execution upcoming of the task depending on its bandwidth constraints.
     *
     * @return true if there is a task that fulfills the bandwidth constraints
     */
    public boolean isTaskGoingToExecute(long downloadBandwidth,
                                               BandwidthSaverController.NetworkTransferPolicy bandwidthConstraint);
}
