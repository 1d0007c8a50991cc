package com.microsoft.azure.engagement.reach;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the analytics SDK's data push receiver (the SDK is not served by any package
 * registry). With no push campaign service behind it, a broadcast it receives is dropped.
 */
public class EngagementReachDataPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
