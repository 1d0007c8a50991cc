package com.gallavio.android.controller;

import android.os.Build;

import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * File browser used to pick a destination folder for saving files.
 */
public class AndroidSaveToFileBrowserViewController extends
        AndroidFileBrowserViewController {

    private static final String TAG_LOG = AndroidSaveToFileBrowserViewController.class
            .getSimpleName();

    public AndroidSaveToFileBrowserViewController(AndroidFileBrowserView screen,
            Controller controller) {
        super(screen, controller);
    }

    /**
     * Used to get the last save to location from the media source
     * if a last save to directory is set, set it ass default in the
     * file browser.
     */
    public void setSourcePluginId(int sourcePluginId) {
        MediaSourcePlugin provider = (MediaSourcePlugin) controller.getSourcePluginManager()
                .getSourcePlugin(sourcePluginId);
        MediaSourcePluginConfig config = (MediaSourcePluginConfig) provider.getConfig();
        String lastSaveToLocation = config.getLastSaveToLocation();
        if (lastSaveToLocation != null) {
            setDefaultSavetoLocation(lastSaveToLocation);
        } else {
            // set the default location as default if there is no
            // last save to location set.
            setDefaultSavetoLocation(provider.getDefaultStoreToDirectory());
        }
    }

    /**
     * A path that does not exist or is not a directory is ignored, leaving the browser's current
     * default folder.
     */
    private void setDefaultSavetoLocation(String savetoLocation) {
        File locationFile = new File(savetoLocation);
        if (locationFile.exists() && locationFile.isDirectory()) {
            setDefaultFolder(locationFile);
        }
    }

    /**
     * If the file browser is used to save the files, you can save the files
     * only in the main sd card or in the internal memory (in case there is no secondary sd card);
     */
    @Override
    protected void fillSDCardRoots(List<File> roots) {
        super.fillSDCardRoots(roots);
        // The secondary card is dropped only on KITKAT and later; older versions keep every root
        // returned by the superclass.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            removeSecondaryExternalSdCard(roots);
        }
    }

    /**
     * Removes from the list the root whose canonical path contains /extSdCard
     * (the secondary external sd card).
     *
     * @param roots list of paths that can be used for the default save location
     */
    private void removeSecondaryExternalSdCard(List<File> roots) {
        File extSdcard = null;
        // Only the last matching root is kept, so at most one root is removed.
        for (File root : roots) {
            try {
                String cp = root.getCanonicalPath();
                if (cp.contains("/extSdCard")) {
                    extSdcard = root;
                }
            } catch (IOException e) {
                Log.error(TAG_LOG, "Failed to check for secondary external storage on Android KITKAT");
            }
        }
        if (extSdcard != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Found secondary external sd card on Android KITKAT. Excluding it from save options");
            }
            roots.remove(extSdcard);
        }
    }

    /**
     * The logic is reverse in the case of save, you can only
     * click on folders.
     */
    @Override
    protected boolean isFileSelectable(File file) {
        // Returning false for every file means only folders can be chosen.
        return false;
    }
}
