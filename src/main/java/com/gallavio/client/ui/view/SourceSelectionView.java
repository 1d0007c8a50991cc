package com.gallavio.client.ui.view;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;

import java.util.List;

/**
 * Defines the view that shows the service lists
 */
public interface SourceSelectionView {
    /**
     * Set the service list on the view
     * @param services the new service list, can be empty but not null.
     */
    public void setServices(List<Service> services);
    
    /**
     * Set the device list on the view
     * @param devices the new device list, can be empty but not null
     */
    public void setDevices(List<Device> devices);
    
    /**
     * Notifies the caller about the selection of the given service
     * @param service
     */
    public void notifyCallerOfSelectedService(Service service);
    
    /**
     * Notifies the caller about the selection of the given device
     * @param device
     */
    public void notifyCallerOfSelectedDevice(Device device);

}
