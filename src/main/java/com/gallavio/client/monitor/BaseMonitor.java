package com.gallavio.client.monitor;

/**
 * Sink for application information sent to a monitoring system.
 */
public interface BaseMonitor {

    /**
     * Send some app info to the monitoring system
     *
     * @param key the key of the info
     * @param info the info to be sent
     */
    public void sendAppInfo(String key, String info);
}
