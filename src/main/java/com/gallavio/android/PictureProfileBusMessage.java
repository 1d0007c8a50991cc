package com.gallavio.android;

import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when a picture thumbnail is clicked, so that a screen picking the profile picture learns
 * which item is chosen: the item, or null when the click left no item selected.
 */
public class PictureProfileBusMessage extends BusMessage {

    /**
     * Null when the click left no item selected, so every receiver has to check before using it.
     */
    private final Tuple item;

    public PictureProfileBusMessage(Tuple item) {
        this.item = item;
    }

    /**
     * @return the selected item, or null if none is selected
     */
    public Tuple getItem() {
        return item;
    }
}
