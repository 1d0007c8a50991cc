package com.gallavio.client.engine;

import com.gallavio.client.source.scanner.OperationsMonitor;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DownloadMonitor monitors the tasks download 
 */
public class DownloadMonitor implements OperationsMonitor, BusMessageHandler {

    /**
     * Tag used in this class's log output.
     */
    private static final String TAG_LOG = DownloadMonitor.class.getSimpleName();

    // Map syncSource -> List of downloading items
    private Map<String, ArrayList<Long>> downloadingItems;

    /**
     * Creates a new DownloadMonitor instance
     */
    public DownloadMonitor() {
        // The map is concurrent, but each ArrayList inside it is not synchronized.
        this.downloadingItems = new ConcurrentHashMap<String, ArrayList<Long>>();
        // Registering in the constructor means every instance starts receiving bus messages as
        // soon as it is built.
        registerToBus();
    }

    /**
     * Register to the bus service in received of download messages
     */
    protected final void registerToBus() {
        BusService.registerMessageHandler(DownloadTaskMessage.class, this);
        BusService.registerMessageHandler(SaveItemsTaskStartedMessage.class, this);
    }

    /**
     * Un-register from the bus service
     */
    protected final void unregisterFromBus() {
        BusService.unregisterMessageHandler(DownloadTaskMessage.class, this);
        BusService.unregisterMessageHandler(SaveItemsTaskStartedMessage.class, this);
    }

    /**
     * Receive the download bus messages and add/remove this task/item from the
     * list of pending items related to download
     * @param message
     *  the received bus message
     */
    @Override
    public void receiveMessage(BusMessage message) {
        // Only download messages whose child task is a gallery download are tracked; other
        // download messages are ignored.
        if (message instanceof DownloadTaskMessage && ((DownloadTaskMessage)message).getRefreshChildTask() instanceof ItemDownloadToGalleryTask) {
            DownloadTaskMessage msg = (DownloadTaskMessage)message;            
            if(msg.isCompletedMessage()) {
                // The checks are independent, so a message that is both completed and started
                // would remove and then add the item again.
                removeFromOperationList(msg.getSyncSource().getSourceUri(), msg.getItemId());
            }
            if(msg.isScheduledMessage()) {
                addToOperationList(msg.getSyncSource().getSourceUri(), msg.getItemId());
            }
            if(msg.isStartMessage() || msg.isRestartMessage()) {
                addToOperationList(msg.getSyncSource().getSourceUri(), msg.getItemId());
            }
        } else if (message instanceof SaveItemsTaskStartedMessage) {
            SaveItemsTaskStartedMessage saveItemsTaskStartedMessage = (SaveItemsTaskStartedMessage)message;
            String sourceUri = saveItemsTaskStartedMessage.getRefreshablePlugin().getSyncSource().getSourceUri();
            // Every item of a save task is tracked as soon as the task starts.
            for(Long itemId : saveItemsTaskStartedMessage.getItemsIds()) {
                addToOperationList(sourceUri, itemId);
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // Messages are handled on the sender's thread.
        return false;
    }

    /**
     * Add an item download to the tracking list if it is NOT already present
     * @param source
     *  syncSource uri
     * @param itemId
     *  item luid. Download task are remote luid.
     */
    @Override
    public void addToOperationList(String source, Long itemId) {
        // The get, check and put steps are not atomic, so two concurrent first inserts for a
        // source may lose one list.
        ArrayList<Long> items = getDownloadingList().get(source);
        if (items == null) {
            items = new ArrayList<Long>();
            getDownloadingList().put(source, items);
        }
        // Duplicates are skipped, so each item appears at most once per source.
        if (!items.contains(itemId)) {
            getDownloadingList().get(source).add(itemId);
        }
    }

    /**
     * Remove an item from the list of pending download tasks.
     * @param source
     *  syncSource uri
     * @param itemId
     *  item luid. Download task are remote luid.
     */
    @Override
    public void removeFromOperationList(String source, Long itemId) {
        if (getDownloadingList().containsKey(source) && getDownloadingList().get(source).contains(itemId)) {
            // remove(Object) is used, since itemId is a Long, so the element is removed by value
            // and not by index.
            getDownloadingList().get(source).remove(itemId);
        }
    }

    /**
     * Get the number of item to download
     * @return
     *  the number of items to download
     */
    @Override
    public int getTotalNumberOfOperations() {
        // Totals the items across all sources.
        int count = 0;
        for (Map.Entry<String, ArrayList<Long>> entry : getDownloadingList().entrySet()) {
            count += entry.getValue().size();
        }
        return count;
    }

    /**
     * Checks whether an item is tracked as being downloaded
     * @param source
     *  syncSource uri
     * @param itemId
     *  item luid
     * @return
     *  true if the source, itemId combination is tracked. False otherwise.
     */
    @Override
    public boolean isItemScheduleToPreformOperation(String source,
            Long itemId) {
        boolean contains = false;
        if(getDownloadingList().containsKey(source)) {
            ArrayList<Long> values = getDownloadingList().get(source);
            contains =  values.contains(itemId);
        }
        return contains;
    }

    /**
     * Get the list of source -> {items being downloading}
     * @return
     *  list of download task id grouped by syncsource
     */
    private Map<String, ArrayList<Long>> getDownloadingList() {
        return downloadingItems;
    }
}
