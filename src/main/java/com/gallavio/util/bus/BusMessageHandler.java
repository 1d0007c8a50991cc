package com.gallavio.util.bus;

/**
 * Receives the messages of the classes it is registered for on the Bus.
 */
public interface BusMessageHandler {

    /**
     * Called for each message delivered to this handler.
     */
    void receiveMessage(BusMessage message);

    /**
     * @return true to receive messages on a thread of their own, false to
     * receive them on the thread that sends them
     */
    boolean runOnSeparateThread();
}
