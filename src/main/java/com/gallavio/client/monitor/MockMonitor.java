/*
 * Stores each sent app info in an in-memory map, a repeated key replacing the earlier value,
 * readable through getAppInfo.
 */
package com.gallavio.client.monitor;

import java.util.HashMap;
import java.util.Map;

public class MockMonitor implements BaseMonitor {

    Map<String, String> appInfo = new HashMap<String, String>();
    
    public void sendAppInfo(String key, String info) {
        appInfo.put(key, info);
    }
    
    public Map<String, String> getAppInfo() {
        return appInfo;
    }
}
