/*
 * Maps source plugin ids to the Android plugin classes: hasSourcePlugin says which ids are
 * supported, and createSourcePlugin builds a plugin for one of them. The two switches list the
 * same five ids, so a caller that checks hasSourcePlugin first never reaches the exception. Adding
 * a source means adding its id to both switches.
 */
package com.gallavio.android;

import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.android.source.media.video.VideoSourcePlugin;
import com.gallavio.android.source.pim.calendar.CalendarSourcePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginFactory;
import com.gallavio.client.source.SourcePluginManager;

/**
 * Creates the Android source plugins by id (SourcePluginManager.PICTURES_ID etc.). Only the ids
 * for which hasSourcePlugin is true are set up by AppInitializer.
 */
public class AndroidSourcePluginFactory implements SourcePluginFactory {

    /**
     * @return true if this factory can create the plugin of the given id
     */
    public boolean hasSourcePlugin(int sourcePluginId) {
        // The cases fall through, so all five supported ids share the one true result; any other
        // id gets false.
        switch (sourcePluginId) {
            case SourcePluginManager.PICTURES_ID:
            case SourcePluginManager.VIDEOS_ID:
            case SourcePluginManager.FILES_ID:
            case SourcePluginManager.MUSIC_ID:
            case SourcePluginManager.EVENTS_ID:
                return true;
            default:
                return false;
        }
    }

    /**
     * Each call returns a new plugin instance, because nothing here is cached or shared between
     * calls.
     */
    public SourcePlugin createSourcePlugin(int sourcePluginId) {
        switch (sourcePluginId) {
            case SourcePluginManager.PICTURES_ID:
                return new PictureSourcePlugin();
            case SourcePluginManager.VIDEOS_ID:
                return new VideoSourcePlugin();
            case SourcePluginManager.FILES_ID:
                return new FileSourcePlugin();
            case SourcePluginManager.MUSIC_ID:
                return new MusicSourcePlugin();
            case SourcePluginManager.EVENTS_ID:
                return new CalendarSourcePlugin();
            default:
                // Reached for exactly the ids that hasSourcePlugin rejects, so callers are
                // expected to ask it first.
                throw new IllegalArgumentException("No source plugin for id " + sourcePluginId);
        }
    }
}
