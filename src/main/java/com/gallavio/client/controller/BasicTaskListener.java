package com.gallavio.client.controller;

/**
 * Basic TaskListener, that implements the methods, so that the derived
 * one can override just what they care about.
 *
 */
public class BasicTaskListener implements TaskListener{

    public void onTaskStarted() {
    }

    public void onTaskCompleted(Result result) {
    }

    public void onTaskFailed() {
    }

}
