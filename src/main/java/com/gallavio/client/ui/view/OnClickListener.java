package com.gallavio.client.ui.view;

/**
 * Called when a view is clicked.
 */
public interface OnClickListener {

    /**
     * Takes no arguments, so the listener must already know which view it serves.
     */
    void onClick();
}
