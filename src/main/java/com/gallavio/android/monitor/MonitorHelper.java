/*
 * Lazily creates and caches the Monitor named by the customization's monitor framework setting,
 * using MonitorFactory.
 */
package com.gallavio.android.monitor;

import com.gallavio.client.customization.Customization;

public class MonitorHelper {

    private static final String TAG_LOG = MonitorHelper.class.getSimpleName();

    private Monitor monitor;

    private final Customization customization;

    public MonitorHelper(Customization customization) {
        this.customization = customization;
    }


    /**
     * A null from the factory, caused by a null framework name, is not cached, so each call asks
     * again. setMonitor always replaces the cached instance.
     */
    public Monitor getMonitor(){
        if(monitor == null) {
            setMonitor();
        }
        return monitor;
    }

    public Monitor setMonitor(){
        MonitorFactory monitorfactory = new MonitorFactory();
        monitor = monitorfactory.getMonitorByFactory(customization.getMonitorFramework());
        return monitor;
    }


}
