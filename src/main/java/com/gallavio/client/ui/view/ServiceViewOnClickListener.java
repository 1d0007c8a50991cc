package com.gallavio.client.ui.view;

import com.gallavio.client.services.Service;

/**
 * Defines the listener for OnClick events on service views
 */
public interface ServiceViewOnClickListener {
    /**
     * Notifies the click event on the given service view
     */
    public void onServiceViewClick(Service service);
}
