package com.gallavio.android.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

/**
 * Static entry points that send analytics only when the monitor framework is enabled and the user
 * allows it. Every call creates a new MonitorHelper, and so a new monitor instance.
 */
public class MonitorReporter {

    public static final String TAG_LOG = MonitorReporter.class.getSimpleName();

    public enum Event {
        SHARE("monitor_tag_generic_share");

        private final String localizationString;

        Event(String localizationString) {
            this.localizationString = localizationString;
        }

        @Override
        public String toString() {
            // Reported names are localized strings looked up by key at call time, so they depend
            // on the loaded localization.
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }
    }


    public enum Extra {
        ITEM("monitor_tag_item"), CLOUD("monitor_tag_cloud"), FACE_DETECTED_HINT_DISPLAYED("monitor_tag_face_detected_hint_displayed");

        private final String localizationString;

        Extra(String localizationSting) {
            this.localizationString = localizationSting;
        }

        @Override
        public String toString() {
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }
    }


    public enum ActivityOverride {
        SignUpScreen("monitor_tag_activity_rename_sign_up_screen"),
        NotificationScreen("monitor_tag_activity_rename_notification_screen"),
        ResetActivity("monitor_tag_activity_rename_reset_activity_screen"),
        SaveToScreen("monitor_tag_activity_rename_save_to_screen"),
        IntroduceYourselfEditProfileActivity("monitor_tag_activity_rename_introduce_yourself_edit_profile_activity_screen"),
        EditContact("monitor_tag_activity_rename_edit_contact_screen"),
        ReceiveShare("monitor_tag_activity_receive_share_screen"),
        SourceScreen("monitor_tag_activity_rename_source_screen");

        private final String localizationString;

        ActivityOverride(String localizationString) {
            this.localizationString = localizationString;
        }

        @Override
        public String toString() {
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }
    }

    /**
     * Report an event
     *
     * @param context   the context of the event
     * @param eventName the name of the event to report
     */
    public static void reportEvent(Context context, String eventName) {
        // Bundle.EMPTY is passed instead of null so monitors always get a bundle.
        reportEvent(context, eventName, Bundle.EMPTY);
    }

    /**
     * Report an event with bundle
     *
     * @param context the context of the event
     * @param tag     the name of the event to report
     * @param data    the bundle of strings containing infos about the event
     */
    public static void reportEvent(Context context, String tag, Bundle data) {
        Controller controller = Controller.getInstance();
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            tryLogMonitorUsage(tag, data);
            Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
            monitor.sendEvent(context, tag, data);
        }
    }
    
    // debug output, avoids making the same checks everywhere
    private static void tryLogMonitorUsage(String eventName, Bundle bundle) {
        // Log level 3 gates the trace so the message string is not built otherwise.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Monitor enabled: "+ eventName +", parameters: " + bundle);
        }
    }

    /**
     * Report that the event has just finished. The event started at the moment when
     * an activity with the same name was reported to the monitor via reportActivityResume
     */
    public static void reportEventCompletedAsActivityPause(Activity fakeActivity) {
        // A null activity is only logged at level 1; it is still passed on to the monitor.
        if (fakeActivity == null && Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "unable to report event completed with null fakeactivity");
        }
        Controller controller = Controller.getInstance();
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            // Called with a null event name and bundle, so the trace prints "null" for both.
            tryLogMonitorUsage(fakeActivity, null, null);
            Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
            monitor.onActivityPaused(fakeActivity);
        }
    }

    /**
     * Report an event that has just started, tricking the monitor framework to use
     * activity onResume with a custom activity name.
     * The event has to be closed by a call to reportEventCompletedAsActivityPause()
     *
     * @param fakeActivity         The activity being resumed
     * @param eventTagToMaskAsActivity A custom activity name, e.g. ReceiveShare
     */
    public static void reportEventStartAsActivityResume(Activity fakeActivity, String eventTagToMaskAsActivity) {
        reportActivityResume(fakeActivity, eventTagToMaskAsActivity, Bundle.EMPTY);
    }

    /**
     * Report an event that has just started, tricking the monitor framework to use
     * activity onResume with a custom activity name.
     * The event has to be closed by a call to reportEventCompletedAsActivityPause()
     *
     * @param fakeActivity         The activity being resumed
     * @param eventTagToMaskAsActivity A custom activity name, e.g. ReceiveShare
     * @param extra                A {@link Bundle} to be normally sent to the monitor
     */
    public static void reportEventStartAsActivityResume(Activity fakeActivity, String eventTagToMaskAsActivity, Bundle extra) {
        reportActivityResume(fakeActivity, eventTagToMaskAsActivity, extra);
    }

    /**
     * Report the resuming of an activity
     *
     * @param activity      The activity being resumed.
     * @param nameOverride  An optional custom activity name. Currently,
     *                      known values among the ActivityOverride enum.
     */
    public static void reportActivityResume(Activity activity, String nameOverride) {
        reportActivityResume(activity, nameOverride, Bundle.EMPTY);
    }

    /**
     * Report the resuming of an activity
     *
     * @param activity             The activity being resumed.
     * @param eventTagToMaskAsActivity An optional custom activity name. Currently,
     *                             known values among the ActivityOverride enum.
     * @param extra                A {@link Bundle} to be normally sent to the monitor
     */
    public static void reportActivityResume(Activity activity, String eventTagToMaskAsActivity, Bundle extra) {
        Controller controller = Controller.getInstance();
        // A null activity is logged but not rejected; the monitor receives it anyway.
        if (activity == null && Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "unable to report resume activity with null activity and tag " + eventTagToMaskAsActivity);
        }
        // log a trace when the monitor is enabled
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            tryLogMonitorUsage(activity, eventTagToMaskAsActivity, extra);
            Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
            monitor.onActivityResumed(activity, eventTagToMaskAsActivity, extra);
        }
    }

    // debug output, avoids making the same checks everywhere
    private static void tryLogMonitorUsage(Activity activity, String eventName, Bundle extra) {
        if (activity != null && Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Monitor enabled: sending "+ eventName +" (previously was " + activity.getClass().getSimpleName() + ") - parameters: " + extra);
        }
    }
}
