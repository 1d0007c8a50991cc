package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ServiceInfoScreen;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This class implements the controller for the view service connection screen.
 * It is in charge of getting the localized text and handling the user actions.
 */
public class ServiceViewConnectionScreenController {

    private static final String TAG_LOG = ServiceViewConnectionScreenController.class.getSimpleName();

    /** Reference to the screen that this controller manages */
    private ServiceInfoScreen screen;

    /** Reference to the service being handled. */
    private final Service service;


    /** Reference to the Controller that manages this page*/
    private final Controller controller;

    /** Reference to the DisplayManager that eventually shows this page */
    private final DisplayManager displayManager;

    /** Link to the Localization of the application */
    private final Localization localization;

    /** True if the settings page needs to be shown after a successful
     disconnection, false otherwise. */
    private final Boolean showSettingsAfterDisconnection;

    /** The import monitor can be null */
    private final ServicesImportMonitor importMonitor;

    /** Creates the controller for the given screen and service */
    public ServiceViewConnectionScreenController(ServiceInfoScreen screen,
            Service service,
            boolean showSettingsAfterDisconnection,
            Controller controller) {

        this.screen = screen;
        this.service = service;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        this.showSettingsAfterDisconnection = showSettingsAfterDisconnection;
        // May be null; every use below checks it first, so screens work without import monitoring.
        this.importMonitor = controller.getServicesImportMonitor();
    }

    /**
     * Called when the screen is being destroyed. Released resources and
     * references to the screen.
     */
    public void onDestroy() {
        screen = null;
    }

    /**
     * Get the associated screen
     * @return the Screen object
     */
    public Screen getScreen() {
        return screen;
    }

    /**
     * Get the title to assign to this screen
     * @return the title for the screen
     */
    public String getScreenTitle() {
        String text =
            localization.getLanguageWithService("service_viewconnection_screen_title",
                                                service.getServiceName());
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        return text;
    }

    /**
     * Asks the user to confirm the disconnection, unless an import is in progress.
     */
    public void disconnectMenuOptionSelected() {
        // An ongoing import blocks disconnection; the check comes before the connectivity test so
        // the user gets the import message even when offline.
        if (isImportInProgress()) {
            String message =
                localization.getLanguageWithService("service_viewconnection_screen_disconnect_failed_importinprogress_message",
                                                    service.getServiceName());
            message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
            displayManager.showMessage(screen, message);
        } else {
            boolean isConnectionAvailable =
                    displayManager.isConnectionAvailableOrDisplayMessage(screen,
                                localization.getLanguage("no_connection_toast"));
            if (isConnectionAvailable) {
                String message =
                        localization.getLanguageWithService("service_viewconnection_screen_disconnect_confirmation_message",
                                                            service.getServiceName());
                message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
                // The yes action runs disconnect(), which checks connectivity again because the
                // network may drop while the question is shown; no action is passed for "no".
                displayManager.askYesNoQuestion(screen, message, new Runnable() {
                    public void run() {
                        disconnect();
                    }
                }, null, 0);
            }
        }
    }

    private boolean isImportInProgress() {
        // Without a monitor no import is ever reported as in progress, so disconnect and disable
        // are never blocked.
        return importMonitor != null ? importMonitor.isImportInProgress(service) : false;
    }

    /**
     * Disconnect the services
     */
    public void disconnect() {

        boolean isConnectionAvailable =
        displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"));
        if (isConnectionAvailable) {
            // Revocation and the refresh that follows are network work, so they run off the
            // calling thread.
            new DisconnectThread().start();
        }
    }

    /**
     * Get the intro text to be shown at the beginning of the screen
     * @return the intro text
     */
    public String getIntroText() {
        return localization.getLanguageWithService("service_viewconnection_screen_intro",
                                                   service.getServiceName());
    }

    /**
     * Get the association account name
     * @return the account name
     */
    public String getAccountName() {
        return service.getAccountName();
    }

    /**
     * Get the description text to be shown below the disconnect button
     * @return the description text
     */
    public String getDescriptionText() {
        String text =
            localization.getLanguageWithService("service_viewconnection_screen_description",
                                                service.getServiceName());
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        return text;
    }

    /**
     * Create an instance of the ExternalServiceHandler. Subclasses should override this
     * to return the opportune ExternalServiceHandler implementation if they need
     * custom behavior.
     *
     * @return an ExternalServiceHandler instance
     */
    protected ExternalServiceHandler createExternalServiceHandler() {
        return new ExternalServiceHandler(controller,
                                          controller.getNetworkTaskExecutor(), 0, 0);
    }

    /**
     * Exactly one of the enable/disable options is shown for a service that supports sharing;
     * neither is shown when it has no supported sources.
     */
    public boolean getShowDisableViewMenuOption() {
        return doesServiceSupportShare() && doesServiceHaveImportActive();
    }

    public boolean getShowEnableViewMenuOption() {
        return doesServiceSupportShare() && !doesServiceHaveImportActive();
    }

    public void enableViewMenuOptionSelected() {
        boolean isConnectionAvailable =
            displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"));
        if (isConnectionAvailable) {
            new EnableViewThread().start();
        }
    }

    public void disableViewMenuOptionSelected() {
        // Disabling is refused while an import runs, mirroring disconnectMenuOptionSelected.
        if (isImportInProgress()) {
            String message =
                localization.getLanguage("service_viewconnection_screen_disableview_failed_importinprogress_message");
            message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
            displayManager.showMessage(screen, message);
        } else {
            boolean isConnectionAvailable =
                displayManager.isConnectionAvailableOrDisplayMessage(screen,
                    localization.getLanguage("no_connection_toast"));
            if (isConnectionAvailable) {
                new DisableViewThread().start();
            }
        }
    }

    private boolean doesServiceSupportShare() {
        // A null list and an empty list both count as no sharing support.
        return service.getSupportedSources() != null &&
                !service.getSupportedSources().isEmpty();
    }

    private boolean doesServiceHaveImportActive() {
        return service.getImportedSources() != null &&
                !service.getImportedSources().isEmpty();
    }

    public String getDisableViewMenuOptionText() {
        String viewMenuText = localization.getLanguage("menu_disableserviceview");
        viewMenuText = StringUtil.replaceAll(viewMenuText, "${SERVICE_NAME}", service.getDisplayName());
        return viewMenuText;
    }

    public String getEnableViewMenuOptionText() {
        String viewMenuText = localization.getLanguage("menu_enableserviceview");
        viewMenuText = StringUtil.replaceAll(viewMenuText, "${SERVICE_NAME}", service.getDisplayName());
        return viewMenuText;
    }

    /**
     * Thread for disconnecting a service.
     */
    private class DisconnectThread extends Thread {
        public void run() {
            // The dialog id is kept so each exit path below can dismiss the same dialog.
            int pdialogId = displayManager.showProgressDialog(screen,
                    localization.getLanguage("message_please_wait"), null);

            Exception exception = null;
            try {
                createExternalServiceHandler().revokeServiceAuthorization(service);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to revoke service authorization", ex);
                exception = ex;
            }
            // Server-side state is only touched after revocation succeeded; on failure the local
            // service is left unchanged.
            if (exception == null) {
                // Now refresh the service to avoid any potential desynchronization
                // of the client and the server
                controller.getExternalServices().refreshService(service.getServiceName(),
                        new ExternalServices.RefreshListener()
                        {
                            public void onRefreshStarted()
                            {}
                            public void onRefreshCompleted(boolean gotService)
                            {
                                // When the service gets disconnected we clean its imported
                                // sources
                                service.setImportedSources(new Vector());
                                // We also reset the authorization flag to make sure that
                                // we are working against the right status. The refresh
                                // should have already taken
                                // care of this, but we are extra safe here.
                                service.setIsAuthorized(false);

                                controller.getExternalServices().saveService(service);
                                // Local state is cleared and saved before the screen is told and
                                // hidden, so anything opened next reads the disconnected service.
                                // The screen may already have been released by onDestroy while this thread ran.
                                if (screen != null) {
                                    screen.setAccountDisconnectionResult(true);
                                }
                                displayManager.dismissProgressDialog(screen, pdialogId);
                                displayManager.hideScreen(screen);

                                // If requested, show the screen with services info
                                if (showSettingsAfterDisconnection) {
                                    Map<String, Object> params = new HashMap<String, Object>();
                                    params.put("SERVICE_NAME_PARAM", service.getServiceName());
                                    displayManager.showScreen(Controller.SERVICE_SETTINGS_SCREEN_ID,
                                                              params);
                                }
                            }
                        });
            } else {
                String text;
                // A processing error gets the import-in-progress text, as the server refused
                // because work on the service is still running.
                if (isProcessingError(exception)) {
                    text =
                        localization.getLanguageWithService("service_viewconnection_screen_disconnect_failed_importinprogress_message",
                                                            service.getServiceName());
                    text = StringUtil.replaceAll(text, "${SERVICE_NAME}",
                                                 service.getDisplayName());
                } else {
                    text = localization.getLanguageWithService("service_viewconnection_screen_disconnect_failed_message",
                                                               service.getServiceName());
                }
                displayManager.dismissProgressDialog(screen, pdialogId);
                displayManager.showMessage(screen, text);
            }
        }
    }

    private boolean isProcessingError(Exception ex) {
        if (ex instanceof SapiException) {
            // Only a SapiException with this exact code counts; any other exception, or a
            // different code, gives the generic failure message.
            return "EXT-SRV-1015".equals(((SapiException)ex).getCode());
        }
        return false;
    }

    private class EnableViewThread extends Thread {
        public void run() {
            int pdialogId = displayManager.showProgressDialog(screen,
                    localization.getLanguage("message_please_wait"), null);

            Exception exception = null;
            try {
                createExternalServiceHandler().activateImport(service);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to enable import for service: " +
                    service.getServiceName(), ex);
                exception = ex;
            }
            // Sources are recorded on the service before importStarted, because the monitor reads
            // getImportedSources() to know which media types to wait for.
            if (exception == null) {
                // Add to the service the media sources that support its origin
                addImportedSourcesToExternalServices();
                if (importMonitor != null) {
                    importMonitor.importStarted(service);
                }
                // The screen may already have been released by onDestroy while this thread ran.
                if (screen != null) {
                    screen.setImportActivatedResult(true);
                }
                displayManager.dismissProgressDialog(screen, pdialogId);
                displayManager.hideScreen(screen);
                showActivationSucceededMessage();
                // The refresh comes last so its refresh messages reach a monitor that already
                // expects these media types.
                triggerRefresh();
            } else {
                String message;
                if (isProcessingError(exception)) {
                    message = localization.getLanguage("service_viewconnection_screen_activate_failed_deletioninprogress_message");
                    message = StringUtil.replaceAll(message, "${SERVICE_NAME}",
                                                    service.getDisplayName());
                } else {
                    message = localization.getLanguage("service_viewconnection_screen_activate_failed_message");
                }

                displayManager.dismissProgressDialog(screen, pdialogId);
                displayManager.showMessage(screen, message);
            }
        }
    }

    private class DisableViewThread extends Thread {
        public void run() {
            int pdialogId = displayManager.showProgressDialog(screen,
                    localization.getLanguage("message_please_wait"), null);

            Exception exception = null;
            try {
                createExternalServiceHandler().deactivateImport(service);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to deactivate import for service: " +
                    service.getServiceName(), ex);
                exception = ex;
            }
            if (exception == null) {
                // Now refresh the service to be in synch with the server
                controller.getExternalServices().refreshService(service.getServiceName(),
                        new ExternalServices.RefreshListener()
                        {
                            public void onRefreshStarted()
                            {}
                            public void onRefreshCompleted(boolean gotService)
                            {
                                // After disabling, the service keeps no imported sources, which
                                // flips the menu back to the enable option.
                                service.setImportedSources(new Vector());
                                controller.getExternalServices().saveService(service);
                                // The screen may already have been released by onDestroy while this thread ran.
                                if (screen != null) {
                                    screen.invalidateMenu();
                                }
                                displayManager.dismissProgressDialog(screen, pdialogId);
                                displayManager.hideScreen(screen);

                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("SERVICE_NAME_PARAM", service.getServiceName());
                                displayManager.showScreen(Controller.SERVICE_SETTINGS_SCREEN_ID,
                                                          params);
                            }
                        });
            } else {
                String message;
                if (isProcessingError(exception)) {
                    message = localization.getLanguage("service_viewconnection_screen_disableview_failed_importinprogress_message");
                    message = StringUtil.replaceAll(message, "${SERVICE_NAME}",
                                                    service.getDisplayName());
                } else {
                    message = localization.getLanguage("service_viewconnection_screen_disableview_failed_message");
                }

                displayManager.dismissProgressDialog(screen, pdialogId);
                displayManager.showMessage(screen, message);
            }
        }
    };

    private void addImportedSourcesToExternalServices() {
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager()
                .getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            // Only media sources with a metadata table and a GallavioMediaSyncSource whose
            // supported origins include this service name are added; the remote URI is what gets
            // stored.
            if (source.isMedia() && source.getMetadataTable() != null) {
                if (source.getSyncSource() instanceof GallavioMediaSyncSource) {
                    GallavioMediaSyncSource ss = (GallavioMediaSyncSource)source.getSyncSource();
                    if (ss.getSupportedOrigins().contains(service.getServiceName())) {
                        service.addImportedSource(ss.getConfig().getRemoteUri());
                    }
                }
            }
        }
        // Saved once after the loop, so an empty match still persists the service.
        getExternalServices().saveService(service);
    }

    /**
     * Show the message confirming that the import was activated
     */
    private void showActivationSucceededMessage() {
        String message = localization.getLanguage("service_viewconnection_screen_activate_succeeded_message");
        message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
        displayManager.showMessage(screen, message);
    }

    private void triggerRefresh() {
        // When the service is activated we download the data
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().
                getEnabledAndWorkingSources();
        while(sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            // Uses the same filter as addImportedSourcesToExternalServices so the refreshed
            // plugins match the media types the monitor now waits for.
            if(source.isMedia() && source.getMetadataTable() != null) {
                if(source.getSyncSource() instanceof GallavioMediaSyncSource) {
                    GallavioMediaSyncSource ss = (GallavioMediaSyncSource)source.getSyncSource();
                    if (ss.getSupportedOrigins().contains(service.getServiceName())) {
                        plugins.add(source);
                    }
                }
            }
        }
        // Starts a "manual" refresh of only the matching plugins; an empty list is still passed
        // when nothing matches.
        controller.getRefreshTrigger().start("manual", plugins, 100);
    }

    /** Convenience method for getting the ExternalServices */
    private ExternalServices getExternalServices() {
        return controller.getExternalServices();
    }

}
