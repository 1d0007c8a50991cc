package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * This controller is independent do the clients. It does all the work needed to
 * create the authentication url, parse the result and contact FAP to manage the
 * token.
 */
public class OAuth2ScreenController  {

    private static final String TAG_LOG = OAuth2ScreenController.class.getSimpleName();

    // constants to parse the auth url
    private static final String OAUTH2_PARAM_STATE = "state=";
    private static final String OAUTH2_PARAM_CODE  = "code=";
    private static final String OAUTH2_PARAM_ERROR  = "error=";

    private static final String OAUTH2_TERMS_AND_CONDITIONS_LANDING_PAGE_REGEXP = ".*?oauth2/OAuth/TermsAndConditions";
    private static final String OAUTH2_TERMS_AND_CONDITIONS_REFUSED  = "ts_cs_disagreed";

    /**
     * Static, so every controller instance shares the last generated state; a newer authorization
     * url replaces the value older redirects are checked against.
     */
    private static int state = 0; // Check the value used in the generated command for store the current state and be able to validate it
    private OAuth2LogoutTask logoutTask;
    private TaskListener taskListener;

    protected OAuth2Screen oauth2Screen;
    protected DisplayManager displayManager;
    protected Controller controller;
    protected Configuration configuration;
    protected Customization customization;
    protected Localization localization;
    protected AuthenticationController authController;
    protected ConnectionManager connectionManager;

    /* to avoid multiple attempts of authentication, initially set to false the property
     *  after the start of authentication set to true
     */
    private boolean authOngoing = false;

    public OAuth2ScreenController(OAuth2Screen screen, Controller controller){
        this.oauth2Screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        setConnectionManager(ConnectionManager.getInstance());
        // The logout task is built from Controller.getInstance rather than the controller passed
        // in.
        setLogoutTask(new OAuth2LogoutTask(Controller.getInstance()));
        setTaskListener(new TaskListener() {
            @Override
            public void onTaskStarted() {
                // Do nothing
            }

            @Override
            public void onTaskCompleted(TaskListener.Result result) {
                // Success and failure both clear the local tokens and restart login, so a failed
                // server logout never leaves the user signed in.
                invalidateAndStartLogin();
            }

            @Override
            public void onTaskFailed() {
                invalidateAndStartLogin();
            }
        });
    }

    /**
     * The task performed to logout the user from the server
     * @param logoutTask
     */
    public void setLogoutTask(OAuth2LogoutTask logoutTask) {
        this.logoutTask = logoutTask;
    }

    /**
     * The taskListener associated to the logout task
     * @param taskListener
     */
    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * The connection manager to create connections
     * @param connectionManager
     */
    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }
    /**
     * Clear the credentials and start again the login cicle.
     */
    public void invalidateAndStartLogin() {
        invalidateTokens();
        configuration.setForceLogoutWarning(false);
        startOAuth2Authentication();
    }

    public void initScreen(boolean firstStartOfScreen) {
        if (firstStartOfScreen) {
            // With saved tokens the server logout runs first, and the listener then restarts
            // login; otherwise login starts right away.
            if (isAccessTokenSaved()) {
                logoutTask.initComponents(taskListener);
                logoutTask.start();
            } else {
                startOAuth2Authentication();
            }
        }
    }

    /**
     * Start authentication
     */
    public void startOAuth2Authentication(){

        // Cleared here so a restarted login can accept a new redirect.
        authOngoing = false;
        configuration.setForceLogoutWarning(false);

        String url = createAuthorizationCodeRequestUrl();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "url to load: " + url);
        }
        if(StringUtil.isNotNullNorEmpty(url)){
            oauth2Screen.startOAuth2WebView(url, customization.isSslCertificateSkipped());
        }else{
           // An empty url cannot be loaded, so the flow falls back to the intro screen.
           destroyWebViewAndRestartFromIntro();
        }
    }

    /**
     * Generate the url to contact to the OAuth2 server and ask the authentication
     * code. There are 2 possibility here:
     * 1) if the user was previously authenticated, the auth code is returned immediatly
     *    and the browser returs to the main application
     * 2) if the user was not previously authenticated, a login screen is shown, the user must
     *    input credential and than the control return to the main flow and the
     *    accessToken is stored locally
     */
    public String createAuthorizationCodeRequestUrl(){
        // A fresh value in 0..99999 for each url; the redirect must echo it back to be accepted.
        state = new SecureRandom().nextInt(100000);  // Must not be predictable

        StringBuffer url = new StringBuffer();

        url.append(customization.getOAuth2AuthTokenUri());
        url.append("?response_type=code");
        url.append("&client_id=").append(customization.getOAuth2ClientId());
        url.append("&redirect_uri=").append(customization.getOAuth2RedirectUri());
        url.append("&access_type=offline"); //optional
        url.append("&scope=").append(customization.getOAuth2Scope());
        url.append("&state=").append(state);
        if(configuration.getDeviceInfo().isTablet()){
            url.append("&ui=reduced");  // optional - only if needed
        }

        String tail = customization.getOAuth2ExtraParameters();
        if (tail != null) {
            // Extra parameters are joined with one '&', whether or not the configured string
            // starts with it.
            if(!tail.startsWith("&")) {
                url.append('&');
            }
            url.append(customization.getOAuth2ExtraParameters()); // optional - only if needed
        }

        return url.toString();
    }

    /**
     * Parse the redirect url provided by the loaded site for looking for:
     * 1) the state parameter and the comparison with the local value
     * 2) the auth code provided or the error encountered
     *
     * @param params the string containing the url to parse
     * @return true if an auth code or an error was found and processed
     */
    public boolean parseParameters(String params){

        if(!authOngoing){
            if(params != null){
                boolean stateIsValid = false;

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The string to parse is: " + params);
                }

                // first step: state must be verified anytime it is returned in the call back for ensure there weren't any auth frauds
                String[] tokenizedParam = StringUtil.split(params, "&");
                for(int i=0; i<tokenizedParam.length;i++){
                    if (tokenizedParam[i].contains(OAUTH2_PARAM_STATE)) {

                        // Takes the text after the last "state=" in the token, so "xstate=5" gives
                        // 5.
                        int tempParamStringLastChar = tokenizedParam[i].lastIndexOf(OAUTH2_PARAM_STATE) + OAUTH2_PARAM_STATE.length();
                        int tempParamValueLastChar = tokenizedParam[i].length();
                        int state_returned = Integer.parseInt(tokenizedParam[i].substring(tempParamStringLastChar, tempParamValueLastChar));

                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "State param returned is: " + state_returned);
                        }
                        if (state_returned != state) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "State param didn't match, exit from authentication");
                            }
                            // A mismatch stops the scan with stateIsValid still false, which
                            // rejects the whole redirect below.
                            break;
                        } else {
                            stateIsValid = true;
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "State param match, go on with authentication");
                            }
                        }
                    }
                }
                if (!stateIsValid) {
                    // state param must be evaluated, as it is always sent in the url
                    return false;
                }
                // second step: search for the auth code or for the error
                for(int i=0; i<tokenizedParam.length;i++) {
                  // Error is checked before code within each token, and the first token holding
                  // either decides the result.
                  if (tokenizedParam[i].contains(OAUTH2_PARAM_ERROR)) {
                        int errorStart = tokenizedParam[i].lastIndexOf(OAUTH2_PARAM_ERROR) + OAUTH2_PARAM_ERROR.length();
                        int errorEnd = tokenizedParam[i].length();
                        String error_returned = tokenizedParam[i].substring(errorStart);

                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "error onOAuthCallback: " + error_returned);
                        }
                        userRefused(error_returned);
                        //lets return 'true' as we processed the error found in the query string
                        return true;
                    } else if (tokenizedParam[i].contains(OAUTH2_PARAM_CODE)) {
                        int tempParamStringLastChar = tokenizedParam[i].lastIndexOf(OAUTH2_PARAM_CODE) + OAUTH2_PARAM_CODE.length();
                        int tempParamValueLastChar = tokenizedParam[i].length();
                        String code_returned = tokenizedParam[i].substring(tempParamStringLastChar, tempParamValueLastChar);

                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "auth onOAuthCallback: " + code_returned);
                        }

                        userAuthenticated(code_returned);
                        //lets return 'true' as we processed the auth code found in the query string
                        return true;
                    }
                }
            } else {
                Log.debug(TAG_LOG, "Empty string");
            }
        }
        return false;
    }

    /**
     * This method is called fron an async thread from the class handling the
     * redirect.
     * The auth code will be used immediatly to perform and additional
     * authentication step toward the FAP server
     *
     * @param authCode the code returned in the url of the auth page
     */
    public void userAuthenticated(final String authCode) {
        // Set before the exchange thread starts so a second redirect arriving meanwhile is
        // ignored.
        authOngoing = true;
        Log.trace(TAG_LOG, "userAuthenticated");

        // Perform the network operation necessary in a separate thread
        Thread networkingThread = new Thread() {

            public void run() {

                requestTokenAndHandleReturnedValue(authCode);
            }
        };
        networkingThread.start();
    }

    protected void requestTokenAndHandleReturnedValue(String authCode) {
        JSONObject token = requestAccessToken(authCode);
        // A network failure (null) and a server error are both shown as a network error and
        // restart authentication.
        if (token == null) {
            displayManager.showMessage(oauth2Screen, localization.getLanguage("status_network_error"));

            startOAuth2Authentication();

        } else if (requestFailedOrIsInvalid(token)) {

            displayManager.showMessage(oauth2Screen, localization.getLanguage("status_network_error"));

            startOAuth2Authentication();

        } else {
            // lets uncheck this flag only now as we are sure we'll have a valid access token.
            // if token is null (check done above) we don't want to uncheck this flag as we'll go again in the oauth2 webview to authenticate.
            configuration.setOauth2ForcedToLogout(false);
            saveAccessToken(token);

            // contact with the the server with accessToken and refresh token
            // and enter in the usual flob for authenticating username/password
            authController = createAuthenticationController();
            authController.login();

            // Reset only on success; on failure startOAuth2Authentication resets it.
            authOngoing = false;
        }
    }

    /**
     * The page is not authorized at all to display, fire again the intro page
     * @param error
     */
    public void userRefused(String error){

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "userRefused");
        }

        // Declined terms go back to the intro; any other error offers a retry.
        if(error.equals(OAUTH2_TERMS_AND_CONDITIONS_REFUSED)){

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "User deny the terms and conditions agreement");
            }
            destroyWebViewAndRestartFromIntro();
        }else{
            // it is possible to retry
            oauth2Screen.tryAgainDialog(error);
        }
    }

    /**
     * Verify that the user is authenticating for the first time and the
     * terms and conditions agreement page is loaded
     *
     * @param url
     * @return true if the user is into the term and condition landing page
     */
    public boolean userIsIntoTermsAndConditionLandingPage(String url) {
        // String.matches needs the whole url to match, so the landing page must be the end of the
        // url with no query after it.
        return url.matches(OAUTH2_TERMS_AND_CONDITIONS_LANDING_PAGE_REGEXP);
    }

    /**
     * A new instance of the authentication controller should be fired for
     * performing the usual backend FAP login steps.
     * @return
     */
    protected AuthenticationController createAuthenticationController() {
        return new AuthenticationController(oauth2Screen, controller);
    }

    /**
     * Retrieve the access and refresh token.
     *
     * @param authorizationCode
     * @return jsonObject containing the tokens or null if a network error occured
     */
    protected JSONObject requestAccessToken(String authorizationCode){
        Log.trace(TAG_LOG, "requestAccessToken");
        oauth2Screen.showProgressDialog();

        JSONObject object;
        try{
            String tokenUrl = customization.getOAuth2AccessTokenUri();

            HttpConnectionAdapter conn = connectionManager.openHttpConnection(tokenUrl);

            prepareAndExecuteConnection(authorizationCode, conn);

            ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream(4096);

            int responseCode = conn.getResponseCode();

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: " + responseCode);
            }

            InputStream is = conn.openInputStream();
            long responseLength = conn.getResponseLength();
            // With a known length, reading stops at that many bytes or end of stream; a short
            // stream is only logged. Example: length 3000 reads 1024, 1024, 952 bytes.
            if(responseLength > 0){
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "response length is known " + responseLength);
                }
                // if the response length is known we know excatly how many
                // bytes we have to read. In this case we have to read without
                // throwing exceptions for the end of the stream.
                int b;
                byte[] data = new byte[1024];
                do {
                    b = is.read(data);
                    responseLength -= b;
                    if (b != -1) {
                        responseOutputStream.write(data, 0, b);
                    }
                } while (b != -1 && responseLength > 0);
                // the number of bytes does not match the stated length
                if (responseLength > 0) {
                    Log.error(TAG_LOG, "Content length mismatch");
                }
            }
            else if (responseLength < 0) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "response length is unknown (probably chunked encoding)");
                }
                // read all and manage the end of stream with exceptions
                try {
                    int b;
                    byte[] data = new byte[1024];
                    do {
                        b = is.read(data);
                        if (b != -1) {
                            responseOutputStream.write(data, 0, b);
                        }
                    } while (b != -1);
                } catch (IOException ex) {
                    Log.error(TAG_LOG, "The end of the stream was reached with an exception ", ex);
                }
            } else {
                // it is 0, do nothing
            }

            // The dialog is hidden here on this path; an IOException above skips this line and
            // the handler below hides it.
            oauth2Screen.hideProgressDialog();

            String response;
            try {
                // A response that is not JSON is logged and turns into null, which callers treat
                // as a network error.
                response = new String(responseOutputStream.toByteArray(), "UTF-8");
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot convert SAPI response into UTF-8 encoding");
                response = new String(responseOutputStream.toByteArray());
            }

            if(Log.isLoggable(Log.TRACE)){
                Log.trace(TAG_LOG, "Response received, length: " + response.length());
            }

            try {
                object = new JSONObject(response);
            } catch (JSONException e) {
                Log.error(TAG_LOG, "Cannot read access token from response: "+response);
                object = null;
            }


        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to request access token", e);
            oauth2Screen.hideProgressDialog();
            object = null;
        }
        return object;
    }

    protected final void prepareAndExecuteConnection(String authorizationCode,
            HttpConnectionAdapter conn) throws IOException {
        // Content-Length is the UTF-8 byte count, not the character count.
        byte[] request = composeParameters(authorizationCode).getBytes("UTF-8");
        ByteArrayInputStream requestInputStream = new ByteArrayInputStream(request);

        StringBuilder authorizationHeader = new StringBuilder();
        // HTTP Basic client authentication: Base64 of "clientId:clientSecret".
        authorizationHeader.append(customization.getOAuth2ClientId()).append(":").append(customization.getOAuth2ClientSecret());

        StringBuilder authHeader = new StringBuilder();
        // Create the encoded credentials
        String encodedCredentials = new String(Base64.encode(authorizationHeader.toString().getBytes()));
        authHeader.append("Basic ").append(encodedCredentials);

        conn.setRequestMethod("POST");
        conn.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"); //uses UTF-8 Encoding
        conn.setRequestHeader("Content-Length", String.valueOf(request.length));
        conn.setRequestHeader("Authorization", authHeader.toString());

        conn.execute(requestInputStream, request.length);

        Log.debug(TAG_LOG, "Authorization header set");
    }

    /**
     * composing parametes for requesting access token. The request contains
     * the grant_type and additional parameters indicating the client
     * authohentication
     *
     * @return
     */
    public String composeParameters(String authorizationCode){

        StringBuilder body = new StringBuilder();
        body.append("&grant_type=authorization_code");
        // parseAuthCode keeps the text after "code=" when present, otherwise the whole argument;
        // the code is not url-encoded here.
        body.append("&code=").append(parseAuthCode(authorizationCode));
        body.append("&redirect_uri=").append(StringUtil.encodeURLString(customization.getOAuth2RedirectUri()));

        body.append("&client_id=").append(StringUtil.encodeURLString(customization.getOAuth2ClientId()));
        body.append("&client_secret=").append(StringUtil.encodeURLString(customization.getOAuth2ClientSecret()));


        return body.toString();
    }

    /**
     * Given the url transmitted in the call back function, extract from
     * the response the access code submitted
     * @param url
     * @return the authCode
     */
    public String parseAuthCode(String url){

        int codeIndex = url.indexOf(OAUTH2_PARAM_CODE);  // only if contains it

        // Example: "abc&code=XYZ" gives "XYZ"; a string without "code=" is returned unchanged.
        String authCode  =  url.contains(OAUTH2_PARAM_CODE) ? url.substring(codeIndex + OAUTH2_PARAM_CODE.length(), url.length()) : url;

        return authCode;
    }

    /**
     * Revoke the tokens from the server side for invalidating the user
     */
    private void revokeAccessToken() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Revoking access token");
        }

        StringBuffer urlWithParam = new StringBuffer();
        urlWithParam.append(customization.getOAuth2RevokeTokenUrl());
        // The access token travels both in the query and as the request body, since the body is
        // the full url.
        urlWithParam.append("?access_token=");
        urlWithParam.append(configuration.getOAuth2AccessToken());

        String url = urlWithParam.toString();

        try {
            byte[] request = url.getBytes("UTF-8");
            ByteArrayInputStream requestInputStream = new ByteArrayInputStream(request);

            HttpConnectionAdapter conn = connectionManager.openHttpConnection(url);

            String authorizationHeader = composeAuthHeader();

            conn.setRequestMethod("POST");
            conn.setRequestHeader("Content-Length", String.valueOf(request.length));
            conn.setRequestHeader("Authorization", authorizationHeader);

            conn.execute(requestInputStream, request.length);

            int responseCode = conn.getResponseCode();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Response code is: " + responseCode);
            }
            // Every response code is only logged; the local tokens are left untouched here.
            if(responseCode == HttpConnectionAdapter.HTTP_OK) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens revoked succesfully.");
                }
            } else if(responseCode == HttpConnectionAdapter.HTTP_NOT_FOUND
                    || responseCode == HttpConnectionAdapter.HTTP_NOT_IMPLEMENTED) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens not revoked because HTTP bad response.");
                }
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Tokens not revoked unknown error.");
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to revoke tokens", e);
        }
    }

    /**
     * Verify if the server sent the access and refresh token in the response of the request
     * Main errors can be:
     * - some parameters are missing
     * - there was an error or an exception server side
     *
     * @param token
     * @return
     */
    private boolean requestFailedOrIsInvalid(JSONObject token) {

        boolean response;
        String errorToken = token.optString("error");
        // Compares by reference; optString returns the empty string literal when the field is
        // missing.
        if (errorToken == "") {
            response = false;
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Error is: " + errorToken);
            }
            response = true;
        }

        return response;
    }

    /**
     * Save the access and refresh token and also composes the absolute time
     * of expiration of the access token.
     *
     * @param token
     */
    public void saveAccessToken(JSONObject token){
        String accessToken          = token.optString("access_token");
        String refreshToken         = token.optString("refresh_token");
        String expiresIn            = token.optString("expires_in");  // in seconds

        // convert the expire field to an absolute time
        long expirationDate = System.currentTimeMillis() + Long.parseLong(String.valueOf(Math.round(Double.valueOf(expiresIn)))) * 1000; // in millis

        configuration.setOAuth2AccessToken(accessToken);
        configuration.setOAuth2RefreshToken(refreshToken);
        configuration.setOAuth2ExpirationDate(expirationDate);
        configuration.save();
    }

    /**
     * Reset the current access and refresh tokens.
     */
    public void invalidateTokens(){
        // Tokens are set to null, which isAccessTokenSaved treats the same as empty.
        configuration.setOAuth2AccessToken(null);
        configuration.setOAuth2RefreshToken(null);
        configuration.setOAuth2ExpirationDate(0);
        configuration.save();
    }

    private String composeAuthHeader() {
        StringBuffer authorizationHeader = new StringBuffer();
        authorizationHeader.append(customization.getOAuth2ClientId()).append(":").append(customization.getOAuth2ClientSecret());

        // Create the encoded credentials
        String encodedCredentials = new String(Base64.encode(authorizationHeader.toString().getBytes()));
        StringBuffer authHeader = new StringBuffer();
        authHeader.append("Basic ").append(encodedCredentials);
        return authHeader.toString();
    }

    /**
     * Checks whether the current url is the logged out url. In that case the tokens
     * are revoked on the server (if a revoke url is configured) and the intro or
     * login screen is shown again.
     *
     * @param url : current page url of the webview
     */
    public void checkUrlRedirect(String url) {

        // Throws NullPointerException if url is null; only an exact match with the configured
        // logged-out url counts.
        if (url.equals(customization.getOAuth2LoggedOutUrl())) {

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Logged Out");
            }

            // Revocation runs in the background and is skipped when no revoke url is set; the
            // screen changes without waiting for it.
            if (StringUtil.isNotNullNorEmpty(customization.getOAuth2RevokeTokenUrl())) {
                Thread networkingThread = new Thread() {

                    public void run() {
                        revokeAccessToken();
                    }
                };
                networkingThread.start();
            }
            destroyWebViewAndRestartFromIntro();
        }
    }

    /**
     * destroy webview and display intro page or login page
     */
    public void destroyWebViewAndRestartFromIntro(){

        /*
         * destroy WebView
         */
        if(oauth2Screen != null){
            displayManager.hideScreen(oauth2Screen);
            configuration.setIntroAlreadyShown(false);
            configuration.save();

            int nextScreen = Controller.INTRO_SCREEN_ID;
            String firstRunAndLoginUrl = controller.getCustomization().getFirstRunAndLoginUrl();
            Map<String, Object> params = new HashMap<String, Object>();
            // Screen 0 with the splash hidden is chosen only when a first-run url is set and a
            // credentials check is pending; otherwise screen 14.
            if (StringUtil.isNotNullNorEmpty(firstRunAndLoginUrl) && controller.getConfiguration().getCredentialsCheckPending()) {
                nextScreen = Controller.SPLASH_SCREEN_ID;
                params.put("hideSplashScreen", true);
            }
            displayManager.showScreen(nextScreen, params);
        }
    }

    public void checkForceLogout() {
        AutologoutWarningDisplayer.invalidCredentials(controller);
        NotificationController data = new NotificationController(controller);
        data.showNotificationChangedCredentials();
    }

    public void checkUserDisabled() {
        AutologoutWarningDisplayer.userDisabled(controller, oauth2Screen);
    }

    public boolean isAccessTokenSaved() {
        // Both the access and the refresh token must be present and non-empty.
        return configuration.getOAuth2AccessToken() != null && !configuration.getOAuth2AccessToken().isEmpty() && configuration.getOAuth2RefreshToken() != null && !configuration.getOAuth2RefreshToken().isEmpty();
    }
}
