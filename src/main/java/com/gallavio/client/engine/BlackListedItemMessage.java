package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus event telling that an item of a source keeps failing to upload and must leave the digital
 * life (be moved to the excluded items).
 */
public class BlackListedItemMessage extends BusMessage {

    private final String sourceName;
    /**
     * Handlers compare the source name with their own source and ignore messages of other sources.
     */
    private final Long itemId;

    public BlackListedItemMessage(String sourceName, Long itemId) {
        this.sourceName = sourceName;
        this.itemId = itemId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public Long getItemId() {
        return itemId;
    }

    @Override
    public String toString() {
        return "BlackListedItemMessage source " + sourceName + " item " + itemId;
    }
}
