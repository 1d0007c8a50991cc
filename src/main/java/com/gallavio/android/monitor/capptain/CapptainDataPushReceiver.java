/*
 * Receives Capptain push messages and discards each one, because its only override,
 * onPushMessageReceived, has an empty body.
 */
package com.gallavio.android.monitor.capptain;

import android.content.Context;

import com.ubikod.capptain.android.sdk.CapptainMessageReceiver;

public class CapptainDataPushReceiver extends CapptainMessageReceiver {
    @Override
    protected void onPushMessageReceived(Context context, String msgId, String msg, String sent_at) {
        //feature not used for now
    }
}
