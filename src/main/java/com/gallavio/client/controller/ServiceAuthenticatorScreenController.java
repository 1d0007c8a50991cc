/*
 * Drives the screen that authenticates an external Service. authenticateService stores the service
 * and the completion listener, then asks the DisplayManager to show the authenticator screen.
 * setScreen must supply the screen before initScreen, which on first start begins web
 * authentication and reports the outcome to the listener as true or false. onScreenDestroyed
 * clears the screen and listener, so late results are dropped. RefreshExternalServicesAndClose is
 * a listener that, after success, refreshes all external services with a progress dialog, then
 * hides the screen, and shows a failure message when authentication or refresh fails.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.ServiceAuthenticatorScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Controller for the ServiceAuthenticatorScreen
 */
public class ServiceAuthenticatorScreenController {

    private static final String TAG_LOG = ServiceAuthenticatorScreenController.class.getSimpleName();

    /// The id for the progress dialog
    private static int progressDialogId = -1;

    protected Service service;
    protected OnAuthenticationCompleteListener listener;
    protected ServiceAuthenticatorScreen screen;
    protected Controller controller;
    protected DisplayManager displayManager;
    protected Localization localization;

    public interface OnAuthenticationCompleteListener {
        void onAuthComplete(boolean success);
    }

    public interface WebAuthenticationListener {
        void onAuthComplete();
        void onAuthError(String description);
    }

    /**
     * Creates a new instance of the ServiceAuthenticatorScreenController
     *
     * @param controller the main controller
     */
    public ServiceAuthenticatorScreenController(Controller controller) {
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }

    /**
     * Starts the authentication process for the given service.
     *
     * @param service the service to authenticate
     */
    public void authenticateService(Service service, OnAuthenticationCompleteListener listener) {
        // Stored before the screen is shown because initScreen reads both later.
        this.service = service;
        this.listener = listener;

        try {
            controller.getDisplayManager().showScreen(Controller.SERVICE_AUTHENTICATOR_SCREEN_ID);
            controller.getMainScreenController().setChildShown();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to show service authenticator screen");
        }
    }

    public void setScreen(ServiceAuthenticatorScreen screen) {
        this.screen = screen;
    }

    /**
     * Callback called when the screen is destroyed
     */
    public void onScreenDestroyed() {
        this.screen = null;
        this.listener = null;
    }

    public void initScreen(boolean firstStartOfScreen) {
        if (firstStartOfScreen) {
            // Runs only on first start, so re-initialising the screen does not restart
            // authentication. The error description is dropped and only false is passed on.
            screen.startAuthentication(service, new WebAuthenticationListener() {
                public void onAuthComplete() {
                    // Checked because onScreenDestroyed may clear the listener before the web flow
                    // answers.
                    if (listener != null) {
                        listener.onAuthComplete(true);
                    }
                }
                public void onAuthError(String description) {
                    if (listener != null) {
                        listener.onAuthComplete(false);
                    }
                }
            });
        }

    }

    /**
     * Implementation for the OnAuthenticationCompleteListener callback that
     * makes the ExternalServices refresh itself: the screen is closed after the
     * services list has been refreshed.
     *
     * If the authentication fails a fail message is shown.
     */
    public static class RefreshExternalServicesAndClose implements OnAuthenticationCompleteListener, ExternalServices.RefreshListener {

        protected Service service;
        protected Controller controller;
        protected DisplayManager displayManager;
        protected Localization localization;
        private ServiceAuthenticatorScreenController serviceAuthenticatorScreenController;

        public RefreshExternalServicesAndClose(Service service, Controller controller, ServiceAuthenticatorScreenController serviceAuthenticatorScreenController) {
            this.service = service;
            this.controller = controller;
            this.displayManager = controller.getDisplayManager();
            this.localization = controller.getLocalization();
            this.serviceAuthenticatorScreenController = serviceAuthenticatorScreenController;
        }

        /**
         * On success this object also acts as the refresh listener, so the screen closes only in
         * onRefreshCompleted. On failure it closes at once.
         */
        public void onAuthComplete(boolean success) {
            if (success) {
                ExternalServices externalServices = controller.getExternalServices();
                externalServices.refreshAllServices(this);
            } else {
                closeScreen();
                showFailedMessage();
            }
        }

        public void onRefreshStarted() {
            showProgressDialog();
        }

        /**
         * The dialog is dismissed before the screen is hidden because both calls use that screen.
         */
        public void onRefreshCompleted(boolean success) {
            dismissProgressDialog();
            closeScreen();
            if (!success) {
                showFailedMessage();
            }
        }

        protected void showProgressDialog() {
            progressDialogId = displayManager.showProgressDialog(getServiceAuthenticatorScreen(), localization.getLanguage("message_please_wait"));
        }

        protected void dismissProgressDialog() {
            // -1 means no dialog was shown, so there is nothing to dismiss.
            if (progressDialogId != -1) {
                displayManager.dismissProgressDialog(getServiceAuthenticatorScreen(), progressDialogId);
            }
        }

        protected void closeScreen() {
            displayManager.hideScreen(getServiceAuthenticatorScreen());
        }

        protected void showFailedMessage() {
            String message = localization.getLanguage("service_authentication_failed");
            // Fills the ${SERVICE_NAME} placeholder in the localized text with the service's
            // display name.
            message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
            displayManager.showMessage(getServiceAuthenticatorScreen(), message);
        }

        private ServiceAuthenticatorScreen getServiceAuthenticatorScreen() {
            // Reads the outer controller's current screen on each call; this is null after
            // onScreenDestroyed.
            return serviceAuthenticatorScreenController.screen;
        }

    }


}
