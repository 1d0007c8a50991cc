package com.gallavio.client.engine;

/**
 * List of possible commands that can be sent from the server to the client.
 */
public enum ClientAction {

    /**
     * Used for a recognised family invite command.
     */
    FAMILY_INVITE,
    /**
     * Used for any URI that matches no known action.
     */
    UNSUPPORTED

}
