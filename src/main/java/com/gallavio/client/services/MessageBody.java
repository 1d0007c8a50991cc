/*
 * Builds the HTML body of a share-by-email message around a landing-page link that the server
 * creates for a set of items or for a label. The link comes from a POST to the SAPI "media/set"
 * "save" call, made through a SapiHandler built from the controller's configuration. The parsed
 * response is cached in a field, so only the first request in an instance reaches the server;
 * later calls reuse it even if they pass different items. Localized strings are joined, and their
 * placeholders are then filled with portal URL, service name and app name. Failures are logged and
 * show up as null results, and a response without "success" also sets lastErrorURL.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

public class MessageBody {
    private static final String TAG_LOG = MessageBody.class.getSimpleName();

    /**
     * lastErrorURL starts at NO_ERROR and becomes GENERAL_ERROR only when the server reply is null
     * or has no "success" key. Exception paths leave it unchanged, and nothing here sets it back.
     */
    public static final int GENERAL_ERROR = 0;
    public static final int NO_ERROR = -1;
       
    private SourcePlugin sourcePlugin;    
    private SapiHandler sapiHandler;
    
    private Controller controller;
    private Localization localization;
    /**
     * Null until the first successful retrieval or setLandingPageResponse. Once set, the items
     * passed to later calls no longer affect the link.
     */
    private LandingPageResponse landingPageResponse = null;

    private int lastErrorURL = NO_ERROR;

    private String body;

    /**
     * Fetches lazily. If the fetch fails the field stays null, so the next call tries the server
     * again.
     */
    public LandingPageResponse getLandingPageResponse(Vector itemsIds, Label label) {
        if(landingPageResponse == null) {
            landingPageResponse = retrieveLandingPageURL(itemsIds, label);
        }
        return landingPageResponse;
    }

    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    } 
    
    /**
     * The handler built here can be replaced afterward through setSapiHandler.
     */
    public MessageBody(SourcePlugin sourcePlugin, Controller controller) {    
        this.sourcePlugin = sourcePlugin;
        this.localization = controller.getLocalization();
        this.controller = controller;
        
        // Creating the SAPI handler
        setSapiHandler(new SapiHandler(controller.getConfiguration(), controller.getConfiguration().getCredentialsProvider()));
    }

    /**
     * Take the given items retireve the corresponding uris and build the
     * message body.
     *
     * @param itemsIds the item ids
     * @param label the label to share, or null to share the items
     *
     * @return the body of the message (items-list and description)
     */
    protected String makeMessageForItems(Vector itemsIds, Label label) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "message body handling begins for itemIds: "+itemsIds);
        }
        
        // Stays null when no response was obtained or the response has no url, so callers must
        // handle a null body.
        String result = null;
        if (landingPageResponse == null) {
            landingPageResponse = retrieveLandingPageURL(itemsIds, label);
        }

        if(landingPageResponse!=null) {
            if(landingPageResponse.getUrl()!=null) {
                // The body is kept in a field so getBody can return it later. getBody returns null
                // until this line runs.
                this.body = shareItemViaEmail(itemsIds, landingPageResponse.getUrl());
                return body; 
            }
        }

        return result;
    }

    public String getBody() {
        return body;
    }
    
    /**
     * Only the size of the first argument is used, to pick the item count in the intro text. The
     * lines are intro, link with warning, advert and link text, each ending in a newline.
     * Placeholders are replaced after the whole text is built, so they work in any of the
     * localized pieces.
     */
    private String shareItemViaEmail(Vector itemsTuples, String landingPage) {
        StringBuffer bodyBuf = new StringBuffer();
        Customization customization = controller.getCustomization();
        String bodyAd;

        // The advert wording depends on whether the calendar feature is enabled in the
        // customization.
        if(customization.isCalendarEnabled()) {
            bodyAd = localization.getLanguage("share_via_email_body_ad");
        } else {
            bodyAd = localization.getLanguage("share_via_email_body_ad_withuot_calendar");
        }

        bodyBuf.append(localization.getLanguageWithNumber("share_via_email_body_intro", sourcePlugin.getTag(), itemsTuples.size())).append('\n')
        .append("<a href=\"").append(landingPage).append("\">").append(landingPage).append("</a>").append(localization.getLanguage("share_via_email_body_warning")).append('\n')
        .append(bodyAd).append('\n')
        .append(localization.getLanguage("share_via_email_body_link")).append('\n');
 
        String messageBody = bodyBuf.toString();
        messageBody = StringUtil.replaceAll(messageBody, "${APP_DOWNLOAD_URL}", controller.getCustomization().getPortalURL());
        messageBody = StringUtil.replaceAll(messageBody, "${SERVICE_NAME}", localization.getLanguage("service_name"));
        messageBody = StringUtil.replaceAll(messageBody, "${APP_NAME}", localization.getLanguage("app_name"));
        
        return messageBody;
    }
  
    /**
     * Sends the set request and wraps the reply. The reply counts as success when the key
     * "success" is present, whatever its value. If the sync source is not a
     * GallavioMediaSyncSource, no request object is built and null is sent as the body.
     */
    public LandingPageResponse retrieveLandingPageURL(Vector itemsIds, Label label){
        JSONObject landingPageResponse;

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "retrieveLandingPageURL");
        }

        controller.getConfiguration();

        LandingPageResponse element;

        try{
            JSONObject landingPageRequest = null;
            if (sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource) {
                landingPageRequest = createLandingPageRequest(itemsIds, label, sourcePlugin.getSyncSource().getSourceUri());
            } 
            
            landingPageResponse = (sapiHandler.query("media/set", "save" , null, null, landingPageRequest, "POST"));

            if(landingPageResponse!=null && landingPageResponse.has("success")) {
                element = new LandingPageResponse(landingPageResponse);

                return element;
            } else {
                // Server error
                lastErrorURL = GENERAL_ERROR;
                Log.error(TAG_LOG, "Landing-page SAPI request failed");
                
               // Every failure path returns null, but only this one also records GENERAL_ERROR.
               return null;
            }
        } catch (NotSupportedCallException  nsce) {            
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", nsce);
            return null;
        }
        catch (NotAuthorizedCallException nae) {            
            Log.error(TAG_LOG, "Server authentication failure, try to login again", nae);
            return null;
        } catch (JSONException je) {           
            Log.error(TAG_LOG, "JSON error", je);
            return null;
        } catch (IOException ioe) {            
            Log.error(TAG_LOG, "I/O error", ioe);
            return null;
        }       
    }
    
    /**
     * Builds {"data":{"set":{...}}}. For a label, the set holds the label's display name, its guid
     * passed through Long.valueOf as "labelid", and type "label", with no item list. Otherwise it
     * holds the localized description, the item ids in order, and the source uri as the type.
     */
    public JSONObject createLandingPageRequest(Vector itemsIds, Label label, String uri) throws JSONException {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject set = new JSONObject();
        JSONArray ids = new JSONArray();

        String description = localization.getLanguageWithNumber("share_via_email_description", sourcePlugin.getTag(), itemsIds.size());
        String username = " "; // we assume a user can be identified by the
                               // email at the bottom of the page but for some
                               // customers this is not true, so if showing
                               // firstname and secondname is not enough to
                               // identify the user, we use the username
        if (controller.getCustomization().showUsernameInsteadOfFirstnameAndSecondname()){
            username = controller.getConfiguration().getUsername();
        }
        // ${USER} becomes a single space unless the customization asks for the username, in which
        // case the configured username is used.
        description = StringUtil.replaceAll(description, "${USER}", username);
        
        for (int i=0; i<itemsIds.size();i++) {
           ids.put(itemsIds.elementAt(i));
        }
        if (label != null) {
            set.put("description", label.getDisplayName());
            set.put("labelid", Long.valueOf(label.getGuid()));
            set.put("type", "label");
        } else {
            set.put("description", description);
            set.put("items", ids);
            set.put("type", uri);
        }
        
        data.put("set", set);
        request.put("data", data);
        return request;
    }

    /**
     * Replaces the cached response with one built from raw JSON, so later body building uses it
     * without contacting the server.
     */
    public void setLandingPageResponse(JSONObject landingPageResponse) {
        this.landingPageResponse = new LandingPageResponse(landingPageResponse);
    }

    public int getLastErrorURL() {
        return lastErrorURL;
    }

    /**
     * Each field is read with optString and a null default, so a missing key becomes null rather
     * than an error. The server's "id" key becomes the set id.
     */
    public class LandingPageResponse {
        private String success;
        private String url;
        private String setId;

        public LandingPageResponse(JSONObject landingPageResponse) {
            success = landingPageResponse.optString("success", null);
            url = landingPageResponse.optString("url", null);
            setId = landingPageResponse.optString("id", null);
        }

        public String getSuccess() {
            return success;
        }

        public String getUrl() {
            return url;
        }

        public String getSetId() {
            return setId;
        }
    }
}
