/*
 * Pauses the music source's player when the audio-becoming-noisy broadcast arrives. It also keeps
 * a headset-connected flag, updated from any intent that carries a "state" extra. The flag lives
 * on this receiver instance and is read through isHeadsetConnected.
 */
package com.gallavio.android.source.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.util.Log;

public class MediaAudioBecomeNoisyIntentReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = MediaAudioBecomeNoisyIntentReceiver.class.getSimpleName();
    private boolean headsetConnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Received action intent: " + action);
        }
        // A state of 0 means disconnected and 1 means connected. The flag flips only on an actual
        // change, and repeats or other values leave it unchanged.
        if (intent.hasExtra("state")){
            if (headsetConnected && intent.getIntExtra("state", 0) == 0){
                headsetConnected = false;

                if (Log.isLoggable(Log.TRACE)) {
                    Log.debug(TAG_LOG, "Received action intent headset disconnected");
                }
            } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1){
                headsetConnected = true;

                if (Log.isLoggable(Log.TRACE)) {
                    Log.debug(TAG_LOG, "Received action intent headset connected");
                }
            }
        }
        // The pause happens whatever the headset flag says. The action must be non-null, because
        // equals is called on it.
        if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            SourcePlugin sourcePlugin =  AppInitializer.i(context).getSourcePluginManager().getSourcePlugin(SourcePluginManager.MUSIC_ID);
            sourcePlugin.getItemPlayer().pause();
        }
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }
}
