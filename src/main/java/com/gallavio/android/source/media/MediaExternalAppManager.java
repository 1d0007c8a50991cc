package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.client.source.ExternalAppManager;

/**
 * Links a media source to the device applications that handle its items (gallery, player, file
 * viewers). Media items are opened and shared through ordinary Android intents, so the link holds
 * only the plugin and its context.
 */
public class MediaExternalAppManager implements ExternalAppManager {

    private final Context context;
    private final MediaSourcePlugin plugin;

    /**
     * Keeps the context and the plugin as given; the manager holds no other state.
     */
    public MediaExternalAppManager(Context context, MediaSourcePlugin plugin) {
        this.context = context;
        this.plugin = plugin;
    }
}
