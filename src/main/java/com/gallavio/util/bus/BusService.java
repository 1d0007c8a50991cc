/*
 * Forwards sends, registrations and unregistrations to the object that Bus.getInstance() returns,
 * so callers need no reference to it.
 */
package com.gallavio.util.bus;

/**
 * Static shortcuts to the Bus singleton.
 */
public class BusService {

    /**
     * Private, so no instance is made; every member is static.
     */
    private BusService() {
    }

    public static void sendMessage(BusMessage message) {
        Bus.getInstance().sendMessage(message);
    }

    public static void registerMessageHandler(Class messageClass, BusMessageHandler handler) {
        Bus.getInstance().registerMessageHandler(messageClass, handler);
    }

    public static void unregisterMessageHandler(Class messageClass, BusMessageHandler handler) {
        Bus.getInstance().unregisterMessageHandler(messageClass, handler);
    }
}
