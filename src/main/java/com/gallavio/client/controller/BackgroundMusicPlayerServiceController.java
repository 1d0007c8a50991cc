package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;

/**
 * Groups methods related to handling the background music player service. 
 */
public class BackgroundMusicPlayerServiceController {

    /**
     * Retrieve whether or not the given item may be played through bandwidth
     *  
     * @param playback
     * @param currentItem
     * 
     * @return true if the answer of bandwidth question has to be managed, otherwise false.
     */
    public static boolean isTrackPlaybackQuestionNeeded(Playback playback, ItemLocation currentItem) {
        boolean result = false;

        Controller controller = Controller.getInstance();

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

        if (networkStatus.isConnected()) {
            final boolean isWiFiConnected = networkStatus.isWiFiConnected();
            if (!isWiFiConnected) {
                boolean isBandwidthSaverEnabled = controller.getConfiguration().isBandwidthSaverEnabled();
                if (isBandwidthSaverEnabled) {
                    // The user has already chosen a playback mode
                    boolean alreadyAsked = 
                            (playback.getPlaybackMode() != Playback.PlaybackMode.UNDEFINED) &&
                            (playback.getPlaybackMode() != Playback.PlaybackMode.PENDING);

                    // Status 2 is the size-limited mode, the same value BandwidthSaverController
                    // checks. In that mode the saver applies only when the current item exceeds
                    // the threshold.
                    final boolean skipItemsBiggerThanThreshold = 2 == controller.getBandwidthSaverController().getBandwidthSaverStatus();
                    if (skipItemsBiggerThanThreshold) {
                        //
                        // check the size
                        //

                        // Retrieve the size
                        long size = getItemSize(currentItem);
                        
                        // Only skip items bigger than the threshold.
                        isBandwidthSaverEnabled = size > controller.getCustomization().getMaxAllowedFileSizeThresholdForBWS();
                    }
                    
                    // check the presence of remote files
                    if(alreadyAsked || !isBandwidthSaverEnabled || !playback.hasAtLeastOneRemoteOnlyItem()) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get item size
     *  
     * @param itemLocation
     * 
     * @return item size
     */
    protected static long getItemSize(ItemLocation itemLocation) {

        final Long id = itemLocation.getId();
        final SourcePlugin plugin = (SourcePlugin)itemLocation.getPlugin();
        final Tuple currentItemTuple = MediaMetadataUtils.retrieveItemTuple(id, plugin.getMetadataTable());
        
        return MediaMetadataUtils.getItemSize(currentItemTuple);
    }
}
