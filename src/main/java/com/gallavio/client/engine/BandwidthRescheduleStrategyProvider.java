package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

/**
 * Reschedule strategy provider that lets a task execute only when the
 * bandwidth saver allows it.
 */
public class BandwidthRescheduleStrategyProvider extends DefaultRescheduleStrategyProvider {

	/**
	 * Tag used in this class's log output.
	 */
	private static final String TAG_LOG = BandwidthRescheduleStrategyProvider.class.getSimpleName();

	public BandwidthRescheduleStrategyProvider() {
	}

    /**
     * Checks with the bandwidth saver whether the transfer is allowed.
     *
     * @param itemSize size of the item to transfer
     * @param networkTransferPolicy the transfer policy of the task
     */
    @Override
    public boolean isTaskGoingToExecute(long itemSize, BandwidthSaverController.NetworkTransferPolicy networkTransferPolicy) {
    	// Asks the shared controller each time, so the answer follows the current bandwidth saver
    	// settings.
    	BandwidthSaverController bwsController = Controller.getInstance().getBandwidthSaverController();
    	boolean ret = bwsController.isBandwidthCompliant(networkTransferPolicy, itemSize);
    	if (Log.isLoggable(Log.TRACE)) {
	    	// Trace output is built only when trace logging is enabled, avoiding the string
	    	// concatenation otherwise.
	    	Log.trace(TAG_LOG, "task " + toString() + " has networkTransferPolicy " + networkTransferPolicy.toString() + ": going to execute = " + ret);
    	}
        return ret;
    }

}
