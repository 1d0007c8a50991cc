package com.gallavio.client.controller;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ServicesImportMonitor implements BusMessageHandler {

    private static final String TAG_LOG = ServicesImportMonitor.class.getSimpleName();

    /**
     * Keyed by service name; entries are created lazily and never removed.
     */
    private Map<String, ImportStatus> servicesImportStatus =
            new HashMap<String, ImportStatus>();

    /** The Localization reference */
    private final Localization localization;

    private final SourcePluginManager sourcePluginManager;

    public ServicesImportMonitor(Controller controller) {
        this.localization = controller.getLocalization();
        this.sourcePluginManager = controller.getSourcePluginManager();

        // Register for refresh messages
        BusService.registerMessageHandler(RefreshMessage.class, this);
    }

    public void remoteServiceStatusChanged(Service service, String mediaType) {
        getImportStatus(service).remoteServiceStatusChanged(service, mediaType);
    }

    public void importStarted(Service service) {
        getImportStatus(service).importStarted(service.getImportedSources());

    }

    /**
     * Return true if remote import is in progress for a given media type in
     * any of the monitored services.
     *
     * @param mediaType the media type to check
     * @return true if a remote import is in progress for the media type
     */
    public boolean isRemoteImportInProgress(String mediaType) {
        for (ImportStatus importStatus : servicesImportStatus.values()) {
            if (importStatus.isRemoteImportInProgress(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if an import for this service is in progress.
     *
     * Only for some services this import monitoring will work. For others
     * it will say that the sync is not in progress even when it is there. For
     * the purposes of being secure against unexpected changes the caller
     * should know about the behavior of the monitor before using this.
     *
     * @param service the service to check
     * @return true if an import is in progress for the service
     */
    public boolean isImportInProgress(Service service) {
        return getImportStatus(service).isImportInProgress();
    }

    /**
     * Return true if an import for this service and a given media type is in progress.
     *
     * This takes into account both the refreshes still pending after an import
     * was started and the import status reported by the server.
     *
     * @param service the service to check
     * @param mediaType the media type to check
     * @return true if an import is in progress for the service and media type
     */
    public boolean isImportInProgress(Service service, String mediaType) {
        return getImportStatus(service).isImportInProgress(mediaType);
    }

    /**
     * This is called when a message is received on the message bus
     * @param message the BusMessage received
     */
    @Override
    public void receiveMessage(BusMessage message) {
        // Every ImportStatus sees each refresh message, since a media type may belong to imports
        // of several services.
        if (message instanceof RefreshMessage) {

            // Get the message to determine if a refresh was started and if completed
            // with success or failure

            RefreshMessage rm = (RefreshMessage) message;

            RefreshablePlugin plugin = rm.getRefreshablePlugin();
            if (plugin == null) {
                // Without a plugin there is nothing to monitor
                return;
            }

            String mediaType = getMediaType(plugin);
            if (mediaType == null) {
                // Source is not a media source
                return;
            }

            for (ImportStatus importStatus : servicesImportStatus.values()) {
                // Code 2 or cancellation means failure, 1 success, 0 start
                int refreshRequestCode = rm.getCode();
                // Cancellation is treated as failure whatever code the message carries.
                if (refreshRequestCode == RefreshMessage.SOURCE_FAILURE ||
                        rm.isCancelled()) {
                    importStatus.refreshFailedForType(mediaType);
                } else if (refreshRequestCode == RefreshMessage.SOURCE_SUCCESS) {
                    importStatus.refreshSucceededForType(mediaType);
                } else if (refreshRequestCode == RefreshMessage.SOURCE_START) {
                    importStatus.refreshStartedForType(mediaType);
                }
            }
        }
    }

    private String getMediaType(RefreshablePlugin plugin) {
        // Identifier of different services is the remote URI that is set as config in the connector
        return plugin.getSyncSource().getConfig().getRemoteUri();
    }

    @Override
    public boolean runOnSeparateThread() {
        // Handled on the bus thread, so the Vectors and the map are touched from that thread and
        // from callers such as the UI.
        return false;
    }

    private ImportStatus getImportStatus(Service service) {
        ImportStatus importStatus;
        // Two Service objects with the same name share one ImportStatus, which keeps the first
        // service object for notifications.
        if (servicesImportStatus.containsKey(service.getServiceName())) {
            importStatus = servicesImportStatus.get(service.getServiceName());
        } else {
            importStatus = new ImportStatus(service);
            servicesImportStatus.put(service.getServiceName(), importStatus);
        }
        return importStatus;
    }

    /**
     * An ImportStatus object is associated to a single service (identified by service name).
     * It monitors the import status changes to keep an accurate account of the import
     * being in progress or not.
     */
    private class ImportStatus {

        // Flag about remote import having been started
        boolean importStarted;
        // Media types for which refresh is started, based on the messages received from the engine
        final Vector<String> refreshStartedForTypes;

        // Media types for which import is in progress, based on the messages received from
        // the engine
        final Vector<String> refreshPendingForTypes;

        // Media types for which import is in progress, based on status updates received from
        // the server.
        final Vector<String> remoteImportInProgressForTypes;

        private final Service service;

        public ImportStatus(Service service) {
            this.importStarted = false;
            this.refreshStartedForTypes = new Vector<String>();
            this.refreshPendingForTypes = new Vector<String>();
            this.remoteImportInProgressForTypes = new Vector<String>();
            this.service = service;
        }

        public boolean isImportInProgress() {
            return !refreshPendingForTypes.isEmpty() ||
                    !remoteImportInProgressForTypes.isEmpty();
        }

        public boolean isImportInProgress(String mediaType) {
            return refreshPendingForTypes.contains(mediaType) ||
                    remoteImportInProgressForTypes.contains(mediaType);
        }

        public boolean isRemoteImportInProgress(String mediaType) {
            // A pending refresh counts as remote import only after importStarted, so pending types
            // set otherwise do not report remote work.
            return (importStarted && refreshPendingForTypes.contains(mediaType)) ||
                    remoteImportInProgressForTypes.contains(mediaType);
        }

        private boolean isRemoteImportInProgress() {
            return !remoteImportInProgressForTypes.isEmpty();
        }

        public void importStarted(Vector<String> importStartedMediaTypes) {
            importStarted = true;
            // A new import replaces any earlier expectations; e.g. importing [picture, video]
            // after [picture] leaves exactly those two pending.
            refreshPendingForTypes.clear();
            refreshPendingForTypes.addAll(importStartedMediaTypes);
            for (String mediaType : importStartedMediaTypes) {
                sendServiceImportStatusChangedMessageForType(mediaType);
            }
        }

        public void refreshStartedForType(String mediaType) {
            if (!refreshStartedForTypes.contains(mediaType)) {
                refreshStartedForTypes.add(mediaType);
            }
        }

        public void refreshSucceededForType(String mediaType) {
            boolean sendFinalNotification = false;
            // A type is finished only when it was pending and a start was seen; a success without
            // a prior start, e.g. from a refresh begun before the import, leaves it pending.
            if (refreshPendingForTypes.contains(mediaType) &&
                    refreshStartedForTypes.contains(mediaType)) {

                refreshPendingForTypes.remove(mediaType);
                sendServiceImportStatusChangedMessageForType(mediaType);
                sendFinalNotification = true;
            }
            refreshStartedForTypes.remove(mediaType);

            // The notification goes out once, when the last pending type finishes and the server
            // reports no remote import.
            if (sendFinalNotification && !isImportInProgress()) {
                // At this point all started imports have been completed
                sendImportSucceededNotificationMessage();
            }
        }

        public void refreshFailedForType(String mediaType) {
            // A failed refresh drops the expectation without any message or notification.
            if (refreshPendingForTypes.contains(mediaType) &&
                    refreshStartedForTypes.contains(mediaType)) {

                // The refresh we thought would be done will be not done, so let's
                // cancel the import for this media for now.
                refreshPendingForTypes.remove(mediaType);
            }
            refreshStartedForTypes.remove(mediaType);
        }

        public void remoteServiceStatusChanged(Service service, String mediaType) {
            Vector<String> newImportedMediaTypes = service.getImportedSources();

            // The server status replaces, not merges, the remote set; any status other than
            // "importing" empties it.
            remoteImportInProgressForTypes.clear();
            if ("importing".equals(service.getImportStatus()) &&
                newImportedMediaTypes != null) {
                remoteImportInProgressForTypes.addAll(newImportedMediaTypes);
            }

            // Now we are able to confirm if there is still import in progress based
            // on the info from server
            if (isRemoteImportInProgress()) {
                // We got the confirmation that import is in progress. In case we did
                // not have the confirmation that the last started import was started
                // let's set it.
                // This is needed as we might not be sure that an import had been
                // started, as e.g. the connection could not be available when the
                // request was made. But importing is there.
                if (!importStarted) {
                    // Reset the full expectation about import being ongoing
                    refreshPendingForTypes.clear();
                    // Only for the media type whose status changed, if it is being imported
                    if (remoteImportInProgressForTypes.contains(mediaType)) {
                        // Marking the type as started means the next successful refresh of it
                        // completes the import.
                        refreshStartedForTypes.add(mediaType);
                        refreshPendingForTypes.add(mediaType);
                    }

                    importStarted = true;
                }
            } else {
                // If in the meanwhile an import was activated its end will be
                // signaled as a refresh
                importStarted = false;
            }
        }

        private void sendServiceImportStatusChangedMessageForType(String mediaType) {
            // A ServiceImportStatusChanged message is sent when an import starts or
            // a pending refresh for the media type completes
            ServiceImportStatusChangedMessage msg = new ServiceImportStatusChangedMessage(service, mediaType);
            BusService.sendMessage(msg);
        }

        private void sendImportSucceededNotificationMessage() {
            String title = localization.getLanguage("service_import_succeeded_notification_title");
            title = StringUtil.replaceAll(title, "${SERVICE_NAME}",
                                          service.getDisplayName());
            StringBuffer detail =
                    new StringBuffer();
            Enumeration<SourcePlugin> sources = sourcePluginManager.getEnabledAndWorkingSources();
            while (sources.hasMoreElements()) {
                SourcePlugin source = sources.nextElement();
                if (!source.isMedia() || source.getMetadataTable() == null) {
                    continue;
                }
                int count = getItemsWithOrigin(source, service.getServiceName());
                if (count > 0) {
                    String entry = localization.getLanguageWithNumber(
                        "service_import_succeeded_notification_details_entry",
                        source.getTag(),
                        count);
                    if (detail.length() > 0) {
                        // Entries are separated by CRLF, with no separator before the first.
                        detail.append("\r\n");
                    }
                    detail.append(entry);
                }
            }

            Notification notification = new Notification(0,
                    title, detail.toString());
            NotificationMessage msg = new NotificationMessage(notification);
            BusService.sendMessage(msg);
        }

        private int getItemsWithOrigin(SourcePlugin sourcePlugin, String name) {
            // Counts all items whose "origin" metadata equals the service name, including items
            // imported earlier.
            return MediaMetadataUtils.getItemsCountWithValue("origin",
                                                             name,
                                                             sourcePlugin.getMetadataTable());
        }

    }
}
