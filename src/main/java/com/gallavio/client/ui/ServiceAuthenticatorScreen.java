package com.gallavio.client.ui;

import com.gallavio.client.controller.ServiceAuthenticatorScreenController;
import com.gallavio.client.services.Service;

/**
 * The screen where the user authorizes the application on an external service.
 */
public interface ServiceAuthenticatorScreen extends Screen {

    /**
     * Opens the authorization page of the service; the listener gets the outcome.
     */
    void startAuthentication(Service service,
                             ServiceAuthenticatorScreenController.WebAuthenticationListener listener);
}
