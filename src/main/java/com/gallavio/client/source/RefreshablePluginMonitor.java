/*
 * Declares an init call and two state queries, hasStarted and isRunning.
 */
package com.gallavio.client.source;

public interface RefreshablePluginMonitor {
    
    public void init();
    
    public boolean hasStarted();
    
    public boolean isRunning();
}
