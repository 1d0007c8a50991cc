package com.ubikod.capptain.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the older analytics SDK's push message receiver (the SDK is not served by any
 * package registry). No push service stands behind it, so a broadcast it receives is dropped and
 * {@link #onPushMessageReceived} is never called; subclasses may still override it.
 */
public class CapptainMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Called by the SDK for a push message: its id, its text and when it was sent.
     */
    protected void onPushMessageReceived(Context context, String msgId, String msg, String sentAt) {
    }
}
