/*
 * Turns a monitor framework name into a Monitor instance, comparing names without regard to case.
 */
package com.gallavio.android.monitor;

import com.gallavio.android.monitor.azure.AzureMonitor;
import com.gallavio.android.monitor.capptain.CapptainMonitor;

public class MonitorFactory {

    @Deprecated
    public static final String MONITOR_CAPPTAIN = "capptain";
    public static final String MONITOR_AZURE = "azure";
    public static final String MONITOR_EMPTY = "";

    /**
     * Returns null for a null name. "AZURE" matches azure, and "" or any unknown name falls back
     * to EmptyMonitor.
     */
    public Monitor getMonitorByFactory(String type){
        if(type==null){
            return null;
        }else{
            if(type.equalsIgnoreCase(MONITOR_CAPPTAIN)){
                return new CapptainMonitor();
            }else if(type.equalsIgnoreCase(MONITOR_AZURE)){
                return new AzureMonitor();
            }
        }
        return new EmptyMonitor();
    }

}
