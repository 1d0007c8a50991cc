package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

import java.net.URI;

/**
 * ClientActionUnsupportedHandler is the command handler that manages all the
 * commands that are unknown to the application.
 */
public class ClientActionUnsupportedHandler implements ClientActionUrlManager.ClientActionHandler {

    /**
     * It simply sets the global property UNSUPPORTED_COMMAND so
     * that it will be notified to the UI.
     *
     * @param commandUri the unsupported command URI
     */
    @Override
    public void handleUri(URI commandUri) {
        // The flag is stored as the string "true".
        Controller.getGlobalProperties().put(Controller.GlobalProperty.UNSUPPORTED_COMMAND, Boolean.toString(true));
    }

}
