/*
 * Reads the app's build-time settings from Android resources and answers the client's
 * Customization queries with them. Most getters read one resource on each call and keep nothing.
 * The audio extensions and the track icon palette are read once, in the constructor. Sources are
 * named by the int ids declared below: the switches map an id to a URI or an icon, and the
 * resource array customization_sources_order decides which ids are offered at all. File names are
 * turned into a lower case extension by getExtension, then matched against fixed sets in a set
 * order to choose a preview icon or a thumbnail colour.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.digicel.space.R;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.Box;
import com.gallavio.sync.client.StorageLimit;
import com.gallavio.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The Android customization: the build-time settings of the app, read from the app's resources
 * (res/values/customization.xml). Where the client expects an opaque value the Android resource
 * ids are given: drawable ids in the icon boxes, colour ids for the file thumbnails.
 */
public class AndroidCustomization implements Customization {

    private static final String TAG_LOG = AndroidCustomization.class.getSimpleName();

    /**
     * Source ids compared against the sourceId argument of the switches and against the ids listed
     * in customization_sources_order; an id in that array that is not declared here still counts
     * as available but gets no URI and the home icon.
     */
    private static final int CALENDAR_ID = 2;
    private static final int CONTACTS_ID = 1;
    private static final int PICTURES_ID = 16;
    private static final int VIDEOS_ID = 128;
    private static final int FILES_ID = 256;
    private static final int MUSIC_ID = 512;

    /**
     * Matched against the result of getExtension, which is always lower case, so every entry of
     * these fixed sets has to be lower case too; the image and video sets are used both for
     * preview icons and for thumbnail colours.
     */
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "tif", "tiff"));
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "mp4", "m4v", "3gp", "3g2", "mov", "avi", "mkv", "webm", "wmv", "mpg", "mpeg"));
    private static final Set<String> DOCUMENT_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "doc", "docx", "odt", "rtf", "pages"));
    private static final Set<String> SPREADSHEET_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "xls", "xlsx", "ods", "csv", "numbers"));
    private static final Set<String> PRESENTATION_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "ppt", "pptx", "odp", "key"));
    /**
     * apk is counted as an archive, so Android packages get the archive thumbnail colour.
     */
    private static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "zip", "rar", "7z", "gz", "tgz", "tar", "bz2", "apk"));
    private static final Set<String> TEXT_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "txt", "log", "xml", "html", "htm", "json", "md"));

    private final Context appContext;
    private final Resources res;
    /**
     * Unlike the fixed sets, the audio extensions come from a resource array, so a build can
     * change them; they are compared with lower case extensions, so an entry with capital letters
     * would never match.
     */
    private final Set<String> audioExtensions;
    /**
     * Resolved colour values, not resource ids, in the order of the resource array;
     * pickColorForTrackIcon indexes into it.
     */
    private final int[] trackIconColors;

    public AndroidCustomization(Context appContext) {
        this.appContext = appContext;
        this.res = appContext.getResources();
        // Read once here, so later calls to isAudio, getFilePreviewIcon and
        // getFileThumbnailIconColor reuse the same set.
        this.audioExtensions = new HashSet<String>(Arrays.asList(
                res.getStringArray(R.array.customization_audio_extensions)));
        // A TypedArray is used because the palette entries are colour references that need
        // resolving; getColor(i, 0) turns each into an ARGB value and yields 0 for an entry that
        // is not a colour.
        TypedArray colors = res.obtainTypedArray(R.array.customization_track_icon_colors);
        trackIconColors = new int[colors.length()];
        for (int i = 0; i < trackIconColors.length; ++i) {
            trackIconColors[i] = colors.getColor(i, 0);
        }
        // recycle releases the TypedArray, so it must come after every entry has been copied into
        // trackIconColors.
        colors.recycle();
    }

    //------------------------------------------------------------------ Android only

    /**
     * @return the name of the app's SQLite database
     */
    public String getGallavioSQLiteDbName() {
        // The same name is handed to StringKeyValueSQLiteStore by AndroidConfiguration and used by
        // getDBDirectory, so the settings table and the database folder refer to one database.
        return res.getString(R.string.customization_db_name);
    }

    /**
     * @return the account types of the device address books that contacts can be kept in
     */
    public String[] getSupportedNativeAccounts() {
        // AndroidConfiguration matches these types against the device accounts, in account manager
        // order, to choose the address book for contacts.
        return res.getStringArray(R.array.customization_supported_native_accounts);
    }

    //------------------------------------------------------------------ product

    public String getVersion() {
        // versionName comes from the installed package info of this app, so it follows the
        // manifest and not a resource.
        try {
            return appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure an empty version is returned, so a caller such as getUserAgent still
            // builds its string, only with nothing after the slash.
            Log.error(TAG_LOG, "Cannot read the app version", e);
            return "";
        }
    }

    public String getCopyright() {
        return res.getString(R.string.customization_copyright);
    }

    public boolean isNativeDataSyncEnable() {
        return res.getBoolean(R.bool.customization_native_data_sync);
    }

    public boolean getUseRoundedCornersInSourceDetailedView() {
        return res.getBoolean(R.bool.customization_rounded_corners_detailed_view);
    }

    public boolean getUseLowerCaseForUILabels() {
        return res.getBoolean(R.bool.customization_lower_case_ui_labels);
    }

    public boolean getUseWbxml() {
        return res.getBoolean(R.bool.customization_use_wbxml);
    }

    public boolean getCheckServerAuthType() {
        return res.getBoolean(R.bool.customization_check_server_auth_type);
    }

    //------------------------------------------------------------------ OAuth2

    public String getOAuth2ClientId() {
        // The OAuth2 values below are plain string resources read on each call; none is derived or
        // checked here.
        return res.getString(R.string.customization_oauth2_client_id);
    }

    public String getOAuth2ClientSecret() {
        return res.getString(R.string.customization_oauth2_client_secret);
    }

    public String getOAuth2AuthTokenUri() {
        return res.getString(R.string.customization_oauth2_auth_token_uri);
    }

    public String getOAuth2AccessTokenUri() {
        return res.getString(R.string.customization_oauth2_access_token_uri);
    }

    public String getOAuth2Scope() {
        return res.getString(R.string.customization_oauth2_scope);
    }

    public String getOAuth2RevokeTokenUrl() {
        return res.getString(R.string.customization_oauth2_revoke_token_url);
    }

    public String getOAuth2RedirectUri() {
        return res.getString(R.string.customization_oauth2_redirect_uri);
    }

    public String getOAuth2LoggedOutUrl() {
        return res.getString(R.string.customization_oauth2_logged_out_url);
    }

    public String getOAuth2ExtraParameters() {
        return res.getString(R.string.customization_oauth2_extra_parameters);
    }

    //------------------------------------------------------------------ account and login

    public boolean getMobileSignupEnabled() {
        return res.getBoolean(R.bool.customization_mobile_signup);
    }

    public int getAuthTypeDefault() {
        return res.getInteger(R.integer.customization_auth_type);
    }

    public String getServerUriDefault() {
        return res.getString(R.string.customization_server_uri);
    }

    /**
     * The credential and profile defaults return empty strings, so no login field is prefilled
     * from the build.
     */
    public String getUserDefault() {
        return "";
    }

    public String getPasswordDefault() {
        return "";
    }

    public String getCredentialsInfoDefault() {
        return "";
    }

    public String getCredentialsRecoveryUrl() {
        return res.getString(R.string.customization_credentials_recovery_url);
    }

    /**
     * The user name, email, first name, last name and phone number visibilities all read the one
     * resource customization_field_visibility, so a single value governs every field.
     */
    public int getUserNameVisibility() {
        return res.getInteger(R.integer.customization_field_visibility);
    }

    public boolean isPhoneNumberAsUsername() {
        return res.getBoolean(R.bool.customization_phone_number_as_username);
    }

    public boolean getPrefillPhoneNumber() {
        return res.getBoolean(R.bool.customization_prefill_phone_number);
    }

    public boolean getAddShowPasswordField() {
        return res.getBoolean(R.bool.customization_show_password_field);
    }

    public boolean isInteractiveSetupEnabled() {
        return res.getBoolean(R.bool.customization_interactive_setup);
    }

    public boolean isSimpleSetup() {
        return res.getBoolean(R.bool.customization_simple_setup);
    }

    public boolean isEmailRequestScreenEnabled() {
        return res.getBoolean(R.bool.customization_email_request_screen);
    }

    /**
     * No device id is fixed by the build: the configuration keeps the one the server gives.
     */
    public String getActiveDeviceId() {
        return "";
    }

    public int getEmailVisibility() {
        return res.getInteger(R.integer.customization_field_visibility);
    }

    public int getFirstNameVisibility() {
        return res.getInteger(R.integer.customization_field_visibility);
    }

    public String getFirstName() {
        return "";
    }

    public int getLastNameVisibility() {
        return res.getInteger(R.integer.customization_field_visibility);
    }

    public String getLastName() {
        return "";
    }

    public int getPhoneNumberVisibility() {
        return res.getInteger(R.integer.customization_field_visibility);
    }

    public String getPhoneNumber() {
        return "";
    }

    public boolean isPIMOnlyAvailable() {
        return res.getBoolean(R.bool.customization_pim_only);
    }

    public boolean showUsernameInsteadOfFirstnameAndSecondname() {
        return res.getBoolean(R.bool.customization_show_username);
    }

    public boolean isEditProfileAllowed() {
        return res.getBoolean(R.bool.customization_edit_profile);
    }

    public boolean isPasswordChangeFromUrlAvailable() {
        return res.getBoolean(R.bool.customization_password_change_from_url);
    }

    public String getPasswordChangeUrl() {
        return res.getString(R.string.customization_password_change_url);
    }

    public boolean isCredentialsRecoveryFromUrlAvailable() {
        return res.getBoolean(R.bool.customization_credentials_recovery_from_url);
    }

    //------------------------------------------------------------------ sources

    public String getDefaultSourceUri(int sourceId) {
        // Only pictures, videos, files, music and calendar have a default URI; CONTACTS_ID and any
        // undeclared id fall to the default branch and get null, so callers must allow for it.
        switch (sourceId) {
            case PICTURES_ID: return res.getString(R.string.customization_source_uri_pictures);
            case VIDEOS_ID:   return res.getString(R.string.customization_source_uri_videos);
            case FILES_ID:    return res.getString(R.string.customization_source_uri_files);
            case MUSIC_ID:    return res.getString(R.string.customization_source_uri_music);
            case CALENDAR_ID: return res.getString(R.string.customization_source_uri_calendar);
            default:          return null;
        }
    }

    public int getDefaultSourceSyncMode(int sourceId) {
        // sourceId is not used: every source gets the one sync mode of the resources.
        return res.getInteger(R.integer.customization_source_sync_mode);
    }

    public int getDefaultSyncMode() {
        return res.getInteger(R.integer.customization_sync_mode);
    }

    public boolean isSourceActive(int sourceId) {
        // Builds the whole set again on each call; for example with an order of {16, 128}
        // isSourceActive(256) is false and isSourceActive(16) is true.
        return getAvailableSources().contains(sourceId);
    }

    public Box getSourceIcon(int sourceId) {
        // Never returns null: an id not matched here, for example 4, gets the home drawable.
        switch (sourceId) {
            case CONTACTS_ID: return new Box(R.drawable.slidingmenu_imgcontact);
            case CALENDAR_ID: return new Box(R.drawable.slidingmenu_imgcalendar);
            case PICTURES_ID: return new Box(R.drawable.slidingmenu_imgpicture);
            case VIDEOS_ID:   return new Box(R.drawable.slidingmenu_imgvideo);
            case FILES_ID:    return new Box(R.drawable.slidingmenu_imgfile);
            case MUSIC_ID:    return new Box(R.drawable.slidingmenu_imgmusic);
            default:          return new Box(R.drawable.slidingmenu_imghome);
        }
    }

    public int[] getSourcesOrder() {
        // The ids are expected to be the source ids declared above, in the order the sources are
        // to be shown.
        return res.getIntArray(R.array.customization_sources_order);
    }

    /**
     * @return the ids (Integer) of every source the build offers: all the sources of the order
     */
    public Set getAvailableSources() {
        // A new set each call, filled from the order array; a duplicate id in that array collapses
        // into one entry, so the set can be smaller than the array.
        Set<Integer> sources = new HashSet<Integer>();
        for (int id : getSourcesOrder()) {
            sources.add(id);
        }
        return sources;
    }

    public boolean isCalendarEnabled() {
        return res.getBoolean(R.bool.customization_calendar_enabled);
    }

    public boolean getContactsImportEnabled() {
        return res.getBoolean(R.bool.customization_contacts_import_enabled);
    }

    //------------------------------------------------------------------ sync

    public int getC2SPushDelay() {
        return res.getInteger(R.integer.customization_c2s_push_delay);
    }

    public int getDefaultMSUValidationMode() {
        return res.getInteger(R.integer.customization_msu_validation_mode);
    }

    public int getS2CPushSmsPort() {
        return res.getInteger(R.integer.customization_s2c_push_sms_port);
    }

    public int getAutoServiceAlarmPeriod() {
        return res.getInteger(R.integer.customization_auto_service_alarm_period);
    }

    public int getAutoSyncPeriod() {
        return res.getInteger(R.integer.customization_auto_sync_period);
    }

    public boolean getTriggerC2SPushForAllSources() {
        return res.getBoolean(R.bool.customization_trigger_c2s_push_all_sources);
    }

    public int getUploadPermanentErrorsLimit() {
        return res.getInteger(R.integer.customization_upload_permanent_errors_limit);
    }

    public boolean isAutomaticImportItemsIntoDigitalLife() {
        return res.getBoolean(R.bool.customization_automatic_import);
    }

    //------------------------------------------------------------------ web pages

    public String getHelpFromUrl() {
        return res.getString(R.string.customization_help_url);
    }

    public String getHelpCallback() {
        return res.getString(R.string.customization_help_callback);
    }

    public String getFirstRunAndLoginCallbackUrl() {
        return res.getString(R.string.customization_first_run_callback_url);
    }

    public String getFirstRunAndLoginUrl() {
        return res.getString(R.string.customization_first_run_url);
    }

    public String getPortalURL() {
        return res.getString(R.string.customization_portal_url);
    }

    public String getDataPlanUrl() {
        return res.getString(R.string.customization_data_plan_url);
    }

    public String getTermsAndConditionsUrl() {
        return res.getString(R.string.customization_terms_url);
    }

    public String getPrivacyPolicyUrl() {
        return res.getString(R.string.customization_privacy_url);
    }

    public boolean isSignupFromExternalUrlAvailable() {
        return res.getBoolean(R.bool.customization_signup_from_external_url);
    }

    public boolean isTermsAndConditionsShownAtLogin() {
        return res.getBoolean(R.bool.customization_terms_shown_at_login);
    }

    public String getSignupUrl() {
        return res.getString(R.string.customization_signup_url);
    }

    public String getSignupCallback() {
        return res.getString(R.string.customization_signup_callback);
    }

    //------------------------------------------------------------------ icons and colours

    /**
     * @return a Box holding the drawable id (Integer) shown in place of the given file
     */
    public Box getFilePreviewIcon(String filename) {
        // Checked in the order image, video, audio, with the file drawable as the fallback; for
        // example "Clip.MOV" gives "mov" and the video drawable, and a name with no known
        // extension, or a null name, gets the file drawable.
        String extension = getExtension(filename);
        if (IMAGE_EXTENSIONS.contains(extension)) {
            return new Box(R.drawable.common_imgpicture);
        } else if (VIDEO_EXTENSIONS.contains(extension)) {
            return new Box(R.drawable.common_imgvideo);
        } else if (audioExtensions.contains(extension)) {
            return new Box(R.drawable.common_imgmusic);
        } else {
            return new Box(R.drawable.slidingmenu_imgfile);
        }
    }

    /**
     * @return a Box holding the drawable id (Integer) shown by an empty source
     */
    public Box getSourcePlaceHolderIcon(int sourceId) {
        // Pictures, videos and music get the common drawables also used for file previews; every
        // other id, such as CALENDAR_ID or CONTACTS_ID, falls back to getSourceIcon and so to its
        // side menu icon or the home icon.
        switch (sourceId) {
            case PICTURES_ID: return new Box(R.drawable.common_imgpicture);
            case VIDEOS_ID:   return new Box(R.drawable.common_imgvideo);
            case MUSIC_ID:    return new Box(R.drawable.common_imgmusic);
            default:          return getSourceIcon(sourceId);
        }
    }

    /**
     * @param filename a file name or only its extension
     * @return the colour resource id of the thumbnail background for that kind of file
     */
    public int getFileThumbnailIconColor(String filename) {
        // Since getExtension keeps a name with no dot whole, a bare extension works as well:
        // "xlsx" and "Budget.XLSX" both give "xlsx" and the spreadsheet colour, while "README"
        // gives "readme" and the other colour.
        String extension = getExtension(filename);
        // pdf is tested alone and first; the sets are then tried in this order, so if an extension
        // were added to two sets, the earlier test would win.
        if ("pdf".equals(extension)) {
            return R.color.file_thumbnail_pdf;
        } else if (DOCUMENT_EXTENSIONS.contains(extension)) {
            return R.color.file_thumbnail_document;
        } else if (SPREADSHEET_EXTENSIONS.contains(extension)) {
            return R.color.file_thumbnail_spreadsheet;
        } else if (PRESENTATION_EXTENSIONS.contains(extension)) {
            return R.color.file_thumbnail_presentation;
        } else if (ARCHIVE_EXTENSIONS.contains(extension)) {
            return R.color.file_thumbnail_archive;
        } else if (TEXT_EXTENSIONS.contains(extension)) {
            return R.color.file_thumbnail_text;
        } else if (IMAGE_EXTENSIONS.contains(extension)) {
            return R.color.file_thumbnail_image;
        } else if (VIDEO_EXTENSIONS.contains(extension) || audioExtensions.contains(extension)) {
            return R.color.file_thumbnail_media;
        } else {
            return R.color.file_thumbnail_other;
        }
    }

    /**
     * @return a colour value (not a resource id) of the track icon palette, the same one for the
     * same value
     */
    public int pickColorForTrackIcon(long artistId) {
        // In Java the remainder keeps the sign of artistId, so Math.abs is applied to it: with 5
        // colours, artistId 12 gives 12 % 5 = 2 and artistId -7 gives -7 % 5 = -2, then 2, both
        // index 2. Taking abs after the remainder keeps the value below the palette length, so the
        // int cast cannot overflow; the palette needs at least one colour.
        int index = (int) (Math.abs(artistId % trackIconColors.length));
        return trackIconColors[index];
    }

    public boolean isAudio(String filename) {
        return audioExtensions.contains(getExtension(filename));
    }

    /**
     * @return the lower case text after the last dot, or the whole name in lower case if it has
     * no dot (callers may pass the extension alone)
     */
    private static String getExtension(String filename) {
        // A null name yields an empty extension instead of throwing, so the callers above fall
        // through to their default branch.
        if (filename == null) {
            return "";
        }
        // lastIndexOf returns -1 when there is no dot, making substring(0) the whole name; with
        // several dots only the last part counts, so "backup.tar.gz" gives "gz".
        int dot = filename.lastIndexOf('.');
        return filename.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    //------------------------------------------------------------------ storage

    public String getDefaultFilesSDCardDir() {
        return res.getString(R.string.customization_files_sdcard_dir);
    }

    public String getDBDirectory() {
        // Asks the context where a database of that name lives and returns its folder, not the
        // file path itself.
        return appContext.getDatabasePath(getGallavioSQLiteDbName()).getParent();
    }

    public StorageLimit getStorageLimit() {
        // A new StorageLimit each call, built from the minimum free space percentage of the
        // resources.
        return new StorageLimit(res.getInteger(R.integer.customization_storage_min_free_percentage));
    }

    public long getMaxAllowedFileSizeForItems() {
        // Both file size limits are int resources widened to long, so they cannot exceed the int
        // range even though the return type is long.
        return res.getInteger(R.integer.customization_max_item_size);
    }

    public long getMaxAllowedFileSizeThresholdForBWS() {
        return res.getInteger(R.integer.customization_bws_large_item_threshold);
    }

    //------------------------------------------------------------------ settings and screens

    public boolean isNativeShareAllowed() {
        // The settings, screen and subscription flags from here to the end are boolean, integer or
        // string resources returned as read, with no defaults applied in code.
        return res.getBoolean(R.bool.customization_native_share);
    }

    public boolean sendLogEnabled() {
        return res.getBoolean(R.bool.customization_send_log);
    }

    public boolean isLogEnabledInSettingsScreen() {
        return res.getBoolean(R.bool.customization_log_in_settings);
    }

    public boolean forceTraceLog() {
        return res.getBoolean(R.bool.customization_force_trace_log);
    }

    public boolean enableResetCommand() {
        return res.getBoolean(R.bool.customization_reset_command);
    }

    public int getMaxThumbnailsCountInMainScreen() {
        return res.getInteger(R.integer.customization_max_thumbnails_main_screen);
    }

    public int getMinSummaryThumbnailPadding() {
        return res.getInteger(R.integer.customization_min_summary_thumbnail_padding);
    }

    public boolean getFamilyCreateSidemenuAlertCheckBoxDefault() {
        return res.getBoolean(R.bool.customization_family_create_alert_checkbox);
    }

    public boolean getThisdeviceSidemenuAlertCheckBoxDefault() {
        return res.getBoolean(R.bool.customization_this_device_alert_checkbox);
    }

    public boolean getMyConnectionsCheckBoxDefault() {
        return res.getBoolean(R.bool.customization_my_connections_checkbox);
    }

    public boolean isFaceDetectionEnabled() {
        return res.getBoolean(R.bool.customization_face_detection);
    }

    public int getFaceDetectionMinimalFaceNumber() {
        return res.getInteger(R.integer.customization_face_detection_min_faces);
    }

    //------------------------------------------------------------------ subscriptions

    public boolean isSubscriptionShownAtLogin() {
        return res.getBoolean(R.bool.customization_subscription_shown_at_login);
    }

    public boolean isSubscriptionButtonAvailable() {
        return res.getBoolean(R.bool.customization_subscription_button);
    }

    public boolean isSubscriptionCancelShown() {
        return res.getBoolean(R.bool.customization_subscription_cancel_shown);
    }

    public boolean externalUpgradeLinkButtonForcedToShown() {
        return res.getBoolean(R.bool.customization_external_upgrade_forced);
    }

    public boolean externalUpgradeLinkWithSSOIntegration() {
        return res.getBoolean(R.bool.customization_external_upgrade_sso);
    }

    public String externalUpgradeLinkWithSSOIntegrationCallback() {
        return res.getString(R.string.customization_external_upgrade_callback);
    }

    public String getExternalUpgradeLinkUrl() {
        return res.getString(R.string.customization_external_upgrade_url);
    }

    public boolean isExternalUpgradeLinkUrl() {
        return res.getBoolean(R.bool.customization_external_upgrade_link);
    }

    public boolean externalUpgradeLinkWithSSOIntegrationMenuButton() {
        return res.getBoolean(R.bool.customization_external_upgrade_sso_menu_button);
    }

    //------------------------------------------------------------------ analytics and cast

    public boolean isMonitorFrameworkEnabled() {
        // The monitor, cast and endpoint values are read per call like the rest, so each caller
        // sees what the resources hold.
        return res.getBoolean(R.bool.customization_monitor_enabled);
    }

    public String getMonitorFramework() {
        return res.getString(R.string.customization_monitor_framework);
    }

    public int getMonitorStatus() {
        return res.getInteger(R.integer.customization_monitor_status);
    }

    public String getAzureEndpoint() {
        return res.getString(R.string.customization_azure_endpoint);
    }

    public String getCastApiId() {
        return res.getString(R.string.customization_cast_api_id);
    }

    public String getCastFramework() {
        return res.getString(R.string.customization_cast_framework);
    }

    //------------------------------------------------------------------ bandwidth and network

    public int getBandwidthSaverStatus() {
        // The saver statuses are returned as raw integers; their meaning is left to the callers.
        return res.getInteger(R.integer.customization_bandwidth_saver_status);
    }

    public int getRoamingSaverStatus() {
        return res.getInteger(R.integer.customization_roaming_saver_status);
    }

    public boolean useBandwidthSaverContacts() {
        return res.getBoolean(R.bool.customization_bandwidth_saver_contacts);
    }

    public boolean useBandwidthSaverEvents() {
        return res.getBoolean(R.bool.customization_bandwidth_saver_events);
    }

    public boolean useBandwidthSaverMedia() {
        return res.getBoolean(R.bool.customization_bandwidth_saver_media);
    }

    /**
     * Both SSL flags come straight from boolean resources; nothing here acts on them.
     */
    public boolean isSslCertificateSkipped() {
        return res.getBoolean(R.bool.customization_ssl_skipped);
    }

    public boolean isSslCertificateCustomized() {
        return res.getBoolean(R.bool.customization_ssl_customized);
    }
}
