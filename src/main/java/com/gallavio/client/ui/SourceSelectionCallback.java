package com.gallavio.client.ui;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;

public interface SourceSelectionCallback {

    /**
     * Called when one of the sub-items of that source was selected
     * @param service
     */
    public void onServiceSelected(Service service);

    /**
     * Called whenever the source was selected
     * @param device
     */
    public void onDeviceSelected(Device device);
}
