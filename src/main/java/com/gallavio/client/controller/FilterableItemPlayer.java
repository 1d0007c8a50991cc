/*
 * Moves a playback position by an offset while passing over items that isToBeSkipped rejects. Each
 * single step is delegated to the parent ItemPlayer's computePosition, and only landings on kept
 * items count toward the offset.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.util.Log;

public abstract class FilterableItemPlayer extends ItemPlayer {

    private static final String TAG_LOG = FilterableItemPlayer.class.getSimpleName();

    public FilterableItemPlayer(RefreshablePlugin refreshablePlugin, int initialStatus, Configuration configuration)
    {
        super(refreshablePlugin, initialStatus, configuration);
    }

    @Override
    protected Playback.Position computePosition(Playback.Position p, int offset) {

        // An unknown position is returned as is, with no stepping.
        if(p.isUnknown()) {
            return p;
        }

        // The sign of the offset picks the direction. An offset of 0 yields step 1, but the loop
        // then never runs, so the result is a new Position on the starting track.
        int step = ( offset < 0 ? -1 : 1 );

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Compute position: start position is " + p.getTrack() + ", offset is " + offset + ", step is " + step);
        }

        Playback.Position newPosition = playback.new Position(p.getTrack());

        int registeredSteps = 0;
        // Example: with offset 2 and one skipped item in between, this takes three single steps
        // but counts only two.
        while(registeredSteps != Math.abs(offset)) {
            newPosition = super.computePosition(newPosition, step);

            if(Log.isLoggable(Log.TRACE)) {
                String sourceName = refreshablePlugin != null ? refreshablePlugin.getLabel() : "<null source>";
                String position = newPosition.getTrack().toString();
                Log.trace(TAG_LOG, "Compute position for " + sourceName + ": after step new position is " + position);
            }

            ItemLocation newPositionItem = playback.getItemAt(newPosition);
            if(!isToBeSkipped(newPositionItem)) {
                ++registeredSteps;
            }

            // If stepping comes back to the starting track with no counted step, one more step is
            // taken and the loop stops, so it ends even when every item is skipped.
            if(newPosition.getTrack().equals(p.getTrack()) && registeredSteps == 0) {
                // We have done a full round and we are back to the starting
                // point without taking any valid step
                newPosition = super.computePosition(newPosition, step);
                break;
            }
        }

        p = newPosition;
        Log.trace(TAG_LOG, "Compute position: returning " + p.getTrack());
        return p;
    }

}
