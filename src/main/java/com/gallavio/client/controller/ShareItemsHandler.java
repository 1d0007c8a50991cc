/*
 * Shares a vector of item ids with an external service on a background thread.
 * shareItemsWithService starts a thread that, for more than 100 items, shows a cancellable
 * progress dialog while it finds the largest local-only item not yet queued for upload. A positive
 * size routes the share through the bandwidth saver controller; otherwise it runs directly. The
 * core step checks the network, then authorization. An unauthorized service is authenticated
 * first, and the send resumes only after the external services list is refreshed successfully.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.NetworkTaskExecutor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

public class ShareItemsHandler {

    private static final String TAG_LOG = ShareItemsHandler.class.getSimpleName();

    /**
     * The progress dialog appears only when the item count is strictly greater than this, so 101
     * items show it and 100 do not.
     */
    private final int PROGRESS_DIALOG_MIN_SIZE = 100;

    private SourcePlugin sourcePlugin;
    private Table metadata;
    private Screen screen;
    private DisplayManager displayManager;
    private Localization localization;
    private Controller controller;


    public ShareItemsHandler(SourcePlugin sourcePlugin, Screen screen, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        // The metadata table is read once here, and every size scan later made by the thread uses
        // it.
        this.metadata = sourcePlugin.getMetadataTable();
        this.screen = screen;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        this.controller = controller;
    }

    /**
     * Share items with a service. Performs network checks and authorization
     * checks.
     */
    public void shareItemsWithService(Vector<Long> itemsIds, Service service) {
        (new HandleShareItemsWithServiceThread(itemsIds, service)).start();
    }

    /**
     * Each call to shareItemsWithService gets its own thread, so the size scan, which queries
     * metadata and the network task executor per item, stays off the caller's thread.
     */
    private class HandleShareItemsWithServiceThread extends Thread {

        /**
         * This is volatile because the dialog's cancel callback sets it on another thread while
         * run() reads it. It is checked once, after the size scan, and a cancel before that check
         * stops the share entirely.
         */
        private volatile boolean actionCancelled = false;
        private Vector<Long> itemsIds;
        private Service service;

        public HandleShareItemsWithServiceThread(Vector<Long> itemsIds,Service service) {
            this.itemsIds = itemsIds;
            this.service = service;
        }

        public void run() {
            // A value of -1 means no dialog was shown, which is why the dismiss below is guarded
            // by pdialogId >= 0.
            int pdialogId = -1;
            if (itemsIds.size() > PROGRESS_DIALOG_MIN_SIZE) {
                Runnable onCancel = new Runnable() {
                    public void run() {
                        actionCancelled = true;
                    }
                };

                pdialogId = displayManager.showProgressDialog(screen, localization.getLanguage("message_please_wait"),
                        onCancel);
            }

            // This is final so the anonymous ContinueTask below can capture it and compare it in
            // transfersItemsBiggerThan.
            final long maxSize = getMaxFileSizeToBeUploaded(itemsIds, metadata);

            if (!actionCancelled) {
                if (pdialogId >= 0) {
                    displayManager.dismissProgressDialog(screen, pdialogId);
                }

                // Zero means no item needs a new upload, either because none is local-only or
                // because each is already queued, so no bandwidth check is needed.
                if (maxSize > 0) {
                    BandwidthSaverController.ContinueTask doShareAction =
                        new BandwidthSaverController.ContinueTask() {
                            public void run(boolean bwsCheckWasNeeded) {
                                shareItemsWithServiceCore(itemsIds, service);
                            }

                            // The bandwidth saver asks whether anything to upload exceeds a limit;
                            // with maxSize 5000000 and size 1000000 this returns true.
                            public boolean transfersItemsBiggerThan(long size){
                                return (maxSize > size);
                            }
                        };

                    BandwidthSaverController bsc = controller.getBandwidthSaverController();
                    bsc.performTaskUnderBandwidthSaverControl(screen, doShareAction, false, true, false);

                } else {
                    shareItemsWithServiceCore(itemsIds, service);
                }
            }
        }
    }

    /**
     * Returns the size of the biggest local only item that is not already
     * pending upload, or 0 if there is none
     * @param itemsIds the items to check
     * @param metadata the metadata table holding the items
     */
    protected long getMaxFileSizeToBeUploaded(Vector<Long> itemsIds, Table metadata) {
        // An empty vector, or items that are all missing, pending or not local-only, leaves the
        // result at 0.
        long maxSize = 0;

        for (Long id : itemsIds) {
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(id, metadata);
            // Items already queued for upload are skipped so their size does not trigger a second
            // bandwidth check.
            if ((tuple != null) && !isUploadPending(id) && MediaMetadataUtils.isLocalOnlyItem(tuple)) {
                long size = tuple.getLongField(tuple.getColIndexOrThrow("size"));
                if (size > maxSize) {
                    maxSize = size;
                }
            }
        }

        return maxSize;
    }

    /**
     * This is protected and non-final, so a subclass can supply a different executor to the
     * pending-upload lookups.
     */
    protected NetworkTaskExecutor getNetworkTaskExecutor() {
        return controller.getNetworkTaskExecutor();
    }

    /**
     * An item counts as pending if the executor holds either a regular or a selective upload task
     * for it in this plugin's sync source.
     */
    private boolean isUploadPending(Long id) {
        if (isItemUploadPendig(id)) {
            return true;
        }
        if (isItemSelectiveUploadPending(id)) {
            return true;
        }

        return false;
    }

    private boolean isItemUploadPendig(Long id) {
        NetworkTaskExecutor networkTaskExecutor = getNetworkTaskExecutor();
        return networkTaskExecutor.findItemUploadTask(id, sourcePlugin.getSyncSource()) != null;
    }

    private boolean isItemSelectiveUploadPending(Long id) {
        NetworkTaskExecutor networkTaskExecutor = getNetworkTaskExecutor();
        return networkTaskExecutor.findItemSelectiveUploadTask(id, sourcePlugin.getSyncSource()) != null;
    }

    private void shareItemsWithServiceCore(Vector<Long> itemsIds, Service service) {
        //
        // First let's check that a network connection is available
        //
        NetworkStatus status = PlatformFactory.createNetworkStatus();

        // With no connection, the user only sees a message; no authentication screen is opened and
        // nothing is queued for later.
        if (!status.isConnected()) {
            //
            // We don't want to show the authentication screen. We show an
            // alert telling the user to check the connection
            //
            String message = localization.getLanguage("share_error_no_network");
            displayManager.showMessage(screen, message);

        } else if (!service.getIsAuthorized()) {

            //
            // Start the authentication process for the service
            //
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,
                        "Service is not authorized. Starting authentication for service: " +
                        service.getServiceName());
            }

            ServiceAuthenticatorScreenController authController =
                controller.getServiceAuthenticatorScreenController();

            // The callback carries the item ids, so the send happens only after authentication
            // finishes and the services refresh succeeds.
            authController.authenticateService(service,
                    new SendItemsToServiceAfterExternalServicesRefresh(service, itemsIds, controller, authController));

        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,
                        "Service is authorized, proceeding with share");
            }

            // call the controller to send items for the specified external
            // service
            controller.getSendItemScreenController()
                .sendItemsToService(itemsIds, sourcePlugin, service);
        }
    }

    /**
     * This runs after the authentication flow and sends the items once the superclass has
     * refreshed the external services.
     */
    private class SendItemsToServiceAfterExternalServicesRefresh extends
    ServiceAuthenticatorScreenController.RefreshExternalServicesAndClose {

        private Vector<Long> itemsIds;

        private SendItemsToServiceAfterExternalServicesRefresh(Service service,
                Vector<Long> itemsIds, Controller controller,
                ServiceAuthenticatorScreenController serviceAuthenticatorScreenController) {
            super(service, controller, serviceAuthenticatorScreenController);
            this.itemsIds = itemsIds;
        }

        public void onRefreshCompleted(boolean success) {
            // The superclass handling runs first, whether or not the refresh succeeded.
            super.onRefreshCompleted(success);

            //If the services were correctly refreshed I can go on
            //with the process
            if (success) {
                ExternalServices externalServices =
                    controller.getExternalServices();

                // The service is looked up again by name in the refreshed list, so the send uses
                // the object from that list rather than the one captured before authentication.
                Service newService =
                    externalServices.getService(service.getServiceName());

                controller.getSendItemScreenController()
                .sendItemsToService(itemsIds, ShareItemsHandler.this.sourcePlugin, newService);
            }
        }
    }
}
