package com.gallavio.client.controller;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PropertiesHandler {

    private static final String TAG_LOG = PropertiesHandler.class.getSimpleName();

    private Controller controller;

    public PropertiesHandler(Controller controller) {
        this.controller = controller;
    }

    /**
     * Returns null after an unsupported call, an I/O error or a JSON error, throws a SapiException
     * on a server error result, and still returns the map for any other exception, which may be
     * partly filled.
     */
    public HashMap<String, String> getProperties(Vector properties) throws Exception {
        // Map with property names as keys, and property values as values.
        HashMap<String, String> propertiesMap = new HashMap<String, String>();

        try {

            Configuration configuration = controller.getConfiguration();
            SapiHandler sapi = new SapiHandler(configuration, configuration.getCredentialsProvider());

            JSONObject propertiesRequest = null;

            // With a null vector the request body stays null and no property names are sent with
            // the get call.
            if(properties != null) {

                propertiesRequest = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray propretiesRequest = new JSONArray();

                for(int i = 0; i < properties.size(); i++) {
                    propretiesRequest.put(properties.get(i));
                }
                data.put("properties",propretiesRequest);
                propertiesRequest.put("data",data);

            }


            JSONObject remove = sapi.query("profile/properties", "get",null, null, propertiesRequest, "POST");
            remove = remove.getJSONObject("data");

            // remove contains properties as in the following sample array

            // [
            // 	{"name": "Language", "value": "FR"},
            // 	{"name": "Language", "value": "en"},
            // 	{"name": "age", "value": "53"},
            // 	{"name": "sex", "value": "female"},
            // 	{"name": "profession", "value": "great driver"},
            // 	{"name": "married", "value": "no"},
            // ]

            JSONArray props = remove.getJSONArray("properties");

            // Entries lacking a name or value are skipped, and when a name repeats the later value
            // replaces the earlier one in the map.
            for(int i = 0; i < props.length(); i++) {

                JSONObject prop = props.getJSONObject(i);
                String name  = null;
                String value = null;

                if (prop.has("name")) {
                    name = prop.getString("name");
                }

                if (prop.has("value")) {
                    value = prop.getString("value");
                }

                if (name != null && value != null) {
                    propertiesMap.put(name, value);
                }
            }

            // The error check runs after the properties are parsed, and the exception it raises is
            // passed on to the caller.
            if (SapiResultError.hasError(remove)) {
                checkForCommonSapiErrorCodesAndThrowSapiException(remove);
            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            propertiesMap = null;
        } catch (IOException e) {
            Log.error(TAG_LOG, "I/O error", e);
            propertiesMap = null;
        } catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);
            propertiesMap = null;
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed", ex);
            if (ex instanceof SapiException) {
                throw ex;
            }
        }

        return propertiesMap;
    }

    /**
     * A server error result is thrown as a SapiException; other failures are logged and swallowed,
     * so callers cannot tell whether the set reached the server.
     */
    public void setProperties(HashMap<String, String> properties) throws Exception {
        try {

            Configuration configuration = controller.getConfiguration();
            SapiHandler sapi = new SapiHandler(configuration, configuration.getCredentialsProvider());


            // Here we do a set of the properties in the form of an array of
            // name/value objects, removing each entry from the given map

            JSONArray propretiesRequest = new JSONArray();

            Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();

                JSONObject prop = new JSONObject();
                prop.put("name",pairs.getKey());
                prop.put("value",pairs.getValue());
                propretiesRequest.put(prop);
                // The given map is emptied while the request is built, so callers must not reuse
                // it expecting the original entries.
                it.remove();
            }

            JSONObject propertiesRequest = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("properties",propretiesRequest);
            propertiesRequest.put("data",data);

            JSONObject remove = sapi.query("profile/properties", "set",null, null, propertiesRequest, "POST");

            // if response has an error we raise a SapiException
            if (SapiResultError.hasError(remove)) {
                checkForCommonSapiErrorCodesAndThrowSapiException(remove);
            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
        } catch (IOException e) {
            Log.error(TAG_LOG, "I/O error", e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed", ex);
            if (ex instanceof SapiException) {
                throw ex;
            }
        }
    }


    /**
     * Always throws the generic unknown exception, whatever the response holds.
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject sapiResponse) throws SapiException {
        Log.error(TAG_LOG, "Error in sapi call");
        // Generic error
        throw new SapiException.Unknown();
    }

    /**
     * A null vector sends the remove call with a null body; any other exception type propagates to
     * the caller.
     */
    public void removeProperties(Vector properties) {
        try {

            Configuration configuration = controller.getConfiguration();
            SapiHandler sapi = new SapiHandler(configuration, configuration.getCredentialsProvider());

            // Removes from the user's profile all properties with
            // names defined in the properties vector

            JSONObject propertiesRequest = null;

            if(properties != null) {

                propertiesRequest = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray propretiesRequest = new JSONArray();

                for(int i = 0; i < properties.size(); i++) {
                    propretiesRequest.put(properties.get(i));
                }

                data.put("properties",propretiesRequest);
                propertiesRequest.put("data",data);

            }

            sapi.query("profile/properties", "remove",null, null, propertiesRequest, "POST");
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
        } catch (IOException e) {
            Log.error(TAG_LOG, "I/O error", e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);
        }
    }

    /**
     * Sends no request body; only unsupported-call, I/O and JSON failures are logged and
     * swallowed.
     */
    public void removeAllProperties() {
        try {

            Configuration configuration = controller.getConfiguration();
            SapiHandler sapi = new SapiHandler(configuration, configuration.getCredentialsProvider());

            sapi.query("profile/properties", "removeall",null, null, null, "POST");
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
        } catch (IOException e) {
            Log.error(TAG_LOG, "I/O error", e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);
        }
    }
}
