/*
 * Drives the settings screen for one external service: it gives the screen menu visibility and
 * localized texts, and turns menu choices into authorization or import activation. Connecting goes
 * through the service authenticator controller, whose completion callback reloads the service by
 * name and may run activation. Activating an already authorized service runs on a new thread
 * behind a progress dialog. Both paths end in activationSucceeded or activationFailed. On success
 * the matching media sources' remote URIs are saved on the service as imported, the import monitor
 * is told, the screen closes and those same sources are refreshed.
 */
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
import com.gallavio.client.ui.ServiceSettingsScreen;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The controller for the service settings screen
 */
public class ServiceSettingsScreenController {

    private static final String TAG_LOG = ServiceSettingsScreenController.class.getSimpleName();

    /**
     * Cleared by onDestroy; invalidateMenu and activationSucceeded check it for null before
     * calling the screen directly.
     */
    private ServiceSettingsScreen screen;
    /**
     * Not final: after a successful authorization refresh it is replaced with the instance
     * reloaded from ExternalServices, so later calls read that object.
     */
    private Service service;

    private final Controller controller;
    private final DisplayManager displayManager;
    private final Localization localization;
    /**
     * May be null, in which case activationSucceeded skips the import notification.
     */
    private final ServicesImportMonitor importMonitor;

    /**
     * Display manager, localization and import monitor are read from the controller once, here,
     * and kept for the life of this object.
     */
    public ServiceSettingsScreenController(ServiceSettingsScreen screen, Service service, Controller controller) {
        this.screen = screen;
        this.service = service;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        this.importMonitor = controller.getServicesImportMonitor();
    }

    /**
     * After this, invalidateMenu and the screen result update in activationSucceeded are skipped.
     */
    public void onDestroy() {
        screen = null;
    }

    /**
     * Returns the linked screen.
     */
    public Screen getScreen() {
        return screen;
    }

    public void reconnectOptionSelected() {
        connectMenuOptionSelected();
    }

    /**
     * Proceeds only when a connection is available; otherwise the display manager shows the
     * no-connection toast. Both authorization flags are false, so after authorization only the
     * refresh and menu update run, with no activation.
     */
    public void connectMenuOptionSelected() {
        if(displayManager.isConnectionAvailableOrDisplayMessage(screen
                , localization.getLanguage("no_connection_toast")
        )) {
            triggerServiceAuthorization(false, false);
        }
    }

    public void viewConnectionMenuOptionSelected() {
        Map<String, Object> params = new HashMap<String, Object>();
        // The parameter carries the internal service name, not the display name.
        params.put("SERVICE_NAME_PARAM", service.getServiceName());
        // 30 is the view connection details screen id
        displayManager.showScreenFromParent(Controller.SERVICE_VIEW_CONNECTION_SCREEN_ID, screen, params);
    }

    /**
     * Needs a connection, like connect. An authorized service activates at once on a background
     * thread; an unauthorized one is authorized first, with activation and closing of the screen
     * requested after the refresh.
     */
    public void activateImportSelected() {
        if(displayManager.isConnectionAvailableOrDisplayMessage(screen
                , localization.getLanguage("no_connection_toast")
        )) {
            if(isServiceAuthorized()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is dismissed before the outcome is handled, whether
                        // activation failed or not.
                        int pdialogId = displayManager.showProgressDialog(
                                screen
                                , localization.getLanguage("message_please_wait")
                                , null
                        );
                        // ActivateAction returns the exception instead of throwing, so null means
                        // success, including the case where nothing needed activating.
                        Exception activationException = new ActivateAction().run();
                        displayManager.dismissProgressDialog(screen, pdialogId);

                        if(activationException != null) {
                            activationFailed(activationException);
                        } else {
                            // Only on success is a monitor event reported, carrying the service
                            // display name and an enable action under localized tag keys.
                            Localization localization = controller.getLocalization();
                            HashMap<String, String> extras = new HashMap<String, String>();
                            extras.put(
                                    localization.getLanguage("monitor_tag_service")
                                    , service.getDisplayName()
                            );
                            extras.put(
                                    localization.getLanguage("monitor_tag_action")
                                    , localization.getLanguage("monitor_tag_enable")
                            );
                            displayManager.reportToMonitor(
                                    localization.getLanguage("monitor_tag_xcloud")
                                    , extras
                            );

                            activationSucceeded();
                        }
                    }
                }).start();
            } else {
                triggerServiceAuthorization(true, true);
            }
        }
    }

    private void invalidateMenu() {
        if(screen != null) {
            screen.invalidateMenu();
        }
    }

    /**
     * Hands the service to the authenticator together with a callback; the two flags travel into
     * ActionToPerformAfterAuthentication and decide what happens after the refresh.
     */
    private void triggerServiceAuthorization(boolean activateImport, boolean closeScreenAfterActivation) {

        ServiceAuthenticatorScreenController authController = controller.getServiceAuthenticatorScreenController();
        authController.authenticateService(
                service
                , new ActionToPerformAfterAuthentication(
                        service
                        , controller
                        , authController
                        , activateImport
                        , closeScreenAfterActivation
                )
        );
    }

    /**
     * Completion callback for authorization that adds optional activation and screen closing on
     * top of the inherited refresh handling.
     */
    private class ActionToPerformAfterAuthentication
            extends ServiceAuthenticatorScreenController.RefreshExternalServicesAndClose
    {
        private boolean activateAfterRefresh;
        private boolean closeAfterActivation;

        private ActionToPerformAfterAuthentication(Service service, Controller controller, ServiceAuthenticatorScreenController serviceAuthenticatorScreenController, boolean activateAfterRefresh, boolean closeAfterActivation) {
            super(service, controller, serviceAuthenticatorScreenController);
            this.activateAfterRefresh = activateAfterRefresh;
            this.closeAfterActivation = closeAfterActivation;
        }

        /**
         * On success the service is re-read by name from ExternalServices so its authorization
         * state is current, and activation runs on that fresh object before the parent's
         * completion handling. The menu is invalidated afterwards so the connect and
         * view-connection options are recomputed.
         */
        @Override
        public void onRefreshCompleted(boolean success) {
            Exception activationException = null;
            if(success) {
                ServiceSettingsScreenController.this.service =
                        getExternalServices().getService(
                                ServiceSettingsScreenController.this.service.getServiceName()
                        );
                if(activateAfterRefresh) {
                    activationException = new ActivateAction().run();
                }
            }
            super.onRefreshCompleted(success);
            invalidateMenu();
            // The outcome matters only when activation was requested. With closeAfterActivation
            // false a success leaves the screen open, while a failure shows a message whatever
            // that flag is.
            if(activateAfterRefresh) {
                if(activationException == null) {
                    if(closeAfterActivation) {
                        activationSucceeded();
                    }
                } else {
                    activationFailed(activationException);
                }
            }
        }
    }

    /**
     * Example: an unauthorized service with one supported source shows connect. An authorized
     * service, or one whose supported-source list is null or empty, shows view connection instead,
     * since the two options are exact opposites.
     */
    public boolean getShowConnectMenuOption() {
        return !isServiceAuthorized() && doesServiceSupportShare();
    }

    public boolean getShowViewConnectionMenuOption() {
        return !getShowConnectMenuOption();
    }

    public String getScreenTitle() {
        return service.getDisplayName();
    }

    private ExternalServices getExternalServices() {
        return controller.getExternalServices();
    }

    /**
     * Protected so a subclass can supply a different handler; ActivateAction builds a new one on
     * each run.
     */
    protected ExternalServiceHandler createExternalServiceHandler() {
        return new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), 0, 0);
    }

    public String getActivationButtonText() {
        // The string is looked up per internal service name, then the display name is put in place
        // of its placeholder.
        String text = localization.getLanguageWithService(
                "service_settings_screen_activate_button"
                , service.getServiceName()
        );
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        return text;
    }

    public String getTitleText() {
        String text = localization.getLanguageWithService(
                "service_settings_screen_title"
                , service.getServiceName()
        );
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        // The application's own name comes from the generic service_name key, not a per-service
        // one.
        text = StringUtil.replaceAll(text, "${APP_SERVICE_NAME}", localization.getLanguage("service_name"));
        return text;
    }

    public String getDescriptionLine1Text() {
        String text = localization.getLanguageWithService(
                "service_settings_screen_description_line1"
                , service.getServiceName()
        );
        return text;
    }

    public String getDescriptionLine2Text() {
        String text = localization.getLanguageWithService(
                "service_settings_screen_description_line2"
                , service.getServiceName()
        );
        return text;
    }

    private class ActivateAction {
        public Exception run() {
            Exception ex = null;
            try {

                // Skips activation when the service already lists imported sources, so repeating
                // the action does nothing. A null list counts as empty.
                if(service.getImportedSources() == null || service.getImportedSources().isEmpty()) {
                    createExternalServiceHandler().activateImport(service);
                }

            } catch (Exception e) {
                ex = e;
                Log.error(TAG_LOG, "Failed to activate import", e);
            }
            return ex;
        }
    }

    /**
     * Order: record imported sources and save, notify the monitor, set the screen result, hide the
     * screen, show the message, then start the refresh.
     */
    private void activationSucceeded() {

        // Runs first, so the service is saved with its imported URIs before the monitor is
        // notified and the screen closes.
        addImportedSourcesToExternalServices();
        if(importMonitor != null) {
            importMonitor.importStarted(service);
        }

        if(screen != null) {
            screen.setImportActivatedResult(true);
        }

        displayManager.hideScreen(screen);
        // The message is shown against the same screen reference that was just hidden.
        showActivationSucceededMessage();

        triggerRefresh();
    }

    private void activationFailed(Exception e) {
        // Picks one of two messages; the exception itself is only logged, in ActivateAction.
        if(isProcessingError(e)) {
            showActivationFailedProcessingMessage();
        } else {
            showActivationFailedMessage();
        }
    }

    private boolean isProcessingError(Exception e) {
        // Only a SapiException whose code equals EXT-SRV-1015 counts here; any other type or code
        // gets the generic failure message.
        if(e instanceof SapiException) {
            return "EXT-SRV-1015".equals(((SapiException)e).getCode());
        }
        return false;
    }

    private void showActivationSucceededMessage() {
        String message = localization.getLanguageWithService(
                "service_settings_screen_activate_succeeded_message"
                , service.getServiceName()
        );
        message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
        displayManager.showMessage(screen, message);
    }

    private void showActivationFailedMessage() {
        // Unlike the success and processing messages, this one gets no display-name replacement.
        String message = localization.getLanguageWithService(
                "service_settings_screen_activate_failed_message"
                , service.getServiceName()
        );
        displayManager.showMessage(screen, message);
    }

    private void showActivationFailedProcessingMessage() {
        String message = localization.getLanguageWithService(
                "service_settings_screen_activate_failed_deletioninprogress_message"
                , service.getServiceName()
        );
        message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
        displayManager.showMessage(screen, message);
    }

    /**
     * Only enabled, working media sources with a metadata table whose GallavioMediaSyncSource
     * lists this service name as a supported origin are refreshed.
     */
    private void triggerRefresh() {
        // Same filter as addImportedSourcesToExternalServices. When no source matches, an empty
        // vector is still passed to the refresh trigger.
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        Enumeration<SourcePlugin> sources =
                controller.getSourcePluginManager().getEnabledAndWorkingSources();
        while(sources.hasMoreElements()) {
            SourcePlugin sourcePlugin = sources.nextElement();
            if(sourcePlugin.isMedia() &&
                    sourcePlugin.getMetadataTable() != null &&
                    sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {
                GallavioMediaSyncSource gallavioMediaSyncSource =
                        (GallavioMediaSyncSource) sourcePlugin.getSyncSource();

                if(gallavioMediaSyncSource.getSupportedOrigins().contains(service.getServiceName())) {
                    plugins.add(sourcePlugin);
                }
            }
        }

        controller.getRefreshTrigger().start("manual", plugins , 100);
    }

    private void addImportedSourcesToExternalServices() {
        // Walks the enabled, working sources and adds each matching source's remote URI to the
        // service. The service is saved once at the end, even when nothing matched.
        Enumeration<SourcePlugin> sources =
                controller.getSourcePluginManager().getEnabledAndWorkingSources();
        while(sources.hasMoreElements()) {
            SourcePlugin sourcePlugin = sources.nextElement();
            if(sourcePlugin.isMedia() &&
                    sourcePlugin.getMetadataTable() != null &&
                    sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {
                GallavioMediaSyncSource gallavioMediaSyncSource =
                        (GallavioMediaSyncSource) sourcePlugin.getSyncSource();

                if(gallavioMediaSyncSource.getSupportedOrigins().contains(service.getServiceName())) {
                    service.addImportedSource(gallavioMediaSyncSource.getConfig().getRemoteUri());
                }
            }
        }
        getExternalServices().saveService(service);
    }

    private boolean isServiceAuthorized() {
        return service.getIsAuthorized();
    }

    private boolean doesServiceSupportShare() {
        // A null or empty supported-source list means the service supports no share, which hides
        // the connect option.
        return ( service.getSupportedSources() != null && !service.getSupportedSources().isEmpty() );
    }
}
