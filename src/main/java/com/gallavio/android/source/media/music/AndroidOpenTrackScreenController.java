/*
 * Controller for opening an audio track on Android. It names AndroidOpenTrackScreen as the screen
 * class, and its constructor unregisters this instance from connectivity-change messages on the
 * bus.
 */
package com.gallavio.android.source.media.music;

import com.digicel.space.R;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Android implementation of OpenItemScreen for audios
 */
public class AndroidOpenTrackScreenController extends OpenTrackScreenController implements BusMessageHandler {

    /**
     * Box built from the generic music drawable, shared by every instance.
     */
    private static final Box GENERIC_TRACK_ICON = new Box(R.drawable.common_imgmusic_thumb_notext);

    public AndroidOpenTrackScreenController() {
        // Stop handling connectivity change messages
        Bus.getInstance().unregisterMessageHandler(ConnectivityChangeMessage.class, this);
    }

    @Override
    public Class<? extends OpenItemScreen> getOpenItemScreenClass() {
        return AndroidOpenTrackScreen.class;
    }

}
