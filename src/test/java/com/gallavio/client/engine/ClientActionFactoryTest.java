/*
 * Checks that ClientActionFactory gives FAMILY_INVITE for the family-invite path with its trailing
 * slash, even with a query string, and UNSUPPORTED for the same path without the slash.
 */
package com.gallavio.client.engine;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class ClientActionFactoryTest {

    @Test
    public void onlyTheExactFamilyInvitePathIsSupported() {
        ClientActionFactory factory = new ClientActionFactory();
        assertEquals(ClientAction.FAMILY_INVITE,
                factory.createClientAction(URI.create("https://host/client-action/family/invite/?c=1")));
        assertEquals(ClientAction.UNSUPPORTED,
                factory.createClientAction(URI.create("https://host/client-action/family/invite")));
    }
}
