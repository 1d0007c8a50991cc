package com.gallavio.client.ui;

import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;

import java.util.Vector;

public interface OpenItemScreen extends Screen, Widget {

    /**
     * Operation types for setImage and showPlayControl.
     */
    public static final int PLAY = 1;
    public static final int OPEN = 2;
    public static final int DOWNLOAD = 3;
    public static final int PAUSE = 4;
    public static final int PREPARE = 5;
    public static final int RESUME = 6;
    public static final int STOP = 7;

    /**
     * Each state selects a distinct message or indicator in the view; DEFAULT_STATE shows none of
     * them.
     */
    public enum OpenItemState {
        UPLOADING,
        SAVING,
        NEED_WIFI_TO_UPLOAD,
        NEED_WIFI_TO_DOWNLOAD,
        NEED_NETWORK_TO_UPLOAD,
        NOT_ENOUGH_SPACE,
        NOT_ENOUGH_SPACE_SUBS_ENABLED,
        REMOTE_ITEM,
        FAMILY_ITEM,
        FACEBOOK_ITEM,
        FACEBOOK_ITEM_PICTURE,
        FACEBOOK_ITEM_VIDEO,
        DROPBOX_ITEM,
        DROPBOX_ITEM_PICTURE,
        DROPBOX_ITEM_VIDEO,
        DROPBOX_ITEM_MUSIC,
        DROPBOX_ITEM_FILE,
        DEFAULT_STATE
    }

    /**
     * Create the view by adding this item's details.
     */
    public void setDetails(String title, Long size, Vector labels, Vector values,
                           String timeModified, String[] detectedFaces, boolean playIconVisibility);


    /**
     * Set the item image related to the operation required by the user. If the
     * item image is a still image, the operationType must be OPEN. Otherwise the
     * operationType must be PLAY.
     * The image may be an Object that will be used by the view directly. For
     * example it may be an Image on iOS, or an array of byte. Otherwise the
     * image is a String representing the path to the resource. Note that he path
     * to the resource depends on the view implementation, an example could be
     * a file path, or a uri. The implementation should repeatedly test the item
     * with item representation and pick the one that suits the view.
     */
    public void setImage(OpenItemRepresentation resource, int operationType);

    public void setImageZoomable(boolean zoomable);

    /**
     * Update the view so that it reflects the configured item operation state.
     */
    public void setOpenItemState(OpenItemState openItemState);


    /**
     * Set the view title.
     */
    public void setTitle(String title);

    /**
     * Hide the view.
     */
    public void close();

    /**
     * This method sets the Progress data so that a progress bar is shown when it is necessary.
     *
     * @param progress an object containing the total amount of data and the amount of data
     * processed.
     */
    public void setOpenItemProgress(Progress progress);

    /**
     * Updates the play control allowing to show/hide it and
     * to set the callback to be executed when the user taps play/pause
     * @param operationType one of PLAY, PAUSE or PREPARE
     */
    public void showPlayControl(OnPlayListener onPlayListener, int operationType);

    /**
     * Hides the play control
     */
    void hidePlayControl(String operationType);

    /**
     * The listener is also given to hideActionBar, so it should be the same one.
     */
    void showActionBar(OpenItemScreenController.ActionBarListener actionBarListener);

    void hideActionBar(OpenItemScreenController.ActionBarListener actionBarListener);

    /**
     * Different responses to user events
     */
    public interface OnPlayListener {
        /**
         * To be executed when the user taps
         */
        public void onPlay();
    }

    public void setProgressBarVisible(boolean shouldShow);

    public void onFileDeleted();

    public void setDownloadIconVisibile(boolean visible);

    public void setColorAsImage(int color);

    void launchFaceDetectionTask(String path, Long dbldID);

    void showFaceDetectedTooltip();

    void hideFaceDetectionTooltip();

    /**
     * Sends the item from the given source to a cast device.
     */
    void castItem(SourcePlugin sourcePlugin, Tuple item);

}
