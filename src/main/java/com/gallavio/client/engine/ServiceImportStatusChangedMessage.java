/*
 * Carries, over the message bus, the service whose import status changed together with a media
 * type; both are fixed at construction and only read afterwards.
 */
package com.gallavio.client.engine;

import com.gallavio.client.services.Service;
import com.gallavio.util.bus.BusMessage;

/**
 * Message reporting that the import status of the service changed.
 *
 */
public class ServiceImportStatusChangedMessage  extends BusMessage {

    private final Service service;
    private final String mediaType;

    /**
     * Both arguments are stored as given, with no null check.
     */
    public ServiceImportStatusChangedMessage(Service service, String mediaType) {
        this.service = service;
        this.mediaType = mediaType;
    }

    public Service getService() {
        return service;
    }

    public String getMediaType() {
        return mediaType;
    }
}
