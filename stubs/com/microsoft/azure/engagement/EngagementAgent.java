package com.microsoft.azure.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the analytics SDK's agent (the SDK is not served by any package registry). It
 * takes the calls the app makes and drops them: no service is bound and nothing is sent
 * anywhere. Only the device id is real: it is kept in the same preferences that the SDK's service
 * uses for its generated id.
 */
public class EngagementAgent {

    /**
     * Receives the result of an asynchronous agent query.
     */
    public interface Callback<T> {
        void onResult(T result);
    }

    private static EngagementAgent instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private EngagementAgent(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized EngagementAgent getInstance(Context context) {
        if (instance == null) {
            instance = new EngagementAgent(context);
        }
        return instance;
    }

    /**
     * The configuration is not applied: without a service there is nothing to connect.
     */
    public void init(EngagementConfiguration configuration) {
    }

    public void startActivity(Activity activity, String activityName, Bundle extras) {
    }

    public void endActivity() {
    }

    public void startJob(String name, Bundle extras) {
    }

    public void endJob(String name) {
    }

    public void sendEvent(String name, Bundle extras) {
    }

    public void sendSessionEvent(String name, Bundle extras) {
    }

    public void sendJobEvent(String name, String jobName, Bundle extras) {
    }

    public void sendError(String name, Bundle extras) {
    }

    public void sendSessionError(String name, Bundle extras) {
    }

    public void sendJobError(String name, String jobName, Bundle extras) {
    }

    public void sendAppInfo(Bundle appInfo) {
    }

    /**
     * Gives the device id on the main thread, as the SDK does once its service answers. The id is
     * a random UUID without dashes, generated once and stored in "engagement.deviceid".
     */
    public void getDeviceId(final Callback<String> callback) {
        SharedPreferences prefs = context.getSharedPreferences("engagement.deviceid", Context.MODE_PRIVATE);
        String stored = prefs.getString("deviceID", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString().replaceAll("-", "");
            prefs.edit().putString("deviceID", stored).commit();
        }
        final String deviceId = stored;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(deviceId);
            }
        });
    }
}
