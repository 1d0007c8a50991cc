package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.DeviceViewOnClickListener;
import com.gallavio.client.ui.view.ServiceViewOnClickListener;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Return values from the controller for the {@see SourceSelectionView}.
 */
public class SourceSelectionViewController implements DeviceViewOnClickListener,
        ServiceViewOnClickListener, BusMessageHandler {

    private static final String TAG_LOG = SourceSelectionViewController.class.getSimpleName();

    private SourceSelectionView sourceSelectionView;
    private SourcePlugin sourcePlugin;
    private Localization localization;
    private Customization customization;
    private ExternalServices externalServices;
    private Devices devices;

    public SourceSelectionViewController(SourceSelectionView sourceSelectionView,
                                         SourcePlugin sourcePlugin,
                                         Controller controller) {
        this.sourceSelectionView = sourceSelectionView;
        this.sourcePlugin = sourcePlugin;

        localization = controller.getLocalization();
        customization = controller.getCustomization();
        externalServices = controller.getExternalServices();

        devices = controller.getDevices();

        // Registered here and removed only in onDestroy; if onDestroy is skipped, this controller
        // stays on the bus and keeps pushing lists into the view.
        BusService.registerMessageHandler(RefreshMessage.class, this);
    }

    /**
     * @return the title to use for this screen.
     */
    public String getTitle() {
        return localization.getLanguage("sourceselection_screen_title");
    }

    /**
     * @return the title to use for the empty view if the list of the
     * service is empty.
     */
    public String getEmptyViewTitle() {
        return localization.getLanguage("sourceselection_emptyview_title");
    }

    /**
     * @return the description to use for the empty view if the list of the
     * service is empty.
     */
    public String getEmptyViewDescription() {
        String description = localization.getLanguage("sourceselection_emptyview_description");
        // The ${PORTAL_URL} placeholder is filled with the portal address with its protocol part
        // removed, not the full URL.
        return StringUtil.replaceAll(description, "${PORTAL_URL}",
            StringUtil.extractAddressFromUrl(customization.getPortalURL(),
            StringUtil.getProtocolFromUrl(customization.getPortalURL())));
    }

    /**
     * @return the list of the user's devices.
     */
    public List<Device> getDevices() {
            return devices.getDevices();
    }

    /**
     * Method to call case the controller of this screed is destroyed.
     * Releasing resources in this method.
     */
    public void onDestroy() {
        // Must be called when the screen goes away to undo the constructor's registration with the
        // bus.
        BusService.unregisterMessageHandler(RefreshMessage.class, this);
    }

    /**
     * Process incoming messages
     * @param message the message
     */
    public void receiveMessage(BusMessage message) {
        if (message instanceof RefreshMessage) {
            RefreshMessage rm = (RefreshMessage)message;
            // Only refresh code 1 for this screen's own plugin updates the lists; other codes and
            // other plugins' refreshes are ignored.
            if (rm.getCode() == RefreshMessage.SOURCE_SUCCESS &&
                    sourcePlugin.getId() == rm.getRefreshablePlugin().getId()) {
                // Both lists are rebuilt from current data on every matching refresh, devices
                // first, then services.
                refreshDevicesList();
                refreshServicesList();
            }
        }
    }

    /**
     * Notify whether message handling should run on separate thread
     *
     * @return a boolean value indicating whether message handling should run
     *         on separate thread.
     *         Implementers are free to return the desired value. If true is
     *         returned, message handler will be invoked on a separate thread.
     *         If false is returned the method receiveMessage() will be invoked
     *         on the same thread of the message publisher.
     */
    public boolean runOnSeparateThread() {
        // Returning false makes receiveMessage, and so the view's setDevices and setServices
        // calls, run on whatever thread published the RefreshMessage.
        return false;
    }

    /**
     * Updates the devices list using the current list of the user's devices.
     */
    private void refreshDevicesList() {
        sourceSelectionView.setDevices(getDevices());
    }

    /**
     * Updates the services list using the current content of the external
     * services.
     * The list contains only supported services.
     */
    private void refreshServicesList() {
        sourceSelectionView.setServices(getServices());
    }


    /**
     * @return the list of the supported user's services.
     */
    public List<Service> getServices() {
        // Filtering is redone on each call, so the result follows the current external services
        // and origins.
        Vector<Service> services = externalServices.getAllServices();

        Vector<String> supportedOrigins = getSupportedOrigins();
        List<Service> enabledServices = new ArrayList<Service>();
        // A null service list or null origins yields an empty list, never null, so callers can
        // show the empty view without a null check.
        if (services != null && supportedOrigins != null) {
            for(Service service : services) {
                if(isServiceSupportedBySource(service, supportedOrigins)) {
                    enabledServices.add(service);
                }
            }
        }
        return enabledServices;
    }

    /**
     * Check if the service is supported by the source.
     *
     * @param service the service to check.
     * @param supportedOrigins the supported origins to use for the check.
     *
     * @return whether the service is supported or not.
     */
    private boolean isServiceSupportedBySource(Service service, Vector<String> supportedOrigins) {
        // A service is kept only when its service name equals one of the origin strings exactly,
        // as Vector.contains compares with equals.
        return supportedOrigins != null &&
                supportedOrigins.contains(service.getServiceName());
    }

    /**
     * Get the supported origins of the source.
     * @return the supported origins or null if the source type doesn't contain it.
     */
    private Vector<String> getSupportedOrigins() {
        // Only a SapiSyncSource has supported origins; any other source type gives null, so
        // getServices returns an empty list for it.
        return (sourcePlugin.getSyncSource() instanceof SapiSyncSource) ?
            ((SapiSyncSource)sourcePlugin.getSyncSource()).getSupportedOrigins() :
            null;
    }

    /**
     * Process the click on a device view. It notifies the caller about the click.
     *
     * @param device the device that has been clicked.
     */
    public void onDeviceViewClick(Device device) {
        sourceSelectionView.notifyCallerOfSelectedDevice(device);
    }

    /**
     * Process the click on a service view. It notifies the caller about the click.
     *
     * @param service the service that has been clicked.
     */
    public void onServiceViewClick(Service service) {
        sourceSelectionView.notifyCallerOfSelectedService(service);
    }

}
