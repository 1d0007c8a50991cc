package com.gallavio.android.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.client.monitor.BaseMonitor;

/**
 * Contract for analytics back ends. Event and job calls report at the moment of the call, and
 * activity resume/pause calls bracket a visible period.
 */
public interface Monitor extends BaseMonitor {

    /**
     * Identifier values a monitor may return from getMonitorId.
     */
    String MONITOR_AZURE_ID = "AZURE";
    String MONITOR_CAPPTAIN_ID = "CAPPTAIN";

    /**
     * The Monitor entry point.
     *
     * @param context The {@link Context} to use.
     */
    public void init(Context context);

    /**
     * Report that an activity has been paused.
     *
     * @param activity The paused activity.
     */
    public void onActivityPaused(Activity activity);

    /**
     * Report that an activity has been resumed.
     *
     * @param activity The resumed activity.
     */
    public void onActivityResumed(Activity activity);

    /**
     * Report that an activity has been resumed.
     *
     * @param activity        The resumed activity.
     * @param otherParameters Other parameters to pass.
     */
    public void onActivityResumed(Activity activity, Bundle otherParameters);

    /**
     * Report that an activity has been resumed, under a custom name.
     *
     * @param activity                The resumed activity.
     * @param activityNameOnAnalytics The name to report.
     * @param otherParameters         Other parameters to pass.
     */
    public void onActivityResumed(Activity activity, String activityNameOnAnalytics, Bundle otherParameters);

    /**
     * Send a session event that occurred at a specific moment.
     *
     * @param context            The {@link Context} to use.
     * @param session_event_title The event title.
     * @param otherParameters    Other parameters to pass.
     */
    public void sendSessionEvent(Context context, String session_event_title, Bundle otherParameters);

    /**
     * Send an event that occurred at a specific moment.
     *
     * @param context            The {@link Context} to use.
     * @param event_title The event title.
     * @param otherParameters    Other parameters to pass.
     */
    public void sendEvent(Context context, String event_title, Bundle otherParameters);

    /**
     * Send a session error that occurred at a specific moment.
     *
     * @param context            The {@link Context} to use.
     * @param session_error_title The error title.
     * @param otherParameters    Other parameters to pass.
     */
    public void sendSessionError(Context context, String session_error_title, Bundle otherParameters);

    /**
     * Send an error that occurred at a specific moment.
     *
     * @param context            The {@link Context} to use.
     * @param error_title The error title.
     * @param otherParameters    Other parameters to pass.
     */
    public void sendError(Context context, String error_title, Bundle otherParameters);

    /**
     * Start a new job.
     *
     * @param context            The {@link Context} to use.
     * @param job_title The job title.
     * @param otherParameters    Other parameters to pass.
     */
    public void startJob(Context context, String job_title, Bundle otherParameters);

    /**
     * Send a job event that occurred at a specific moment.
     *
     * @param context            The {@link Context} to use.
     * @param job_event      The job event.
     * @param job_title      The job title.
     * @param otherParameters Other parameters to pass.
     */
    public void sendJobEvent(Context context, String job_event, String job_title, Bundle otherParameters);

    /**
     * Send a job error that occurred at a specific moment.
     *
     * @param context            The {@link Context} to use.
     * @param job_error      The job error.
     * @param job_title      The job title.
     * @param otherParameters Other parameters to pass.
     */
    public void sendJobError(Context context, String job_error, String job_title, Bundle otherParameters);

    /**
     * End a job.
     *
     * @param context   The {@link Context} to use.
     * @param job_title The job title.
     */
    public void endJob(Context context, String job_title);

    /**
     * Get activity name
     * @param clazz
     * @return
     */
    public String getActivityName(Class clazz);

    /**
     * Get the monitor identifier
     * @return
     */
    public String getMonitorId();

}
