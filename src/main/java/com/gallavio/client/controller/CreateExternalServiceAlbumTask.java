package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.services.Service;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This class gets triggered from the Create External Service Album Controller. The task sends a POST request via JSON, and reports if the request was successful or not. 
 * 
 */
public class CreateExternalServiceAlbumTask extends BasicTask{
    private final String TAG_LOG = CreateExternalServiceAlbumTask.class.getSimpleName();


    private static final String ERROR_CODE_GENERAL_EXTERNAL_SERVICE = "EXT-SRV-1000";
    
    private static final String ERROR_CODE_SERVICE_NAME_NOT_SPECIFIED = "EXT-SRV-1001";
    
    private static final String ERROR_CODE_ALBUM_NOT_SPECIFIED = "EXT-SRV-1005";
    
    private Service service;
    private boolean hadErrors = false;
    private String albumPrivacy;
    private HashMap<String, String> albumAttributes;
    private CreateExternalServiceAlbumController.AlbumCreationListener listener;
    private SapiHandler sapiHandler;
    /**
     * Creates a task to perform the album creation call
     * 
     * @param albumPrivacy the privacy of the album
     * @param albumAttributes the attributes demanded for the creation of the album
     * @param listener a listener for callback
     * @param service the service the album is created on
     * @param configuration the configuration
     */
    public CreateExternalServiceAlbumTask(String albumPrivacy, HashMap<String, String> albumAttributes, CreateExternalServiceAlbumController.AlbumCreationListener listener, Service service, Configuration configuration) {
        this.albumPrivacy = albumPrivacy;
        this.albumAttributes = albumAttributes;
        this.listener = listener;
        this.service = service;
        this.setSapiHandler(new SapiHandler(configuration, configuration.getCredentialsProvider()));
    }
    
    public boolean hadErrors()
    {
        return hadErrors;
    }

    
    public void run()
    {
        JSONObject response = null;
        try
        {
            JSONObject postResult = new JSONObject();
            JSONObject data = new JSONObject();
            // An empty service name ends the task at once, after the failure is reported to the
            // listener.
            if(service.getServiceName().equals(""))
            {
                hadErrors = true;
                if (listener != null) {
                    listener.finishedCreation(hadErrors, response);
                }
                return;
            }
            else
            {
                data.put("servicename", service.getServiceName());
            }
            // Attributes are sent only if the caller supplied some and the service declares any;
            // otherwise the task reports the failure to the listener and returns.
            if(albumAttributes != null && !albumAttributes.isEmpty() && service.getAlbumAttributes().size() > 0)
            {
                JSONArray attributes = new JSONArray();
                
                Iterator<Map.Entry<String, String>> it = albumAttributes.entrySet().iterator();
                // Each entry becomes its own one-key JSON object. Example: {title=Trip} gives
                // attributes [{"title":"Trip"}].
                while (it.hasNext()) {
                    JSONObject attr = new JSONObject();
                    Map.Entry<String, String> pairs = it.next();
                    attr.put(pairs.getKey(), pairs.getValue());
                    attributes.put(attr);
                }

                data.put("attributes", attributes);
            }
            else
            {
                /** missing album attributes */
                hadErrors = true;
                if (listener != null) {
                    listener.finishedCreation(hadErrors, response);
                }
                return;
            }
            // Privacy is optional; null or empty leaves the field out of the request.
            if(albumPrivacy != null && !albumPrivacy.equals("") )
            {
                data.put("albumprivacy", albumPrivacy);
            }
            
            postResult.put("data", data); /** attach the data child*/

            /** now we send the POST request to SAPI */
            response = handleSapiQuery("externalservice/album", "create-album", null, null, postResult, "POST");
            // A reply carrying an "error" key counts as failure even though the call itself
            // succeeded.
            if(response != null && !response.has("error"))
            {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Success creating an album on "+service.getDisplayName());
                }
                hadErrors = false;
            }
            else
            {
                if (Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Failed to create album on "+service.getDisplayName());
                }
                hadErrors = true;
            }
        } catch (JSONException e) {
            hadErrors = true;
            Log.error(TAG_LOG, "Error on JSON parsing", e);
        } catch (NotSupportedCallException e) {
            hadErrors = true;
            Log.error(TAG_LOG, "Error on call ", e);
        } catch (IOException e) {
            hadErrors = true;
            Log.error(TAG_LOG, "Generic error", e);
        }
        // Reached only after the request was attempted or one of the caught exceptions occurred;
        // the early returns above never get here.
        if (listener != null) {
            listener.finishedCreation(hadErrors, response);
        }
    }

    /**
     * Protected so the SAPI call can be replaced, for example in a test subclass.
     */
    protected JSONObject handleSapiQuery(String endpoint, String action, Vector params, Hashtable headers, JSONObject postResult, String httpMode) throws NotSupportedCallException,
    JSONException, IOException
    {
        return sapiHandler.query(endpoint, action, params, headers, postResult, httpMode);
    }

    public String getId() {
        StringBuffer res = new StringBuffer();
        // The id is built from the service name, so two album tasks for the same service share one
        // id.
        res.append("CreateExternalServiceAlbumTask").append(" ").append(service.getServiceName()).append(" ");
        return res.toString();
    }

    protected void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }
}
