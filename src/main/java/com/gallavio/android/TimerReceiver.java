package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.platform.timer.AggressiveTimerHandler;

/**
 * Receives the alarms set by AggressiveTimerHandler (action com.gallavio.android.TIMER) and runs
 * the action of the timer that elapsed. Registered at run time by AppInitializer, because a
 * manifest receiver no longer gets this app-defined implicit broadcast.
 */
public class TimerReceiver extends BroadcastReceiver {

    /**
     * onReceive runs on the main thread, so whatever timerElapsed does here holds up the UI until
     * it returns.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The timer handler reads the app context from the platform environment
        AppInitializer.i(context);
        AggressiveTimerHandler.getInstance().timerElapsed(intent);
    }
}
