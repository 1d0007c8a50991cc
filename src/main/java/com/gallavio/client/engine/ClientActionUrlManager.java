package com.gallavio.client.engine;

import java.net.URI;

/**
 * An object of this class can handle the client actions.
 *
 * The user of this class should create an instance passing to the constructor the
 * action factory and the action handler factory.
 */
public class ClientActionUrlManager {

    /**
     * An handler of the commands. It performs the action.
     */
    public interface ClientActionHandler {
        /**
         * Carries out the action for the given URI.
         */
        public void handleUri(URI commandUri);
    }

    /**
     * This interface allow to create the appropriate action handler given an
     * action.
     */
    public interface AbstractClientActionHandlerFactory {
        /**
         * Returns the handler to use for the given action.
         */
        public ClientActionHandler createActionHandler(ClientAction action);
    }

    /**
     * This interface allows to create an action from an action URI.
     */
    public interface AbstractClientActionFactory {
        /**
         * Maps a URI to an action.
         */
        public ClientAction createClientAction(URI commandUri);
    }


    /**
     * Both factories are fixed at construction and used for every URI.
     */
    private AbstractClientActionHandlerFactory handlerFactory;
    private AbstractClientActionFactory actionsFactory;
    
    /**
     * The constructor takes the action factory first and the handler factory second, the reverse
     * of the field assignment order.
     */
    public ClientActionUrlManager(AbstractClientActionFactory actionsFactory,
            AbstractClientActionHandlerFactory handlerFactory) {
        this.handlerFactory = handlerFactory;
        this.actionsFactory = actionsFactory;
    }



    /**
     * Handle a new action URI received by the application.
     *
     * This method uses the action factory to create the action from an action URI.
     * The action is then used to get an instance of the 
     * action handler. The handler is called in order to perform the action.
     *
     * @param commandUri the action URI
     */
    public void handleNewUri(URI commandUri) {
        // Create the command instance
        ClientAction commandAction = actionsFactory.createClientAction(commandUri);

        // Get the handler for the command
        ClientActionHandler actionHandler = handlerFactory.createActionHandler(commandAction);
        // and execute it
        actionHandler.handleUri(commandUri);
    }

}
