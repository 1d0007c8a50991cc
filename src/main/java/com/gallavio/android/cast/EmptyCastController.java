/*
 * Gives every Cast operation a fixed answer or makes it do nothing. No item is casting, no
 * operation is allowed, there is no cast name, and the player reports the idle state with the
 * finished idle reason. Listeners are not stored, so none is ever notified here.
 * ChromecastController builds on this class and relies on isOperationAllowed to refuse casts.
 */
package com.gallavio.android.cast;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.storage.Tuple;

/**
 * The cast controller used when the customization names no cast framework: casting is never
 * available, so every operation does nothing.
 */
public class EmptyCastController extends Cast {

    public EmptyCastController() {
    }

    /**
     * The listener is dropped, so a subclass that notifies listeners has to keep its own list.
     */
    public void addCastListener(CastListener castListener) {
    }

    public void removeCastListener(CastListener castListener) {
    }

    public void removeAllCastListeners() {
    }

    public boolean isCasting() {
        return false;
    }

    /**
     * Because this returns false, ChromecastController.castItem logs the refusal and tells its
     * listeners the cast is not allowed.
     */
    public boolean isOperationAllowed() {
        return false;
    }

    public void disconnectCast() {
    }

    public String getCastName() {
        return null;
    }

    public boolean isItemBeingCastedByUs(Long itemId, RefreshablePlugin plugin) {
        return false;
    }

    public boolean isItemBeingCastedByUs(Tuple returnedTuple, RefreshablePlugin plugin) {
        return false;
    }

    public boolean isItemBeingCastedByUs() {
        return false;
    }

    public void stopCast() {
    }

    public void castItem(RefreshablePlugin plugin, Tuple t) {
    }

    public void onMuteCast() {
    }

    public void onCastVolumeDown() {
    }

    public void onCastVolumeUp() {
    }

    public void setAutoCast(RefreshablePlugin plugin, Tuple t) {
    }

    public int getPlayerState() {
        return playerStateIdle;
    }

    public void onPauseCast() {
    }

    public void onPlayCast() {
    }

    public int getIdleStatus() {
        return idleReasonFinished;
    }

    public void initMediaDiscovery() {
    }

    public void startMediaDiscovery() {
    }

    public void stopMediaRouterDiscovery() {
    }

    public void restartCroutonShown() {
    }
}
