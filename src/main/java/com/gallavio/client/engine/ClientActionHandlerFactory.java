package com.gallavio.client.engine;

/**
 * This class creates the appropriate command handler, given a
 * command and its parameters.
 */
public class ClientActionHandlerFactory implements ClientActionUrlManager.AbstractClientActionHandlerFactory {

    /**
     * Generates the instance of the right handler for a certain action.
     * The created instance is then passed the command URI for performing
     * the actual work.
     */
    @Override
    public ClientActionUrlManager.ClientActionHandler createActionHandler(ClientAction action) {
        // A null action throws here; every unknown action falls back to the unsupported handler.
        switch (action) {
            case FAMILY_INVITE:
                return new ClientActionFamilyInvite();
            case UNSUPPORTED:
            default:
                return new ClientActionUnsupportedHandler();
        }
    }

}
