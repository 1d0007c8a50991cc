package com.gallavio.client.engine;

import com.gallavio.concurrent.Task;

/**
 * Base task with defaults: time-based rescheduling, no retries, always executes, and empty
 * lifecycle hooks.
 */
public abstract class BasicTask implements Task {

    /**
     * Get the next strategy to use in order to reschedule this task
     *
     * @return next strategy to use for next reschedules
     */
    @Override
    public RescheduleStrategyProvider.Strategy getNextRescheduleStrategy() {
        // Time-based rescheduling is the default; subclasses override it to wait on other
        // conditions.
        return RescheduleStrategyProvider.Strategy.TIME_RESCHEDULE_STRATEGY;
    }

    /**
     * Get the next suggested reschedule time due the last exception in execution of
     * this task.
     *
     * @param attemptedReschedule number of attempted rescheduling
     * @param exception last exception raised
     *
     * @return the suggested reschedule time, -1 if no more rescheduling
     */
    @Override
    public long getNextSuggestedRescheduleTime(int attemptedReschedule, Throwable exception) {
        // Returning -1 means the task is never rescheduled unless a subclass overrides this.
        return -1;
    }

    /**
     * Check if this task's execution is appropriate to reschedule strategy. For instance if this task need to
     * download an item then check if for example currently we have Wifi connection.
     *
     * @return true if the execution is appropriate, false otherwise
     */
    @Override
    public boolean isTaskGoingToExecute() {
        // By default nothing blocks execution.
        return true;
    }

    /**
     * Override this method if you want to know when this task in scheduled to a scheduler.
     */
    @Override
    public void onTaskScheduled() {
    }

    /**
     * Override this method if you want to know when this task in started by a scheduler.
     */
    @Override
    public void onTaskStarted() {
    }

    /**
     * Override this method if you want to know when this task in restarted by a scheduler.
     */
    @Override
    public void onTaskRestarted() {
    }

    /**
     * Override this method if you want to know when this task in rescheduled by a scheduler.
     */
    @Override
    public void onTaskRescheduled() {
    }

    /**
     * Override this method if you want to know when this task has the execution completed.
     */
    @Override
    public void onTaskCompleted() {
    }
    
}
