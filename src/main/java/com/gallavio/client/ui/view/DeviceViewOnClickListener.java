package com.gallavio.client.ui.view;

import com.gallavio.client.source.Device;

/**
 * Defines the listener for OnClick events on device views
 */
public interface DeviceViewOnClickListener {
    /**
     * Notifies the click event on the given device view
     */
    public void onDeviceViewClick(Device device);
}
