package com.gallavio.client.controller;

import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/**
 * Platform-neutral casting controller: subclasses do the device work, while this class keeps the
 * player-state codes and posts crouton bar toggles on the shared Bus.
 */
public abstract class Cast {

    /**
     * Message to signal show/hide of the CroutonBar
     */
    public static class ToggleCroutonBarMessage extends BusMessage {

        /**
         * Set once in the constructor with no setter; true asks subscribers to show the bar and
         * false to hide it.
         */
        private boolean show;

        public ToggleCroutonBarMessage(boolean show) {
        	super();
            this.show = show;
        }

        public boolean isShow() {
            return show;
        }
    }
    /**
     * 
     * message to disconnect the casting device
     *
     */
    public static class DisconnectCastMessage extends BusMessage {
		
	}

    /**
     * 
     * Some player state constants
     *
     */
    public int playerStatePlaying = -1;
    /**
     * Every state code starts at -1 and holds it until its setter runs, so a comparison against
     * getPlayerState() made before setup matches nothing unless the player also reports -1.
     */
    public int playerStatePaused = -1;
    public int playerStateIdle = -1;
    public int playerStateBuffering = -1;
    /**
     * Compared with getIdleStatus() when the player is idle, to tell a finished playback from
     * other idle reasons; -1 until set.
     */
    public int idleReasonFinished = -1;

    /**
     * These setters let the implementation supply the player's own numbers, so this class never
     * fixes what the codes mean.
     */
    public void setIdleReasonFinished(int idleReasonFinished) {
        this.idleReasonFinished = idleReasonFinished;
    }

    public void setPlayerStateBuffering(int playerStateBuffering) {
        this.playerStateBuffering = playerStateBuffering;
    }

    public void setPlayerStateIdle(int playerStateIdle) {
        this.playerStateIdle = playerStateIdle;
    }

    public void setPlayerStatePaused(int playerStatePaused) {
        this.playerStatePaused = playerStatePaused;
    }

    public void setPlayerStatePlaying(int playerStatePlaying) {
        this.playerStatePlaying = playerStatePlaying;
    }

    public int getPlayerStatePlaying() {
        return playerStatePlaying;
    }

    public int getPlayerStatePaused() {
        return playerStatePaused;
    }

    public int getPlayerStateIdle() {
        return playerStateIdle;
    }

    public int getPlayerStateBuffering() {
        return playerStateBuffering;
    }

    public int getIdleReasonFinished() {
        return idleReasonFinished;
    }

	public void showCastCrouton() {
		// Sent through the singleton Bus, so every subscriber to ToggleCroutonBarMessage gets it,
		// not only a single view.
		Bus.getInstance().sendMessage(new ToggleCroutonBarMessage(true));
	}

	public void hideCastCrouton() {
		Bus.getInstance().sendMessage(new ToggleCroutonBarMessage(false));
	}

    /**
     * Allows async notification of some casting events
     */
    public interface CastListener {
    	
    	/**
    	 * Called when casting is disconnected
    	 */
    	void onDisconnect();

        /**
         * Called with the result of a cast operation.
         */
        void	onCastResult(boolean isCastOperationAllowed);

	    /**
	     * Called when the remote media player status is updated.
	     */
	    void onRemoteMediaPlayerStatusUpdated();

	    /**
	     * Called when the remote media player metadata is updated.
	     */
	    void onRemoteMediaPlayerMetadataUpdated();

    }

    /**
     * Register a Cast listener
     * @param castListener
     */
    public abstract void addCastListener(CastListener castListener);

    /**
     * Removes the given listener
     * @param castListener
     */
    public abstract void removeCastListener(CastListener castListener);

    /**
     * return true is a device is connected or isConnected
     */
    public abstract boolean isCasting();

    /**
     * Indicates whether the cast operation is allowed.
     * @return true if the cast operation is allowed
     */
    public abstract boolean isOperationAllowed();

    /**
     * Disconnect from the current casting device if any
     */
    public abstract void disconnectCast();

    public abstract String getCastName();

    /**
     * Removes all listeners
     */
    public abstract void removeAllCastListeners();

    /**
     * Overloads check whether the item, found by id or by tuple within the given plugin, is the
     * one this client is casting; the no-argument form asks about the current cast.
     */
    public abstract boolean isItemBeingCastedByUs(Long itemId, RefreshablePlugin plugin);

    public abstract boolean isItemBeingCastedByUs(Tuple returnedTuple, RefreshablePlugin plugin);

    public abstract boolean isItemBeingCastedByUs();

    public abstract void stopCast();

    public abstract void castItem(RefreshablePlugin plugin, Tuple t);

    public abstract void onMuteCast();
    public abstract void onCastVolumeDown();
    public abstract void onCastVolumeUp();
    /**
     * Takes the same plugin and tuple pair as castItem.
     */
    public abstract void setAutoCast(RefreshablePlugin plugin, Tuple t);
    
    /**
     * Returns the state of the player.
     */
    public abstract int  getPlayerState ();
    public abstract void onPauseCast();
    public abstract void onPlayCast();
    
    /**
     * If the player is idle, returns an integer which represents the reason
     * for which it is idle.
     */
    public abstract int  getIdleStatus ();
    
    /**
     * Initializes the Media Discovery system.
     */
    public abstract void initMediaDiscovery();

    /**
     * Starts Media Discovery to discover available cast devices.
     */
    public abstract void startMediaDiscovery();

    /**
     * Stops Media Discovery.
     */
    public abstract void stopMediaRouterDiscovery();
    
    public abstract void restartCroutonShown();

}
