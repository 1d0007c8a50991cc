package com.gallavio.client.customization;

import com.gallavio.client.ui.Box;
import com.gallavio.sync.client.StorageLimit;

import java.util.Set;

/**
 * Build-time options read across the client. Implementations decide branding, server defaults,
 * enabled features and URLs, and callers branch on these values rather than on hardcoded settings.
 */
public interface Customization {

    /**
     * Client version
     */
    public String getVersion();
    
    /**
     * Client copyrights
     */
    public String getCopyright();

    /**
     * Gates whether native data sync is offered. Callers treat the result as a plain on/off
     * switch.
     */
    public boolean isNativeDataSyncEnable();

    /**
     * @return true if rounded corners should be used in the source
     * detailed view
     */
    public boolean getUseRoundedCornersInSourceDetailedView();

    /**
     * @return true if 'item' should be put in lower case in the UI labels
     */
    public boolean getUseLowerCaseForUILabels();
    
    /**
     * Selects whether the WBXML encoding is used for sync messages.
     */
    public boolean getUseWbxml();
    /**
     * Selects whether the server's authentication type is checked.
     */
    public boolean getCheckServerAuthType();
    /**
     * Returns the OAuth2 client id.
     */
    public String getOAuth2ClientId();
    /**
     * Returns the OAuth2 client secret.
     */
    public String getOAuth2ClientSecret();
    /**
     * Returns the OAuth2 authorization token url.
     */
    public String getOAuth2AuthTokenUri();
    /**
     * Returns the OAuth2 access token uri.
     */
    public String getOAuth2AccessTokenUri();
    /**
     * Returns the OAuth2 scope for auth request.
     */
    public String getOAuth2Scope();
    /**
     * Returns the OAuth2 revoke token url.
     */
    public String getOAuth2RevokeTokenUrl();
    /**
     * Returns the redirect uri to receive the auth code. The format is:
     * - https://<server_url>/<path>
     * or
     * - urn:ietf:wg:oauth:2.0:oob
     * to use the code as title
     */
    public String getOAuth2RedirectUri();
    /**
     * Returns the logout redirect uri receiving the revoke token result.
     * The format is https://<server_url>/<path>
     */
    public String getOAuth2LoggedOutUrl();
    
    /**
     * Gets the extra parameters that must be added to the OAuth2 authentication url.
     */
    public String getOAuth2ExtraParameters();
    
    /**
     * @return true if the user can sign up from the mobile client
     */
    public boolean getMobileSignupEnabled();

    /**
     * @return the default type of authentication
     */
    public int getAuthTypeDefault();

    /**
     * @return the default server uri (the server url)
     */
    public String getServerUriDefault();

    /**
     * @return the default user name
     */
    public String getUserDefault();

    /**
     * @return the default password
     */
    public String getPasswordDefault();

    /**
     * @return '' if the credentials information is not needed, the string to show
     * otherwise
     */
    public String getCredentialsInfoDefault();

    /**
     * @return the url of the application where users should go if they want
     * to recover their forgotten password
     */
    public String getCredentialsRecoveryUrl();

    /**
     * @return the visibility of the user name field (see TextField.VISIBILITY_* attributes)
     */
    public int getUserNameVisibility();

    /**
     * Whether the account settings should use the phone number as username
     */
    public boolean isPhoneNumberAsUsername();

    /**
     * Whether to pre populate the phone number with the current phone number.
     */
    public boolean getPrefillPhoneNumber();
    
    /**
     * @return true if the show password field must be added, false otherwise
     */
    public boolean getAddShowPasswordField();

    /**
     * @return the default URI for this source
     */
    public String getDefaultSourceUri(int sourceId);

    /**
     * @return the default sync mode for this source
     */
    public int getDefaultSourceSyncMode(int sourceId);

    /**
     * @return the default sync mode
     */
    public int getDefaultSyncMode();

    /**
     * @return true if the given source is active
     */
    public boolean isSourceActive(int sourceId);

    /**
     * Return the icon for this source.
     *
     * @param sourceId the id of the app source
     *
     * @return the Box for the icon
     */
    Box getSourceIcon(int sourceId);

    /**
     * @return an int array with the sources sorted in the way they must be displayed
     */
    int[] getSourcesOrder();

    /**
     * @return true if we should show the setup screen at every launch to allow the user to select
     *         the credentials (and potentially more), false if this screen should not be displayed
     *         but the default credentials should be used to log in
     */
    public boolean isInteractiveSetupEnabled();
    
    /**
     * Determine if we want to have the simple setup screen or not.
     * 
     * This settings is used to decide is we need the simple setup screen 
     * (with no setting) or the complete one.
     */
    public boolean isSimpleSetup();
    
    /**
     * Determines whether the email request screen is enabled.
     */
    public boolean isEmailRequestScreenEnabled();
    
    /**
     * Retrieves the active device id. The client must send this header value to the server in order to identify our device.
     */
     String getActiveDeviceId();
     /**
      * @return the visibility of the email field.
      */
     int getEmailVisibility();
     /**
      * Visibility of the first name field, as an int code like the other *Visibility methods.
      */
     int getFirstNameVisibility();
     /**
      * Default value for the first name field.
      */
     String getFirstName();
     /**
      * Visibility of the last name field, coded like the other *Visibility methods.
      */
     int getLastNameVisibility();
     /**
      * Default value for the last name field.
      */
     String getLastName();
     /**
      * Visibility of the phone number field, coded like the other *Visibility methods.
      */
     int getPhoneNumberVisibility();
     /**
      * Default value for the phone number field.
      */
     String getPhoneNumber();
     
     
     /**
      * Tells whether only PIM data is available with this configuration.
      */
     boolean isPIMOnlyAvailable();

    /**
     * @return true if the user name should be shown instead of the first
     * and last name
     */
    public boolean showUsernameInsteadOfFirstnameAndSecondname();
     
    /**
     * Gets the c2s push delivery delay value
     */
    public int getC2SPushDelay();

    /**
     * Gates calendar support. Callers treat the result as a plain on/off switch.
     */
    public boolean isCalendarEnabled();

    /**
     * Whether contacts import is enabled
     */
    public boolean getContactsImportEnabled();
    
    /**
     * Gets the default MSU validation mode.
     */
    public int getDefaultMSUValidationMode();

    /**
     * Return the s2c push sms port value
     */
    public int getS2CPushSmsPort();
    
    /**
     * Return the help from url.
     * This method must return a non empty string if a non local url
     * overwriting the help is needed.
     */
    public String getHelpFromUrl();

    /**
     * Return the help callback
     */
    public String getHelpCallback();
    
    /**
     * Return the first run and login callback url (if any)
     * 
     * @return the url
     */
    public String getFirstRunAndLoginCallbackUrl();

    /**
     * Return the first run and login url, to be displayed as
     * first screen at the first run, if any.
     * 
     * @return the url
     */
    public String getFirstRunAndLoginUrl();
    
    /**
     * Gets the Portal URL
     */
    public String getPortalURL();
    
    /**
     * Gets the DataPlan URL
     */
    public String getDataPlanUrl();

    /**
     * Gets the Terms and Conditions Url
     */
    public String getTermsAndConditionsUrl();

    /**
     * Gets the privacy Url
     */
    public String getPrivacyPolicyUrl();

    /**
     * Signup from external URL is available
     */
    public boolean isSignupFromExternalUrlAvailable();

    /**
     * Whether to show or not the terms and conditions at login
     */
    public boolean isTermsAndConditionsShownAtLogin();

    /**
     * Gets the signup Url
     */
    public String getSignupUrl();

    /**
     * Gets the signup JavaScript callback
     */
    public String getSignupCallback();

    /**
     * Returns a box containing the preview for the given filename (it is
     * supposed to be put in a mayor part of the media screen)
     */
    public Box getFilePreviewIcon(String filename);

    /**
     * Returns a box containing the placeholder icon for the given source
     */
    public Box getSourcePlaceHolderIcon(int sourceId);
    
    /**
     * Returns the thumbnail icon color of general file which is corresponding to the given filename 
     * 
     * @param filename
     */
    public int getFileThumbnailIconColor(String filename);
   
    /**
     * Returns the color for the track icon of the given artist
     */
    public int pickColorForTrackIcon(long artistId);
    
    /**
     * Checks if the given filename is a music file.
     */
    public boolean isAudio(String filename);
    /**
     * Gets the default folder for files on the SD card
     */
    public String getDefaultFilesSDCardDir();
    
    /**
     * Gets the directory where the db is to be stored
     */
    public String getDBDirectory();

    /**
     * Return the auto service alarm period.
     */
    public int getAutoServiceAlarmPeriod();

    /**
     * Return the autosync period.
     */
    public int getAutoSyncPeriod();

    /**
     * Return true if the native share dialog should be used.
     */
    public boolean isNativeShareAllowed();

    /**
     * Return true if sending the log is enabled.
     */
    public boolean sendLogEnabled();

    /**
     * Return true if a view can be displayed when the user log in
     */
    public boolean isSubscriptionShownAtLogin();


    /**
     * Return true if a Subscription button is available for the current user.
     */
    public boolean isSubscriptionButtonAvailable();

    /**
     *
     * @return true if the subscription cancel option should be shown
     */
    public boolean isSubscriptionCancelShown();

    /**
     * Whether items should be automatically imported into the digital life
     */
    public boolean isAutomaticImportItemsIntoDigitalLife();
    
    /**
     * Whether the external upgrade link button must always be shown
     */
    public boolean externalUpgradeLinkButtonForcedToShown();

    /**
     * 
     * @return true if the logging is enabled
     */
    public boolean isLogEnabledInSettingsScreen();

    /**
     * The maximum capacity of the thumbnails list in the main screen.
     */
    int getMaxThumbnailsCountInMainScreen();

    /**
     * The minimal padding for left, top and right sides for the summary
     * thumbnail.
     */
    int getMinSummaryThumbnailPadding();

    /**
     * Determines whether all sources are C2S pushed regardless their type.
     */
    public boolean getTriggerC2SPushForAllSources();

    /**
     * Determines whether the Family Create side menu 'Don't display this
     * again' check box is checked by default.
     */
    public boolean getFamilyCreateSidemenuAlertCheckBoxDefault();

    /**
     * Determines whether the This device side menu 'Don't display this
     * again' check box is checked by default.
     */
    public boolean getThisdeviceSidemenuAlertCheckBoxDefault();

    /**
     * Determines whether the my connections side menu 'Don't display this
     * again' check box is checked by default.
     */
    public boolean getMyConnectionsCheckBoxDefault();

    /**
     * Determines the maximum size of the file before the client refuses to
     * upload the file into the digital life.
     */
    public long getMaxAllowedFileSizeForItems();

    /**
     * Determines the maximum threshold up to which the bandwidth saver
     * will not work.
     */
    public long getMaxAllowedFileSizeThresholdForBWS();

    /**
     * The maximum number of succesive permanent errors allowed
     * for uploading before this service is stopped.
     */
    public int getUploadPermanentErrorsLimit();

    /**
     * Returns true if face detection is enabled for this customization.
     */
    public boolean isFaceDetectionEnabled();

    /**
     * Returns the minimal number of faces that must be detected in a image
     * in order to consider the image a portrait.
     */
    public int getFaceDetectionMinimalFaceNumber();

    /**
     * Check if the password can be changed from external url
     */
    public boolean isPasswordChangeFromUrlAvailable();

    /**
     * Gets the password change Url
     */
    public String getPasswordChangeUrl();

    /**
     * Check if the user can be edited
     */
    public boolean isEditProfileAllowed();

    /**
     * Check if the credential recovery can be perfomed with external url
     */
    public boolean isCredentialsRecoveryFromUrlAvailable();

    /**
     * @return true if the trace log should always be enabled.
     */
    public boolean forceTraceLog();

    /**
     * Determines whether the monitor framework is enabled.
     */
    public boolean isMonitorFrameworkEnabled();

    /**
     * Return the name of the framework used to monitor application life.
     */
    public String getMonitorFramework();

    /**
     * Returns the status of the monitor framework.
     */
    public int getMonitorStatus();
    
    /**
     * Get the cast application id, used when creating the cast media
     * control channel.
     */
    public String getCastApiId();
 
    /**
     * Get the cast framework.
     */
    public String getCastFramework();

    /**
     * @return true if the external upgrade link uses
     * SSO integration.
     */
    public boolean externalUpgradeLinkWithSSOIntegration();

    /**
     * @return the callback for the external upgrade link with
     * SSO integration.
     */
    public String externalUpgradeLinkWithSSOIntegrationCallback();

    /**
     * @return the upgrade link url.
     */
    public String getExternalUpgradeLinkUrl();

    /**
     * Check if the Upgrade link URL has a link to external website.
     */
    boolean isExternalUpgradeLinkUrl();

    /*
     * @return true if the upgrade link with SSO integration is shown as a menu button.
     */
    public boolean externalUpgradeLinkWithSSOIntegrationMenuButton();

    /**
     * Return the azure endpoint device to be used for the notification registration.
     */
    String getAzureEndpoint();

    /**
     * Return the status of the bandwidth saver
     * 
     */
    public int getBandwidthSaverStatus();

    /**
     * Return the status of the roaming saver
     */
    public int getRoamingSaverStatus();

    /*
     * Return true if synchronization over bandwidth saver is supported for contacts
     */
    public boolean useBandwidthSaverContacts();

    /*
     * Return true if synchronization over bandwidth saver is supported for events
     */
    public boolean useBandwidthSaverEvents();

    /*
     * Return true if synchronization over bandwidth saver is supported for media
     */
    public boolean useBandwidthSaverMedia();

    /**
     * Return the set of sources that must be active for the currently used 
     * configuration. For example a service can deactivate some sources. The
     * others will keep the current state.
     * @returns the set of sources to activate.
     */
    public Set getAvailableSources();

    /**
     * This method force the application to accept any server certificate.
     */
    public boolean isSslCertificateSkipped();

    /**
     * This method check if a customized server certificate is used.
     */
    public boolean isSslCertificateCustomized();

    /**
     * This method check if reset command is enabled or not.
     */
    public boolean enableResetCommand();

    /**
     * This method return the storage limit.
     */
    public StorageLimit getStorageLimit();

}
