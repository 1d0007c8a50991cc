/*
 * Implements Monitor with every method doing nothing, and with getActivityName and getMonitorId
 * returning empty strings. MonitorFactory returns it for any non-null framework name other than
 * capptain or azure, for example the empty MONITOR_EMPTY value. Callers can therefore send events,
 * errors and activity callbacks without checking whether a real monitoring framework is
 * configured.
 */
package com.gallavio.android.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class EmptyMonitor implements Monitor {
    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity, String activityNameOnAnalytics, Bundle otherParameters) {

    }

    @Override
    public void onActivityResumed(Activity activity, Bundle otherParameters) {

    }

    @Override
    public void sendSessionEvent(Context context, String session_event_title, Bundle otherParameters) {

    }

    @Override
    public void sendEvent(Context context, String event_title, Bundle otherParameters) {

    }

    @Override
    public void sendSessionError(Context context, String session_error_title, Bundle otherParameters) {

    }

    @Override
    public void sendError(Context context, String error_title, Bundle otherParameters) {

    }

    @Override
    public void startJob(Context context, String job_title, Bundle otherParameters) {

    }

    @Override
    public void sendJobEvent(Context context, String job_event, String job_title, Bundle otherParameters) {

    }

    @Override
    public void sendJobError(Context context, String job_error, String job_title, Bundle otherParameters) {

    }

    @Override
    public void endJob(Context context, String job_title) {

    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void sendAppInfo(String key, String value) {

    }

    @Override
    public String getActivityName(Class clazz) {
        // Returns "" rather than null for any class, matching getMonitorId.
        return "";
    }

    @Override
    public String getMonitorId() {
        return "";
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

}
