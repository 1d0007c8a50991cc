package com.gallavio.platform;

/**
 * Runs actions at given times.
 */
public interface TimerHandler {

    /**
     * Runs the action at the given time.
     *
     * @param time the absolute time, in milliseconds since the epoch
     */
    void setTimer(long time, Runnable action);

    /**
     * Cancels an action given to setTimer, if it has not run yet.
     */
    void cancelTimer(Runnable action);

    /**
     * Forgets every scheduled action.
     */
    void reset();
}
