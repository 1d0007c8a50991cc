package com.gallavio.client.controller;

import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

/**
 * Contains the implementation of the logic of the bandwidth saver
 */
public class BandwidthSaverController implements BandwidthSaverStatus {

    private static final String TAG_LOG = BandwidthSaverController.class.getSimpleName();

    private final Configuration configuration;
    private final Customization customization;
    private final DialogController dialogController;
    private final Localization localization;
    /**
     * This is set as a side effect of isBandwidthSaverNeeded, so it is only current after that
     * method has been called.
     */
    private boolean largeItemCheckNeeded = false;
    private boolean isOperationsNeeded = false;

    // Take no action
    private CancelTask doNothingTask = new CancelTask() {
        public void run() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "User decline the task");
            }
        }
    };
        

    public BandwidthSaverController(Configuration configuration, Customization customization,
            DialogController dialogController, Localization localization) {
        this.configuration = configuration;
        this.customization = customization;
        this.dialogController = dialogController;
        this.localization = localization;
    }

    /**
     * Run a given task under the bandwidth saver control. The task is run,
     * after the user accepted the use of the 3g connection. If the bandwidth
     * saver is not needed the task is run immediately without the
     * user prompt
     *
     * @param screen the screen that will be used in dialogs
     * @param taskForContinue the task to be called if the user confirms that the
     *            bandwidth saver can be bypassed
     * @param download if true, the method is called for a download operation
     * @param upload if true, the method is called for a upload operation
     * @param metadataRefresh if true, the method is called for metadata refresh
     *            operation
     */
    public void performTaskUnderBandwidthSaverControl(Screen screen, ContinueTask taskForContinue,
                                                      boolean download, boolean upload, boolean metadataRefresh) {
        // Reset first, so a stale true from an earlier prompt is not reported.
        isOperationsNeeded = false;
        performTaskUnderBandwidthSaverControl(screen, taskForContinue, doNothingTask, download, upload, metadataRefresh);
    }

    /**
     * Run a given task under the bandwidth saver control. The task is run,
     * after the user accepted the use of the 3g connection. If the bandwidth
     * saver is not needed the task is run immediately without the
     * user prompt
     *
     * @param screen the screen that will be used in dialogs
     * @param taskForContinue the task to be called if the user confirms that the
     *            bandwidth saver can be bypassed
     * @param taskForCancel the task to be called if the user declines
     * @param download if true, the method is called for a download operation
     * @param upload if true, the method is called for a upload operation
     * @param metadataRefresh if true, the method is called for metadata refresh
     *            operation
     */
    public void performTaskUnderBandwidthSaverControl(Screen screen, ContinueTask taskForContinue,
                                                      CancelTask taskForCancel,
                                                      boolean download, boolean upload, boolean metadataRefresh) {
        if (!isBandwidthSaverNeeded()) {
            // just continue
            isOperationsNeeded = false;
            taskForContinue.run(isOperationsNeeded);
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "BWS is needed.");
            }
            // A threshold of 0 means any task that transfers something, however small, triggers
            // the prompt. The real size limit is used only in status 2.
            long maxSize = 0;
            if(largeItemCheckNeeded) {
                maxSize = customization.getMaxAllowedFileSizeThresholdForBWS();
            }
            if(!taskForContinue.transfersItemsBiggerThan(maxSize)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Task accepted");
                }
                // no item exceeds the limit, continue without asking
                isOperationsNeeded = false;
                taskForContinue.run(isOperationsNeeded);
            } else {
                // With no screen there is nowhere to show the dialog, so the cancel path is taken
                // as if the user had declined.
                if(screen == null) {
                    // not possible to show a prompt, so bail out
                    isOperationsNeeded = false;
                    taskForCancel.run();
                } else {
                    // must ask the user
                    String question;
                    // Download-only and upload-only tasks get their own wording. Mixed tasks, or
                    // tasks with neither flag, get the generic question.
                    if (download && !upload) {
                        if(getBandwidthSaverStatus() == BANDWIDTH_SAVER_WIFI_LARGE_ITEMS) {
                            question = localization.getLanguage("dialog_network_usage_for_large_items_warning_question_download");
                        } else {
                            question = localization.getLanguage("dialog_network_usage_warning_question_download");
                        }
                    } else if (upload && !download) {
                        if(getBandwidthSaverStatus() == BANDWIDTH_SAVER_WIFI_LARGE_ITEMS) {
                            question = localization.getLanguage("dialog_network_usage_for_large_items_warning_question_upload");
                        } else {
                            question = localization.getLanguage("dialog_network_usage_warning_question_upload");
                        }
                    } else {
                        question = localization.getLanguage("dialog_network_usage_warning_question");
                    }

                    String answerForContinue = localization.getLanguage("dialog_network_usage_warning_answer_continue");
                    String answerForCancel;
                    if(!metadataRefresh) {
                        answerForCancel = localization.getLanguage("dialog_network_usage_warning_answer_cancel");
                    } else {
                        // bandwidth saver refreh on 2g/3g
                        if(getBandwidthSaverStatus() == BANDWIDTH_SAVER_WIFI_LARGE_ITEMS) {
                            question = localization.getLanguage("dialog_network_usage_for_large_items_warning_question_refresh");
                            answerForCancel = localization.getLanguage("dialog_network_usage_warning_answer_refresh_without_large_items");
                        } else {
                            // bandwidth saver refresh small item without uploading
                            answerForCancel = localization.getLanguage("dialog_network_usage_warning_answer_refresh_without_uploading");
                        }
                    }

                    DialogOption[] options = new DialogOption[2];
                    options[0] = new DialogController.RunnableDialogOption(dialogController.displayManager,
                                                          screen,
                                                          answerForContinue,
                                                          1, 
                                                          new Runnable() { public void run() {isOperationsNeeded = true; taskForContinue.run(isOperationsNeeded);}});
                    options[1] = new DialogController.RunnableDialogOption(dialogController.displayManager,
                                                          screen,
                                                          answerForCancel,
                                                          0,
                                                          new Runnable() { public void run() {isOperationsNeeded = false; taskForCancel.run();}});
                    // Prompt the questions
                    options[1].setDark(true);
                    // The last argument presumably selects the default option, but its meaning is
                    // not shown here.
                    dialogController.promptSelection(screen, question, options, 1);
                }
            }
        } 
    }

    /**
     * @return the bandwidth saver status as defined in BandwidthSaverStatus.java
     */
    public int getBandwidthSaverStatus() {
        return configuration.getBandwidthSaverStatus();
    }

    /**
     * Returns true if the bandwidth saver is enabled
     *
     * @return A boolean that is true if the bandwidth saver is enabled
     */
    public boolean isBandwidthSaverNeeded() {
        boolean bandwidthSaverNeeded = false;
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        boolean isWiFiConnected = networkStatus.isWiFiConnected();
        boolean isRoaming = networkStatus.isDataConnectionOverNetworkRoaming();
        if(!isWiFiConnected) {
            // Bandwidth saved cuts down the data in the following cases:
            // - being in roaming and roamingSaver set to 2
            // - otherwise regular bandwidthSaver applied to 2g/3g data
            int roamingConfiguration = configuration.getRoamingSaverStatus();
            if(!isRoaming || roamingConfiguration != 2) {
                largeItemCheckNeeded = false;
                int bandwidthSaverStatus = getBandwidthSaverStatus();
                switch (bandwidthSaverStatus) {
                    case BANDWIDTH_SAVER_WIFI_ONLY:
                        bandwidthSaverNeeded = true;
                        break;
                    case BANDWIDTH_SAVER_WIFI_LARGE_ITEMS:
                        largeItemCheckNeeded = true;
                        bandwidthSaverNeeded = true;
                        break;
                    default:
                        break;
                }
            } else {
                largeItemCheckNeeded = false;
                bandwidthSaverNeeded = true;
            }
        }
        return bandwidthSaverNeeded;
    }

    public boolean getLargeItemCheckNeeded() {
        return largeItemCheckNeeded;
    }

    public boolean isOperationsNeeded() {
        return isOperationsNeeded;
    }

    public void setOperationsNeeded(boolean isOperationsNeeded) {
        this.isOperationsNeeded = isOperationsNeeded;
    }

    public boolean isSyncDenied(String source, boolean isMediaSource) {
        boolean syncDenied = false;
        // Any source other than "scheduled" counts as a foreground sync and is never denied here.
        boolean isForegroundSync = !"scheduled".equals(source);
        
        // A sync is denied if all following conditions are verified:
        // 1. Not a forenground sync
        // 2. The global auto sync is disabled
        // OR
        //    the bandwidth saver is needed and this is the media source
        if(!isForegroundSync) {
            if(!PlatformEnvironment.isGlobalAutoSyncEnabled()) {
                syncDenied = true;
            } else if (isMediaSource) {
                syncDenied = isBandwidthSaverNeeded();
            }
        }
        return syncDenied;
    } 

    /**
     * Checks whether the given item is compliant with its policy
     * @param itemPolicy
     * @param itemSize
     * @return true if the item is compliant, false otherwise
     */
    private boolean isPolicyBandwidthCompliant(NetworkTransferPolicy itemPolicy, long itemSize) {
        boolean isBandwidthCompliant = true;

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        switch (itemPolicy) {
            case TRANSFER_POLICY_WIFI:
                // Refuse to transfer if the network is not WiFi
                isBandwidthCompliant = networkStatus.isWiFiConnected();
                break;
            case TRANSFER_POLICY_3G:
            default:
                // Any network is allowed
                break;
            }
        return isBandwidthCompliant;
    }

    /**
     * Checks whether the given item is compliant with the bandwidth saver settings and its policy
     * @param itemPolicy The policy related to the current item
     * @param itemSize The size in bytes of the current item
     * @return true if the item is compliant, false otherwise
     */
    public boolean isBandwidthCompliant(NetworkTransferPolicy itemPolicy, long itemSize) {
        boolean isBandwidthCompliant = true;
        final int bandwidthSaverStatus = getBandwidthSaverStatus();
        switch (bandwidthSaverStatus) {
            // Status 0 allows every transfer.
            case BANDWIDTH_SAVER_OFF: {
                break;
            }

            case BANDWIDTH_SAVER_WIFI_LARGE_ITEMS: {
                // Transfer is allowed on WiFi, for items within the size
                // threshold, or for items with the 3G policy
                NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
                boolean isWiFiConnected = networkStatus.isWiFiConnected();
                // Example: with a threshold of 10 MB, a 5 MB item passes on any network, while a
                // 20 MB item passes only on WiFi or with the 3G policy.
                boolean allowsLargeItems = itemSize <= customization.getMaxAllowedFileSizeThresholdForBWS();
                        
                boolean is3GPolicy = (itemPolicy == NetworkTransferPolicy.TRANSFER_POLICY_3G);
                isBandwidthCompliant = isWiFiConnected || allowsLargeItems || is3GPolicy;
                break;
            }

            // Any other status, including 1, falls back to the item's own policy.
            default: {
                isBandwidthCompliant = isPolicyBandwidthCompliant(itemPolicy, itemSize);
                break;
            }
        }

        return isBandwidthCompliant;
    }
    
    public static interface ContinueTask {
        /**
         * Called when the user asks to continue. Any long operation should be
         * done in a different thread.
         *
         * @param isLightOperationNeeded if it is a light data operation this
         *            will be true.
         */
        void run(boolean isLightOperationNeeded);

        /**
         * Return true if the task deal with item larger than sizeInByte
         * @param sizeInByte
         * @return true if the task transfers items bigger than sizeInByte
         */
        boolean transfersItemsBiggerThan(long sizeInByte);
    }

    /**
     * Policy for items transfer. 
     */
    public enum NetworkTransferPolicy {
        TRANSFER_POLICY_WIFI, // transfer of the item allowed only on WiFi connection
        TRANSFER_POLICY_3G;   // transfer of the item always allowed
         
        /**
         * Returns the current policy
         * @return TRANSFER_POLICY_3G on a mobile connection, TRANSFER_POLICY_WIFI otherwise
         */
        public static NetworkTransferPolicy getCurrentNetworkPolicy() {
            // Any connection that is not mobile, including no connection at all, maps to the WiFi
            // policy.
            NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
            boolean isMobileNetwork = networkStatus.isMobileConnected();
            return isMobileNetwork ?  TRANSFER_POLICY_3G : TRANSFER_POLICY_WIFI;
        }
    }

    /**
     * The cancel task may do nothing or either inform the user that the
     * operation failed. 
     */
    public interface CancelTask extends Runnable {
    }

}
