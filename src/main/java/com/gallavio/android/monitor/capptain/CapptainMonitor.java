/*
 * Reports app analytics to the Capptain agent by implementing Monitor and forwarding each call to
 * CapptainAgent.getInstance for the given context. Activity names come from CapptainAgentUtils and
 * are then replaced through a fixed override table or stripped of "Android". The translated names
 * also feed a static blocklist that only the one-argument resume hook checks. Both tables are
 * built at class load, with the override table first because the blocklist initializer already
 * translates names through it.
 */
package com.gallavio.android.monitor.capptain;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.activities.AndroidFacebookLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidNotificationScreen;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.activities.AndroidSaveToScreen;
import com.gallavio.android.activities.AndroidSignupScreen;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.activities.SimpleEditProfileActivity;
import com.gallavio.android.activities.TrackPlaybackQuestion;
import com.gallavio.android.edit_contact.AndroidEditContact;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.ui.LabelPickerScreen;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.client.ui.SplashScreen;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.ubikod.capptain.android.sdk.CapptainAgent;
import com.ubikod.capptain.android.sdk.CapptainAgentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapptainMonitor implements Monitor {

    /**
     * Keyed by standard Capptain name. It must stay above the blocklist field: static initializers
     * run in textual order, and the blocklist's names are looked up here, so reversing the two
     * would hit a null map and fail class loading.
     */
    static private Map<String, String> capptainNamesTranlations = generateNamesTranslations();

    /**
     * Stores translated names, so lookups must use translated names as well.
     */
    static private List<String> capptainNotAllowedActivities = generateNotAllowedActivitiesList();

    //Explicit names that replace the standard capptain names of these activities
    private static Map<String, String> generateNamesTranslations() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put(computeStandardCapptainName(AndroidSignupScreen.class), MonitorReporter.ActivityOverride.SignUpScreen.toString());
        result.put(computeStandardCapptainName(AndroidNotificationScreen.class), MonitorReporter.ActivityOverride.NotificationScreen.toString());
        result.put(computeStandardCapptainName(ResetActivity.class), MonitorReporter.ActivityOverride.ResetActivity.toString());
        result.put(computeStandardCapptainName(AndroidSaveToScreen.class), MonitorReporter.ActivityOverride.SaveToScreen.toString());
        result.put(computeStandardCapptainName(IntroduceYourselfEditProfileActivity.class), MonitorReporter.ActivityOverride.IntroduceYourselfEditProfileActivity.toString());
        result.put(computeStandardCapptainName(AndroidEditContact.class), MonitorReporter.ActivityOverride.EditContact.toString());
        result.put(computeStandardCapptainName(AndroidReceiveShare.class), MonitorReporter.ActivityOverride.ReceiveShare.toString());
        return result;
    }

    //Activities not allowed for tracking
    private static List<String> generateNotAllowedActivitiesList() {
        List<String> result = new ArrayList<String>();
        result.add(getActivityTranslatedCapptainName(AndroidOpenTrackScreen.class));
        result.add(getActivityTranslatedCapptainName(AndroidMainScreen.class));
        result.add(getActivityTranslatedCapptainName(OAuth2Screen.class));
        result.add(getActivityTranslatedCapptainName(AndroidDebugToolScreen.class));
        result.add(getActivityTranslatedCapptainName(SplashScreen.class));
        result.add(getActivityTranslatedCapptainName(LabelPickerScreen.class));
        result.add(getActivityTranslatedCapptainName(SimpleEditProfileActivity.class));
        result.add(getActivityTranslatedCapptainName(TrackPlaybackQuestion.class));
        result.add(getActivityTranslatedCapptainName(AndroidFacebookLoginScreen.class));
        result.add(getActivityTranslatedCapptainName(AndroidPickItemsFromSource.class));
        return result;
    }

    //Removes every "Android" occurrence from the name
    private static String autoTranslateName(String originalString) {
        // Removes every match: "AndroidFooAndroid" becomes "Foo", and a name without "Android" is
        // returned as is.
        return originalString.replace("Android", "");
    }

    private static String computeStandardCapptainName(Class<?> clas) {
        return CapptainAgentUtils.buildCapptainActivityName(clas);
    }

    protected static String getActivityTranslatedCapptainName(Class<?> clas) {
        String original = computeStandardCapptainName(clas);
        return translateCapptainName(original);
    }

    /**
     * An exact key returns its override unchanged. Every other name, including one translated
     * before, only has "Android" removed, so translating twice can change an override value that
     * contains that word.
     */
    protected static String translateCapptainName(String originalString) {
        String capptainName = originalString;
        if ( capptainNamesTranlations.containsKey(originalString)) {
            capptainName = capptainNamesTranlations.get(originalString);
        } else {
            capptainName = autoTranslateName(originalString);
        }
        return capptainName;
    }

    /**
     * The blocklist is checked here only; a blocked activity gets no startActivity call.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        String activityNameOnCapptain = getActivityTranslatedCapptainName(activity.getClass());
        if (isReportAllowed(activityNameOnCapptain)) {
            CapptainAgent.getInstance(activity).startActivity(activity, activityNameOnCapptain, null);
        }
    }

    /**
     * Translates the given name once more and reports it without consulting the blocklist.
     */
    @Override
    public void onActivityResumed(Activity activity, String activityNameOnAnalytics, Bundle values) {
        String translatedName = translateCapptainName(activityNameOnAnalytics);
        CapptainAgent.getInstance(activity).startActivity(activity, translatedName, values);
    }

    private boolean isReportAllowed(String activityNameOnCapptain) {
        return !capptainNotAllowedActivities.contains(activityNameOnCapptain);
    }

    /**
     * Passes an already translated name to the hook above, so the name is translated a second time
     * and the blocklist is skipped.
     */
    @Override
    public void onActivityResumed(Activity activity, Bundle values) {
        String activityNameOnCapptain = getActivityTranslatedCapptainName(activity.getClass());
        onActivityResumed(activity, activityNameOnCapptain, values);
    }

    /**
     * Called for every activity, including blocked ones that never got startActivity.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        CapptainAgent.getInstance(activity).endActivity();
    }

    /**
     * Event, error and job calls from here on go straight to the agent, untranslated and
     * unfiltered.
     */
    @Override
    public void sendSessionEvent(Context self, String session_event_title, Bundle values) {
        CapptainAgent.getInstance(self).sendSessionEvent(session_event_title, values);
    }

    @Override
    public void sendEvent(Context self, String event_title, Bundle values) {
        CapptainAgent.getInstance(self).sendEvent(event_title, values);
    }

    @Override
    public void sendSessionError(Context self, String session_error_title, Bundle values) {
        CapptainAgent.getInstance(self).sendSessionError(session_error_title, values);
    }

    @Override
    public void sendError(Context self, String error_title, Bundle values) {
        CapptainAgent.getInstance(self).sendError(error_title, values);
    }

    @Override
    public void startJob(Context self, String job_title, Bundle values) {
        CapptainAgent.getInstance(self).startJob(job_title, values);
    }

    @Override
    public void sendJobEvent(Context self, String job_event, String job_title, Bundle values) {
        CapptainAgent.getInstance(self).sendJobEvent(job_event, job_title, values);
    }

    @Override
    public void sendJobError(Context self, String job_error, String job_title, Bundle values) {
        CapptainAgent.getInstance(self).sendJobError(job_error, job_title, values);
    }

    @Override
    public void endJob(Context self, String job_title) {
        CapptainAgent.getInstance(self).endJob(job_title);
    }

    /**
     * Empty: no agent configuration is done by this monitor.
     */
    @Override
    public void init(Context self) {
    }

    /**
     * Returns the raw Capptain name, with no override or stripping applied.
     */
    @Override
    public String getActivityName(Class clazz) {
        return CapptainAgentUtils.buildCapptainActivityName(clazz);
    }

    @Override
    public String getMonitorId() {
        return "CAPPTAIN";
    }

    /**
     * Puts the single pair in a new Bundle and sends it through the app context. Getting that
     * context requires the platform environment to be a PlatformEnvironmentImpl, otherwise the
     * cast throws ClassCastException.
     */
    @Override
    public void sendAppInfo(String key, String value) {
        Bundle appInfo = new Bundle();
        appInfo.putString(key, value);
        Context c = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
        CapptainAgent.getInstance(c).sendAppInfo(appInfo);
    }
}
