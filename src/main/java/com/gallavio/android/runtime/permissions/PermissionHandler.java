package com.gallavio.android.runtime.permissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.StringUtil;

/**
 * Shows the permission disclaimer and denial dialogs, asks Android for runtime permissions and
 * checks the results, all tied to one activity.
 */
public class PermissionHandler {

    /**
     * Every request uses this code, so isWholeRequiredPermissionsGranted accepts only results that
     * carry it back.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    private Activity activity;
    private AndroidDisplayManager androidDisplayManager;
    private AndroidLocalization androidLocation;

    public PermissionHandler(Activity activity) {
        this.activity = activity;
        // Both helpers take the application context rather than the activity, so they do not hold
        // the activity itself.
        androidDisplayManager = new AndroidDisplayManager(activity.getApplicationContext());
        androidLocation = new AndroidLocalization(activity.getApplicationContext());

    }

    /**
     * Request the given permissions
     *
     * @param permissions Permissions to be requested
     */
    public void requestPermission(String[] permissions) {
        // The outcome arrives later in the activity's permission callback, which should pass it to
        // isWholeRequiredPermissionsGranted.
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
    }

    /**
     * The activity must also be a Screen, because it is cast for the dialog; refusing the
     * disclaimer finishes the activity.
     */
    public void showDisclaimer(final String[] permissions) {

        String messageDisclaimer = androidLocation.getLanguage("permissions_dialog_disclaimer");

        // Puts the localized app name where ${APP_NAME} appears in the disclaimer text.
        messageDisclaimer = StringUtil.replaceAll(messageDisclaimer, "${APP_NAME}",
                androidLocation.getLanguage("app_name"));

        androidDisplayManager.askGeneralTwoAnswersQuestion((Screen) activity,
                messageDisclaimer,
                new Runnable() {
                    @Override
                    public void run() {
                        requestPermission(permissions);
                    }
                },
                androidLocation.getLanguage("permissions_dialog_ok"),
                new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                },
                androidLocation.getLanguage("permissions_dialog_no"), 0);
    }

    /**
     * Show a dialog indicating that the permission was denied and giving the
     * option to go to the settings or exit the application
     */
    public void ShowDeniedPermissionsDialog() {

        // The activity must be a Screen here as well; either answer leaves the current activity.
        androidDisplayManager.askGeneralTwoAnswersQuestion((Screen) activity,
                // message
                androidLocation.getLanguage("permissions_not_granted"),
                new Runnable() {
                    @Override
                    public void run() {
                        goToSettings();
                    }
                },
                // accept caption
                androidLocation.getLanguage("permissions_dialog_denied_go_to_settings"),
                new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                },
                // cancel caption
                androidLocation.getLanguage("permissions_dialog_denied_no"), 0);

    }

    /**
     * Go to the application settings
     */
    public void goToSettings() {
        // The package: URI opens the details page of this application, where the user can grant
        // the permissions by hand.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        // A new task keeps the settings screen alive after the activity below finishes.
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(myAppSettings);
        // Finishes right after opening settings, so the permission check runs again when the user
        // comes back.
        activity.finish();
    }

    /**
     * Verify if all of the required permissions were granted after a callback
     *
     * @param requestCode Request code of the permissions request
     * @param grantResult Array of the permissions results get from the callback.
     * @return boolean True if it was granted, false otherwise
     */
    public boolean isWholeRequiredPermissionsGranted(int requestCode, int[] grantResult) {
        // Results for any other request code count as not granted.
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                return PermissionUtil.verifyPermissions(grantResult);
            default:
                return false;
        }
    }
}
