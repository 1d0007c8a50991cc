package com.gallavio.client.controller;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * Builds the share options for a set of items and runs the share when one is clicked. Only
 * services listed in ENABLED_SERVICES that also support the plugin's remote source are offered.
 */
public class ShareDialogController extends OpenItemDialogController {

    private static final String TAG_LOG = ShareDialogController.class.getSimpleName();

    /**
     * Holds the external services supported for sharing
     */
    protected static final String[] ENABLED_SERVICES = {
                                                        "facebook",
                                                        "youtube",
                                                        "twitter",
                                                        "flickr",
                                                        "picasa",
                                                        "mail",
                                                        "mms" };

    /**
     * Whether one of the items to be shared is copyrighted
     */
    protected boolean hasAnyCopyrightedItem;

    /**
     * The constructor
     *
     * @param itemsIds the vector of item IDs to be shared.
     * @param sourcePlugin the underlying source plugin.
     */
    public ShareDialogController(Vector<Long> itemsIds, SourcePlugin sourcePlugin,
            Screen screen, Controller controller, boolean hasAnyCopyrightedItem) {
        super(itemsIds, sourcePlugin, screen, controller);
        this.hasAnyCopyrightedItem = hasAnyCopyrightedItem;
    }

    /**
     * It returns the array of share options
     */
    public ShareDialogOption[] getDropdownShareOptions() {

        Vector<Service> services = getSupportedServices();
        // A null list means the service list itself was empty, which is different from having no
        // supported service; only the null case triggers a refresh and the retry message.
        if (services == null) {
            //
            // Services are not available: refreshing the list of services
            // may solve the problem.
            //
            controller.getExternalServices().refreshAllServices(null);
            controller.getDisplayManager().showMessage(screen,
                    localization.getLanguage("share_via_service_retrying"));

            // Create a dummy empty list: the dialog will not display anything,
            // just a message to let the user know what is happening.
            services = new Vector<Service>();
        }
        // When services are missing this is 0, so an empty array is returned rather than null.
        int optionsCount = services.size();

        // Map option IDs to service names
        ShareDialogOption[] options = new ShareDialogOption[optionsCount];
        // The option value is the position in the list, so Mail, which is always moved to the
        // front when present, gets value 0.
        for (int i = 0 ; i < services.size(); i++) {
            Service s = services.get(i);
            String label;
            // Here we handle the little differences between the different labels, that are
            // generically "Share to ${SERVICE_NAME}"
            // There is only one exception: for the Mail service the label is
            // "Share via Mail..."
            // and for the MMS service the label is "Send to Mobile Phone".
            if (s.getServiceName().equals("mms")) {
                // The MMS label has no service-name placeholder, so no substitution is done on it.
                label = localization.getLanguage("share_option_send_to_mms_service");
            } else if (s.getServiceName().equals("mail")) {
                label = localization.getLanguage("share_option_share_via_service");
                label = StringUtil.replaceAll(label, "${SERVICE_NAME}", s.getDisplayName());
            } else {
                label = localization.getLanguage("share_option_share_to_service");
                label = StringUtil.replaceAll(label, "${SERVICE_NAME}", s.getDisplayName());
            }
            // options[i] lines up with services.get(i), so the array order follows the
            // supported-services order.
            options[i] = getOptionForShareService(i, s, label);
        }

        return options;
    }

    /**
     * Returns an Option instance for the input Service
     */
    private ShareDialogOption getOptionForShareService(
            int value, final Service s, String label) {

        // The option captures its own Service, so a click acts on the service that was shown even
        // if the service list is refreshed later.
        return new ShareDialogOption(displayManager, screen, label, value, s) {

            /*
             * The action to perform when this option is clicked.
             */
            public void onClick() {
                // If there is at least one item with copyright, sharing via external service is
                // not allowed
                if (hasAnyCopyrightedItem) {
                    String cannotShareMessage =
                        localization.getLanguageWithSource("copyright_item_share_error_long", sourcePlugin.getTag());
                    Log.error(TAG_LOG, "Cannot share item");

                    String okMessage = localization.getLanguage("dialog_ok");
                    displayManager.showOkDialog(screen, cannotShareMessage, okMessage);
                } else {

                    // Make a copy of the itemIds just to make sure that the this vector should not be
                    // changed while doing the processing
                    Vector<Long> items = new Vector<Long>();
                    // Items are copied before the share starts, so later changes to itemsIds do
                    // not affect the share thread.
                    items.addAll(itemsIds);

                    // Do not pass the task to the Controller for queuing but handle it here
                    ShareItemsHandler handler = new ShareItemsHandler(sourcePlugin, screen, controller);
                    handler.shareItemsWithService(items, s);

                    // This runs as soon as the share thread has been started, not after the share
                    // has finished.
                    if (getOptionCompletedAction() != null) {
                        getOptionCompletedAction().run();
                    }
                }
            }

        };
    }


    /**
     * Returns a vector holding the list of external services that support
     * the sharing of items for the current sync source.
     * @return a vector of Service
     */
    private Vector<Service> getSupportedServices() {

        // An empty vector here makes the method return null; a non-empty vector with no supported
        // service returns an empty vector.
        Vector services = controller.getExternalServices().getAllServices();

        Vector<Service> supported = new Vector<Service>();

        // Check if there are no external services available
        if (services.isEmpty()) {
            supported = null;
        } else {

            for (Object o : services) {
                Service service = (Service)o;

                // We only show the enabled services for share
                if (!isServiceEnabled(service)) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Service not enabled client side: " +
                                service.getServiceName());
                    }
                    continue;
                }

                // The remote URI is read again for every enabled service; each service decides on
                // its own whether it supports that URI.
                String remoteSourceUri = sourcePlugin.getSyncSource()
                                                               .getConfig()
                                                               .getRemoteUri();
                if (service.supportSource(remoteSourceUri)) {
                    if (service.getServiceName().equals("mail")) {
                        //
                        // Mail must be the first item on the list
                        //
                        supported.add(0, service);
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, service.getDisplayName() + " service added and moved to " +
                                                                                "first in list");
                        }
                    } else {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, service.getDisplayName() + " service added");
                        }
                        supported.add(service);
                    }
                }
            }
        }

        return supported;
    }

    /**
     * Checks if the input service is listed in the enabledServices.
     */
    private boolean isServiceEnabled(Service s) {
        // This is a plain case-sensitive lookup by name; a service whose name is not in the array
        // is never offered.
        for (int i=0; i<ENABLED_SERVICES.length; ++i) {
            if (ENABLED_SERVICES[i].equals(s.getServiceName())) {
                return true;
            }
        }
        return false;
    }
}
