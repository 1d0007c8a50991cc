/*
 * Fetches the server's system information with a single GET of "system/information", through a
 * SapiHandler built without a credentials provider. It logs the reply at info level and returns
 * the JSON unparsed.
 */
package com.gallavio.client.configuration;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.ServerUrlProvider;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Retrieves the system information from the server.
 */
public class SystemInformationHandler {
    private static final String TAG_LOG = SystemInformationHandler.class.getSimpleName();

    private SapiHandler sapiHandler;

    public SystemInformationHandler(ServerUrlProvider serverUrlProvider) {
        this.sapiHandler = new SapiHandler(serverUrlProvider, null);
    }
    
    public JSONObject retrieveSystemInformation()
            throws IOException, JSONException {
        
        // Any IOException or JSONException from the query reaches the caller; nothing is caught
        // here.
        JSONObject response = sapiHandler.query("system/information", "get", null,
                null, null, "GET");

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Response is: " + response);
        }
        
        return response;
    }
}
