package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.util.Log;

/**
 * Reschedule strategy provider with an exponential delay and a time based strategy.
 */
public class DefaultRescheduleStrategyProvider implements RescheduleStrategyProvider {

	private static final String TAG_LOG = DefaultRescheduleStrategyProvider.class.getSimpleName();

	public DefaultRescheduleStrategyProvider() {
	}

    /**
     * Compute the time of the next reschedule.
     *
     * @param attemptedReschedule number of attempted rescheduling
     * @return the absolute time when next execution will happens expressed in milliseconds, -1 if no rescheduling;
     */
    @Override
    public long computeNextRescheduleTime(int attemptedReschedule) {
        // Converts the relative delay into an absolute time, keeping -1 as "no reschedule".
        long time = computeNextRescheduleDelay(attemptedReschedule);
        return (time != -1) ? System.currentTimeMillis() + time : -1;
    }

    /**
     * Compute the delay to the next reschedule
     *
     * @param attemptedReschedule number of attempted rescheduling
     * @return the delay to the next execution expressed in milliseconds, -1 if no rescheduling
     */
    @Override
    public long computeNextRescheduleDelay(int attemptedReschedule) {
        long time;

        // Attempts 0 to 3 give delays of 1, 2, 4 and 8 units; from the fourth attempt on there is
        // no reschedule.
        if (attemptedReschedule < 4) {
            time = 1L << attemptedReschedule;
        } else {
            time = -1;  // does not reschedule
        }

        // This cap at 32 is never reached, since the delay is at most 8 units.
        if (time > 32) {
            time = 32;
        }
        // For example, attempt 2 gives 4 units, which is 88000 ms; the largest delay is 176000 ms.
        return (time != -1) ? 22 * time * 1000 : -1;  // multiples of 22 seconds
    }

    /**
     * Always lets the task execute.
     *
     * @param itemSize size of the item to transfer
     * @param networkTransferPolicy the transfer policy of the task
     */
    @Override
    public boolean isTaskGoingToExecute(long itemSize, BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        Log.debug(TAG_LOG, "always returning true");
        return true;
    }

    @Override
    public Strategy getRescheduleStrategy(long itemSize, BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
        Strategy strategy;
        // Bandwidth-based rescheduling is chosen only when the task cannot run now.
        if (isTaskGoingToExecute(itemSize, networkTransferPolicy)) {
            Log.debug(TAG_LOG, "appropriate reschedule strategy is TIME");
            strategy = Strategy.TIME_RESCHEDULE_STRATEGY;
        } else {
            Log.debug(TAG_LOG, "appropriate reschedule strategy is BANDWIDTH");
            strategy = Strategy.BANDWIDTH_RESCHEDULE_STRATEGY;
        }
        return strategy;
    }

}
