package com.ubikod.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the older analytics SDK's agent (the SDK is not served by any package registry).
 * It takes the calls the app makes and drops them: no service is bound and nothing is sent
 * anywhere.
 */
public class CapptainAgent {

    private static CapptainAgent instance;

    private CapptainAgent() {
    }

    public static synchronized CapptainAgent getInstance(Context context) {
        if (instance == null) {
            instance = new CapptainAgent();
        }
        return instance;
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
}
