/*
 * Gives one time-based retry schedule whatever the item size or network policy: every task is
 * allowed to run, and a failed one is retried after a doubling delay on early attempts only.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;

public class SmallRescheduleStrategyProvider implements RescheduleStrategyProvider {

    public long computeNextRescheduleTime(int attempt) {
        long delay = computeNextRescheduleDelay(attempt);
        // A delay of -1 means no reschedule and is passed through; any other delay becomes an
        // absolute wall-clock time, e.g. attempt 1 gives now plus 44000 ms.
        return (delay != -1) ? System.currentTimeMillis() + delay : -1L;
    }

    // Compute the reschedule delay in millis, doubling it at each attempt.
    // No reschedule from the second attempt on.
    public long computeNextRescheduleDelay(int attempt) {
        long delayMillis;
        if (attempt < 2) {
            long delay = 1L << attempt;
            if (delay > 16) {
                delay = 16;
            }
            // Attempt 0 gives 1 x 22 s = 22000 ms; attempt 1 gives 2 x 22 s = 44000 ms.
            delayMillis = 22L * delay * 1000L;
        } else {
            delayMillis = -1L;
        }
        return delayMillis; 
    }

    public boolean isTaskGoingToExecute(long itemSize,
                                        BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        return true;
    }
    
    public Strategy getRescheduleStrategy(long itemSize,
                                          BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        return Strategy.TIME_RESCHEDULE_STRATEGY;
    }
}
