package com.gallavio.concurrent;

import com.gallavio.client.engine.RescheduleStrategyProvider;

/**
 * Interface of a generic task to be scheduled and executed by the TaskManager.
 * It provides the getId() method and some methods to be implemented for
 * handling scheduling, execution and other lifecycles.
 * It is responsibility of the implementation to make sure the run() call
 * to return (releasing the processor so other tasks can run).
 */
public interface Task {

    /**
     * returns the id associated with the current task
     */
    String getId();

    /**
     * Called by the TaskManager to execute the task
     */
    void run();

    /**
     * The first method invoked on a task after being scheduled
     */
    void onTaskScheduled();


    /**
     * The method invoked on a task after being restarted
     */
    void onTaskRestarted();

    /**
     * Invoked just before starting the execution (i.e. before run is called)
     */
    void onTaskStarted();

    /**
     * Invoked when the task gets rescheduled
     */
    void onTaskRescheduled();

    /**
     * Invoked immediately after ending the execution (i.e. run has ended)
     */
    void onTaskCompleted();

    /**
     * Invoked when the task has been requested for rescheduling, it must be
     * implemented and return the next time that the task should be executed.
     * @param failureCount
     * @param e
     */
    long getNextSuggestedRescheduleTime(int failureCount, Throwable e);
    
    /**
     * Get the next strategy used to reschedule this task.
     */
    public RescheduleStrategyProvider.Strategy getNextRescheduleStrategy();

    /**
     * Ask the task if it's going to execute trigger an execution or not
     * @return true if the task is going to execute
     */
    boolean isTaskGoingToExecute();
}
