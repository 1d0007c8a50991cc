package com.gallavio.util.bus;

/**
 * Base class of every message sent on the Bus. Handlers register for a
 * message class and receive its instances and those of its subclasses.
 */
public class BusMessage {

    /**
     * Registering for BusMessage itself receives every message sent on the bus.
     */
    public BusMessage() {
    }
}
