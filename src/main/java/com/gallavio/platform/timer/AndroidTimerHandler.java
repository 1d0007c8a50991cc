package com.gallavio.platform.timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.TimerHandler;

/**
 * Timer handler for Android that posts the actions to a Handler on the main thread. It runs them
 * only while the process lives; AggressiveTimerHandler uses alarms instead.
 */
public class AndroidTimerHandler implements TimerHandler {

    private static AndroidTimerHandler instance;

    /** The application context, taken from the platform environment, which must be set up. */
    protected Context context;

    private Handler handler;

    protected AndroidTimerHandler() {
        // The platform environment must be a PlatformEnvironmentImpl and be set up before the
        // first getInstance.
        context = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
    }

    public static synchronized AndroidTimerHandler getInstance() {
        if (instance == null) {
            instance = new AndroidTimerHandler();
        }
        return instance;
    }

    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Runs the action at the given time, or at once if the time has passed. Scheduling the same
     * action again replaces the earlier time.
     */
    public void setTimer(long time, Runnable action) {
        Handler h = getHandler();
        // removeCallbacks matches the same Runnable object, so scheduling it again replaces the
        // earlier time.
        h.removeCallbacks(action);
        // The time becomes a delay once. For example, a time 5 s in the past gives a delay of 0.
        // Later changes of the wall clock do not move the delay.
        h.postDelayed(action, Math.max(0, time - System.currentTimeMillis()));
    }

    public void cancelTimer(Runnable action) {
        getHandler().removeCallbacks(action);
    }

    public void reset() {
        // A null token removes every pending callback and message of this handler, for all
        // actions.
        getHandler().removeCallbacksAndMessages(null);
    }
}
