package com.gallavio.client.controller;

import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * One entry of the share drop-down: a dialog option bound to the external service the items are
 * shared with. The share itself is done by the subclass in onClick.
 */
public class ShareDialogOption extends DialogOption {

    /**
     * Set once at construction; subclasses reach it through getService for the share.
     */
    private final Service service;

    public ShareDialogOption(DisplayManager displayManager, Screen screen, String label, int value,
            Service service) {
        super(displayManager, screen, label, value);
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
