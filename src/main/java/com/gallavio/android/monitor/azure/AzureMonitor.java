/*
 * Reports app analytics to the Azure Engagement agent by implementing Monitor and forwarding each
 * call to EngagementAgent.getInstance for the given context. Activity names are built by
 * EngagementAgentUtils, then either replaced through a fixed override table or stripped of
 * "Android". Those translated names are also checked against a static blocklist, but only by the
 * one-argument resume hook. Both static tables are built once at class load, and the override
 * table must come first because building the blocklist already runs names through it. A separate
 * migration method sends a device id from the older Capptain agent to the Azure agent as app info.
 */
package com.gallavio.android.monitor.azure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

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
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.LabelPickerScreen;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.client.ui.SplashScreen;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.util.Log;
import com.microsoft.azure.engagement.EngagementAgent;
import com.microsoft.azure.engagement.EngagementAgentUtils;
import com.microsoft.azure.engagement.EngagementConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AzureMonitor implements Monitor {

    /**
     * Keyed by standard Engagement name, valued by override name. It must be declared above the
     * blocklist field: static fields initialize in textual order, and the blocklist's initializer
     * looks names up here, so in reverse order this map would still be null and class loading
     * would fail with a NullPointerException.
     */
    static private Map<String, String> engagementNamesTranlations = generateNamesTranslations();

    /**
     * Holds names that are already translated, so isReportAllowed must also be given translated
     * names.
     */
    static private List<String> engagementNotAllowedActivities = generateNotAllowedActivitiesList();

    //Explicit names that replace the standard engagement names of these activities
    private static Map<String, String> generateNamesTranslations() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put(computeStandardEngagementName(AndroidSignupScreen.class), MonitorReporter.ActivityOverride.SignUpScreen.toString());
        result.put(computeStandardEngagementName(AndroidNotificationScreen.class), MonitorReporter.ActivityOverride.NotificationScreen.toString());
        result.put(computeStandardEngagementName(ResetActivity.class), MonitorReporter.ActivityOverride.ResetActivity.toString());
        result.put(computeStandardEngagementName(AndroidSaveToScreen.class), MonitorReporter.ActivityOverride.SaveToScreen.toString());
        result.put(computeStandardEngagementName(IntroduceYourselfEditProfileActivity.class), MonitorReporter.ActivityOverride.IntroduceYourselfEditProfileActivity.toString());
        result.put(computeStandardEngagementName(AndroidEditContact.class), MonitorReporter.ActivityOverride.EditContact.toString());
        result.put(computeStandardEngagementName(AndroidReceiveShare.class), MonitorReporter.ActivityOverride.ReceiveShare.toString());
        return result;
    }

    //Activities not allowed for tracking
    private static List<String> generateNotAllowedActivitiesList() {
        List<String> result = new ArrayList<String>();
        result.add(getActivityTranslatedEngagementName(AndroidOpenTrackScreen.class));
        result.add(getActivityTranslatedEngagementName(AndroidMainScreen.class));
        result.add(getActivityTranslatedEngagementName(OAuth2Screen.class));
        result.add(getActivityTranslatedEngagementName(AndroidDebugToolScreen.class));
        result.add(getActivityTranslatedEngagementName(SplashScreen.class));
        result.add(getActivityTranslatedEngagementName(LabelPickerScreen.class));
        result.add(getActivityTranslatedEngagementName(SimpleEditProfileActivity.class));
        result.add(getActivityTranslatedEngagementName(TrackPlaybackQuestion.class));
        result.add(getActivityTranslatedEngagementName(AndroidFacebookLoginScreen.class));
        result.add(getActivityTranslatedEngagementName(AndroidPickItemsFromSource.class));
        return result;
    }

    //Removes every "Android" occurrence from the name
    private static String autoTranslateName(String originalString) {
        // replace swaps every match, not just a prefix: "AndroidFooAndroid" becomes "Foo", and a
        // name without the word comes back unchanged.
        return originalString.replace("Android", "");
    }

    private static String computeStandardEngagementName(Class<?> clas) {
        return EngagementAgentUtils.buildEngagementActivityName(clas);
    }

    protected static String getActivityTranslatedEngagementName(Class<?> clas) {
        String original = computeStandardEngagementName(clas);
        return translateEngagementName(original);
    }

    /**
     * An exact key match returns the override value as written, with no "Android" stripping. Any
     * other name, including one that was already translated, only has "Android" removed.
     */
    protected static String translateEngagementName(String originalString) {
        String engagementName = originalString;
        if ( engagementNamesTranlations.containsKey(originalString)) {
            engagementName = engagementNamesTranlations.get(originalString);
        } else {
            engagementName = autoTranslateName(originalString);
        }
        return engagementName;
    }

    /**
     * Only this hook consults the blocklist; for a blocked activity no startActivity call is made.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        String activityNameOnEngagement = getActivityTranslatedEngagementName(activity.getClass());
        if (isReportAllowed(activityNameOnEngagement)) {
            EngagementAgent.getInstance(activity).startActivity(activity, activityNameOnEngagement, null);
        }
    }

    /**
     * Sends the given name after one more translation and never checks the blocklist, so custom or
     * blocked names can still be reported through this path.
     */
    @Override
    public void onActivityResumed(Activity activity, String activityNameOnAnalytics, Bundle values) {
        String translatedName = translateEngagementName(activityNameOnAnalytics);
        EngagementAgent.getInstance(activity).startActivity(activity, translatedName, values);
    }

    private boolean isReportAllowed(String activityNameOnEngagement) {
        return !engagementNotAllowedActivities.contains(activityNameOnEngagement);
    }

    /**
     * Delegates to the three-argument hook, so the name is translated twice and the blocklist is
     * skipped. An override value that contains "Android" loses it on the second pass unless that
     * value is itself a key.
     */
    @Override
    public void onActivityResumed(Activity activity, Bundle values) {
        String activityNameOnEngagement = getActivityTranslatedEngagementName(activity.getClass());
        onActivityResumed(activity, activityNameOnEngagement, values);
    }

    /**
     * Runs for every activity, including blocked ones for which no startActivity was sent.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        EngagementAgent.getInstance(activity).endActivity();
    }

    /**
     * This method and the event, error and job methods below pass the title and values straight to
     * the agent, with no translation or blocklist check.
     */
    @Override
    public void sendSessionEvent(Context self, String session_event_title, Bundle values) {
        EngagementAgent.getInstance(self).sendSessionEvent(session_event_title, values);
    }

    @Override
    public void sendEvent(Context self, String event_title, Bundle values) {
        EngagementAgent.getInstance(self).sendEvent(event_title, values);
    }

    @Override
    public void sendSessionError(Context self, String session_error_title, Bundle values) {
        EngagementAgent.getInstance(self).sendSessionError(session_error_title, values);
    }

    @Override
    public void sendError(Context self, String error_title, Bundle values) {
        EngagementAgent.getInstance(self).sendError(error_title, values);
    }

    @Override
    public void startJob(Context self, String job_title, Bundle values) {
        EngagementAgent.getInstance(self).startJob(job_title, values);
    }

    @Override
    public void sendJobEvent(Context self, String job_event, String job_title, Bundle values) {
        EngagementAgent.getInstance(self).sendJobEvent(job_event, job_title, values);
    }

    @Override
    public void sendJobError(Context self, String job_error, String job_title, Bundle values) {
        EngagementAgent.getInstance(self).sendJobError(job_error, job_title, values);
    }

    @Override
    public void endJob(Context self, String job_title) {
        EngagementAgent.getInstance(self).endJob(job_title);
    }

    /**
     * Builds a new configuration whose connection string comes from the controller's
     * customization, then hands it to the agent.
     */
    @Override
    public void init(Context self) {
        Customization customization = Controller.getInstance().getCustomization();
        EngagementConfiguration config = new EngagementConfiguration();
        config.setConnectionString(customization.getAzureEndpoint());
        EngagementAgent.getInstance(self).init(config);
    }

    /**
     * Wraps one key and value in a new Bundle and uses the app context, so no caller context is
     * needed. That context is reached by casting the platform environment to
     * PlatformEnvironmentImpl, and any other implementation throws ClassCastException here.
     */
    @Override
    public void sendAppInfo(String key, String value) {
        Bundle appInfo = new Bundle();
        appInfo.putString(key, value);
        Context c = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
        EngagementAgent.getInstance(c).sendAppInfo(appInfo);
    }

    /**
     * Returns the raw Engagement name, with no override or stripping applied.
     */
    @Override
    public String getActivityName(Class clazz) {
        return EngagementAgentUtils.buildEngagementActivityName(clazz);
    }

    @Override
    public String getMonitorId() {
        return "AZURE";
    }

    /**
     * Not part of Monitor, so it must be called on this class directly. It sends at most one app
     * info entry, and only when an id is found or can be computed.
     */
    public void migrateFromCapptainToAzure(Context context) {
        //capptain device id is stored in the package shared prefs
        SharedPreferences shPreferences = context.getSharedPreferences("capptain." + "deviceid", Context.MODE_PRIVATE);
        String capptainDeviceId = shPreferences.getString("deviceID", null);
        //if we don't have an id, it is recomputed as the MD5 hash of brand, model and android id
        if(capptainDeviceId == null) {
            // ANDROID_ID may be null; in that case no id is computed and nothing is sent.
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if(android_id != null) {
                try {
                    MessageDigest md;
                    md = MessageDigest.getInstance("MD5");
                    // getBytes uses the platform default charset, so the hash depends on the
                    // charset as well as on the concatenated strings.
                    md.update((Build.BRAND + Build.MODEL + android_id).getBytes());
                    byte[] hash = md.digest();
                    // Each byte takes two hex digits, so the 16-byte MD5 digest gives a
                    // 32-character lowercase string.
                    StringBuilder hexString = new StringBuilder( hash.length * 2);
                    for (int i = 0; i < hash.length; i++) {
                        // The mask maps signed bytes to 0..255. Values below 0x10 would give a
                        // single digit, so a zero is prepended: byte 5 becomes "05", and byte -1
                        // becomes "ff".
                        if ((0xff & hash[i]) < 0x10) {
                            hexString.append("0").append(Integer.toString((0xFF & hash[i]), 16));
                        } else {
                            hexString.append(Integer.toString((0xFF & hash[i]), 16));
                        }
                    }
                    capptainDeviceId = hexString.toString();
                } catch (NoSuchAlgorithmException e) {
                    //it would never arrive here
                    Log.error("", "Error migrating capptain to azure", e);
                }
            }
        }

        // Still null only if there was no stored id and either ANDROID_ID was missing or MD5 was
        // unavailable.
        if (capptainDeviceId != null) {
            Bundle b = new Bundle();
            b.putString("uid_capp", capptainDeviceId);
            EngagementAgent.getInstance(context).sendAppInfo(b);
        }
    }
}
