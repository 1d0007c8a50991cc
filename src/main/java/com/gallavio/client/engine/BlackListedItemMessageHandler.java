/*
 * Acts only on BlackListedItemMessage events for the one source plugin it was built with; other
 * message types and messages naming another source are ignored. For a matching item it first stops
 * and drops any queued or running content upload of that item in the controller's network
 * executor, then frees the item's "upload" entry in the operations registry, and finally moves its
 * metadata row from the source's metadata table to the excluded one.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.OperationsRegistry;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Moves the black listed items of a source (items whose upload keeps failing) out of the digital
 * life, into the source's excluded items.
 */
public class BlackListedItemMessageHandler implements BusMessageHandler {

    private static final String TAG_LOG = BlackListedItemMessageHandler.class.getSimpleName();

    private final SourcePlugin sourcePlugin;
    private final Controller controller;

    public BlackListedItemMessageHandler(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    public void receiveMessage(BusMessage message) {
        if (!(message instanceof BlackListedItemMessage)) {
            return;
        }
        BlackListedItemMessage msg = (BlackListedItemMessage) message;
        String sourceName = sourcePlugin.getSyncSource().getName();
        // The match is by name against this plugin's sync source, so a handler registered for
        // another source leaves the message alone.
        if (!sourceName.equals(msg.getSourceName())) {
            return;
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Removing black listed item " + msg.getItemId() + " from " + sourceName);
        }
        // Stopping the upload before the metadata moves keeps a pending transfer from going on
        // sending an item that no longer belongs to the digital life.
        ItemUploadTask pending = controller.getNetworkTaskExecutor()
                .findItemUploadTask(msg.getItemId(), sourcePlugin.getSyncSource());
        if (pending != null) {
            pending.cancel();
            controller.getNetworkTaskExecutor().removeItemUploadTask(pending);
        }
        // Same "upload" key that ItemUploadStatusManager frees when an upload ends, so the item is
        // not left registered as uploading.
        OperationsRegistry.getInstance().deregisterOperation("upload", sourceName, msg.getItemId());
        MediaMetadataUtils.removeFromDigitalLife(msg.getItemId(), sourcePlugin.getMetadataTable(),
                sourcePlugin.getExcludedMetadataTable());
    }

    public boolean runOnSeparateThread() {
        return true;
    }
}
