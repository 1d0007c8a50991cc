package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

/**
 * Placeholder player for a source with no playable item. It always reports status -2, and play
 * only logs an error.
 */
public class NoItemPlayer extends ItemPlayer {

    protected static final String TAG_LOG = NoItemPlayer.class.getSimpleName();

    public NoItemPlayer(SourcePlugin source, Configuration configuration) {
        // -2 is passed to the base class as this player's fixed value and is reused below as the
        // status it keeps returning to.
        super(source, STATUS_IDLE, configuration);
    }

    // seek still works as for others item players
    @Override
    public void seek(Playback.Position pos, int seektype) {
        super.seek(pos, seektype);
        // Resets the status to -2 after the base seek, so a seek never leaves this player in
        // another state.
        setStatus(STATUS_IDLE, seektype);
    }

    @Override
    public boolean play(Screen s) {
        Log.error(TAG_LOG, "This dummy player cannot play");
        setStatus(STATUS_IDLE);
        // Returns false since nothing plays, keeping status -2.
        return false;
    }

    // player still stay in stopped status
    @Override
    public boolean pause() {
        setStatus(STATUS_IDLE);
        return false;
    }

    // player still stay in stopped status
    @Override
    public void replay() {
        // same as pause
        setStatus(STATUS_IDLE);
    }

}
