/*
 * Runs the OAuth2 logout as its own thread, asking the server to disable the stored access and
 * refresh tokens. The constructor only reads configuration from the controller. initComponents
 * must be called before start, because it stores the listener and builds the SapiHandler that run
 * uses. run sends a POST to "login/oauth" with action "logout", with the token JSON Base64-encoded
 * as the "key" parameter. It then tells the listener about a failure on an error response or an
 * IOException or JSONException, and about success otherwise.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

/**
 * Execute steps to logout. On server side an HTTP request is needed to disable the refresh and access
 * token of this user.
 * In order to complete the task, the class needs 2 components: TaskListener and SapiHandler.
 * Set these components with method initComponents.
 */
public class OAuth2LogoutTask extends Thread {

    private static final String TAG_LOG = OAuth2LogoutTask.class.getSimpleName();

    private TaskListener listener;
    private SapiHandler sapiHandler;
    private Controller controller;
    private Customization customization;
    private Configuration configuration;

    public OAuth2LogoutTask(Controller controller) {
        this.controller = controller;
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
    }

    public void initComponents(TaskListener listener) {
        this.listener = listener;
        // The handler is built from the configuration's own credentials provider. setSapiHandler
        // can swap it out afterwards, but run needs one set before start.
        setSapiHandler(new SapiHandler(configuration, configuration.getCredentialsProvider()));
    }

    public void run() {

        try {
            Vector<String> params = new Vector<String>();
            params.add("platform=android");
            params.add("keytype=accesstoken");
            // The key is the Base64 of the JSON text, converted to bytes with the platform default
            // charset.
            params.add("key="+ new String(Base64.encode(createLogoutJsonObject().getBytes())));

            JSONObject response = sapiHandler.query("login/oauth", "logout", params, null, null, "POST");

            // With no listener set, the server response is neither logged nor reported.
            if (getListener()!=null) {
                // A null response counts as success; only a response object that carries an
                // "error" key is reported as a failure.
                if (response != null && response.has("error")) {
                    Log.info(TAG_LOG, "Logout failed: " + response.toString());
                    getListener().onTaskFailed();
                }
                else {
                    Log.info(TAG_LOG, "Logout successful");
                    getListener().onTaskCompleted(TaskListener.Result.SUCCESS);
                }
            }


        } catch (IOException | JSONException e) {
            Log.error(TAG_LOG, "Error login out the user", e);
            if (getListener()!=null) {
                getListener().onTaskFailed();
            }
        }
    }

    /**
     * Produces {"data":{"accesstoken":…, "valid":"true", "platform":"android", "refreshtoken":…}}.
     * If a put throws, the error is logged and the partly filled object is still returned as text.
     */
    public String createLogoutJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            jsonObject.put("accesstoken", configuration.getOAuth2AccessToken());
            jsonObject.put("valid","true");
            jsonObject.put("platform", "android");
            jsonObject.put("refreshtoken", configuration.getOAuth2RefreshToken());
            data.put("data", jsonObject);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Error composing json logout", e);
        }
        return data.toString();
    }

    /**
     * @param sapiHandler set the SapiHandler that will execute the logout call
     */
    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    public TaskListener getListener() {
        return listener;
    }
}
