package com.gallavio.client.engine;

/**
 * Task's priorities constants. They have to be used
 * by the tasks in order to be prioritize correctly.
 */
public class TasksPriorities {

    /* Manual Operations Priority */
    /* ------------------------------------------------------------------- */
    public static final int MANUAL_OPERATION = 20;
    /**
     * Priority constants: DELETE and MANUAL_UPDATE_PROFILE
     */
    public static final int MANUAL_DELETE_PRIORITY = MANUAL_OPERATION;
    /**
     * Both manual constants share one value, so neither ranks above the other.
     */
    public static final int MANUAL_UPDATE_PROFILE = MANUAL_OPERATION;

    /* Preview/Upload/Download Priority */
    /* ------------------------------------------------------------------- */
    public static final int SEND_TO_PRIORITY = MANUAL_DELETE_PRIORITY/2;
    /**
     * SEND_TO_PRIORITY above is 20 / 2 = 10 and follows MANUAL_DELETE_PRIORITY if that changes.
     * The literal values rise in steps of 10 from 30 to 120.
     */
    public static final int DOWNLOAD_PRIORITY = 30;
    public static final int UPLOAD_PRIORITY = 40;
    public static final int MANUAL_UPLOAD_PRIORITY = 50;
    public static final int PREVIEW_PRIORITY = 60;
    public static final int THUMB_PRIORITY = 70;
    public static final int MANUAL_DOWNLOAD_PRIORITY = 80;


    /* Label action Priority */
    /* ------------------------------------------------------------------- */
    public static final int ADD_TO_LABEL_PRIORITY = 90;
    public static final int REMOVE_FROM_LABEL_PRIORITY = 100;


    /* Family Action Priority */
    /* ------------------------------------------------------------------- */
    public static final int FAMILY_ACTION_PRIORITY = 110;

    /* Synchronization Priority */
    /* ------------------------------------------------------------------- */
    public static final int SYNC_PRIORITY = 120;

}
