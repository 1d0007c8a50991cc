package com.gallavio.client.ui.view;

/**
 * Called when a view is long clicked.
 */
public interface OnLongClickListener {

    /**
     * Takes no arguments, so the listener must already know which view it serves.
     */
    void onLongClick();
}
