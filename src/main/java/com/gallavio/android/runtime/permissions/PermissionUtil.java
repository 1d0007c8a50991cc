package com.gallavio.android.runtime.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class used for the permissions management
 *
 */
public abstract class PermissionUtil {

    /**
     * List of the permissions requested for the application
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.CAMERA
    };

    /**
     * Check whether all of the required permissions were granted
     *
     * @param ctx Context
     * @return boolean True	if all of the permissions were granted,
     * false otherwise
     */
    public static boolean allRequiredPermissionsGranted(Context ctx) {
        // Stops at the first missing permission; a full list comes from getPermissionsNotGranted.
        boolean isGranted;
        for (int i = 0; i < REQUIRED_PERMISSIONS.length; i++) {
            isGranted = ContextCompat.checkSelfPermission(ctx, REQUIRED_PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the list of the permissions that weren't granted yet
     *
     * @param ctx Context
     * @return List<String> List of the permissions that aren't granted
     */
    public static List<String> getPermissionsNotGranted(Context ctx) {
        // Keeps the order of REQUIRED_PERMISSIONS, and an empty list means all are granted, so it
        // can go straight into requestPermission after conversion to an array.
        List<String> permissionsList = new ArrayList<String>();
        boolean isGranted;
        for (int i = 0; i < REQUIRED_PERMISSIONS.length; i++) {
            isGranted = ContextCompat.checkSelfPermission(ctx, REQUIRED_PERMISSIONS[i])
                    == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                permissionsList.add(REQUIRED_PERMISSIONS[i]);
            }
        }
        return permissionsList;
    }

    /**
     * Verify if all of the permission were granted after a callback
     *
     * @param grantResult Array of the permissions results get from the callback.
     * @return boolean True if it was granted, false otherwise
     */
    public static boolean verifyPermissions(int[] grantResult) {
        // An empty result array counts as a failure, since Android returns one when the request is
        // interrupted, and an empty loop would otherwise return true.
        if (grantResult.length < 1) {
            return false;
        }
        for (int result : grantResult) {
            // One denied entry is enough to fail the whole set.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
