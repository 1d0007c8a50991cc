/*
 * Maps a client-action URI to a ClientAction by its path alone; the scheme, host and query are
 * ignored.
 */
package com.gallavio.client.engine;

import java.net.URI;

/**
 * Produces the appropriate command from a command URI.
 */
public class ClientActionFactory implements ClientActionUrlManager.AbstractClientActionFactory {

    @Override
    public ClientAction createClientAction(URI command) {
        // The path must match exactly, trailing slash included, or the URI yields UNSUPPORTED.
        return (command.getPath().equals("/client-action/family/invite/")) ?
            ClientAction.FAMILY_INVITE :  ClientAction.UNSUPPORTED;
    }

}
