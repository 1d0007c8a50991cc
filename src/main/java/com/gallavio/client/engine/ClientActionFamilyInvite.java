package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

import java.net.URI;
import java.util.Vector;

/**
 * Handles the family invite from server command.
 * It simply stores the invite token in the global properties.
 */
public class ClientActionFamilyInvite implements ClientActionUrlManager.ClientActionHandler {

    @Override
    public void handleUri(URI commandUri) {
        // the family invite token is a parameter
        Vector tokens = (Vector) StringUtil.getUrlQueryParameters(commandUri.toString()).get("familyInvite");
        // get the family invite token, if any
        String familyInviteToken = (tokens != null && !tokens.isEmpty()) ? (String) tokens.get(0) : null;
        // Without a token the command does nothing.
        if (familyInviteToken != null) {
            // Set the invite token into the global properties
            Controller.getGlobalProperties().put(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN, familyInviteToken);
        }
    }

}
