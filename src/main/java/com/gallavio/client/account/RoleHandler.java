/*
 * Gets the user's roles from the profile/role resource and turns each entry of the returned roles
 * array into a UserRole. An error response becomes a SapiException carrying the server's error
 * code and message. When the error body cannot be parsed, fixed fallback values are used instead.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RoleHandler {
    private static final String TAG_LOG = RoleHandler.class.getSimpleName();

    private SapiHandler sapiHandler;
    private List<UserRole> roles = new ArrayList<UserRole>();

    public RoleHandler(Configuration configuration) {
        sapiHandler = createSapiHandler(configuration);
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    public List<UserRole> getRoles() throws NotSupportedCallException, IOException, JSONException {
        // Checking role
        JSONObject response = sapiHandler.query("profile/role", "get", null, null, null, "GET");

        // A new list is built on every call; the roles field is not touched.
        List<UserRole> roles = new ArrayList<UserRole>();
        // Roles is a JSONArray with roles, if this doesn't go well, it sends an error.
        if (SapiResultError.hasError(response)) {
            checkErrorsAndThrowException(response);
        }

        JSONObject data = response.getJSONObject("data");
        // A missing data object gives an empty list.
        if (data != null) {
            JSONArray rolesArray = data.getJSONArray("roles");
            // Entries are converted in array order.
            for (int i=0; i<rolesArray.length(); i++) {
                roles.add(UserRole.from(rolesArray.getJSONObject(i)));
            }
        }

        return roles;
    }

    private void checkErrorsAndThrowException(JSONObject response) {
        // Fallback code and message, kept if the error object or its fields cannot be read.
        String code = "PRO-1000";
        String message = "Unknown error in profile handling";
        try {
            JSONObject error = response.getJSONObject("error");
            Log.error(TAG_LOG, "Error trying to get user role: " + error.toString());
            code = error.getString("code");
            message = error.getString("message");
        } catch (Exception e) {
            Log.error(TAG_LOG, "An error occurred getting the user role, but response was unparsable (" + response + ")");
        }  finally {
            // Thrown from finally, so it fires even after a parse failure; for example, a readable
            // code with a missing message gives the server's code with the fallback message.
            throw new SapiException(code, message);
        }
    }

}
