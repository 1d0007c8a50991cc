package com.gallavio.client.controller;

/**
 * Interface for task notifications
 */
public interface TaskListener {
    /**
     * WAITING and CANCELED are completions as well; failures are reported through onTaskFailed
     * instead.
     */
    enum Result {SUCCESS, WAITING, CANCELED}
    public void onTaskStarted();
    public void onTaskCompleted(Result result);
    public void onTaskFailed();
}
