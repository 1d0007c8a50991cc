/*
 * Answers the operations screen's questions about pending transfers by asking the controller's
 * NetworkOperationsReporter. It reports whether downloads or uploads are scheduled or running, and
 * builds localized text counting missing items, worded differently when the network is
 * disconnected. Each query asks the reporter afresh.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.NetworkStatus;

import java.util.List;
import java.util.Vector;

/**
 * Base controller class for OperationsScreenController
 */
public class OperationsController {
    
    protected static final int OPERATIONS_STATE_NONE           = 0;
    protected static final int OPERATIONS_STATE_BOTH           = 1;
    protected static final int OPERATIONS_STATE_UPLOAD         = 2;
    protected static final int OPERATIONS_STATE_DOWNLOAD       = 3;
    protected static final int OPERATIONS_STATE_NO_CONNECTION  = 4;
    
    protected static final int OPERATIONS_REFRESH_TIMER = 3000;
    
    private NetworkOperationsReporter operationsReporter;
    
    private Localization localization;
    private Vector downloadItems = new Vector();
    private Controller controller;    
        
    
    /**
     * The reporter and localization are taken from the controller once here, so the controller
     * must already supply them when this object is built.
     */
    public OperationsController(Controller controller) {
       
        this.operationsReporter = controller.getNetworkOperationsReporter();        
        this.localization = controller.getLocalization();
        this.controller = controller;
    }
    
    /**
     * The source list is built even when the download check alone decides the answer, since ||
     * skips only the upload query.
     */
    public boolean isAnyOperationsSchedule() {
        List<SourcePlugin> sourcePlugins = operationsReporter.createSourceLists();
        return isDownloadSchedule() || isUploadSchedule(sourcePlugins);
    }
    
    /**
     * Works like isAnyOperationsSchedule but with &&, so the upload query runs only when a
     * download is scheduled.
     */
    public boolean isBothOperationsSchedule() {
        List<SourcePlugin> sourcePlugins = operationsReporter.createSourceLists();
        return isDownloadSchedule() && isUploadSchedule(sourcePlugins);
    }    
    
    public boolean isDownloadSchedule() {
        return operationsReporter.isDownloadSchedule();
    }
    
    /**
     * A null list makes this method build the source list itself; -1L is passed as it stands to
     * the reporter's upload check.
     */
    public boolean isUploadSchedule(List<SourcePlugin> sourcePlugins) {
        List<SourcePlugin> sourcePluginsTmp = sourcePlugins==null ? operationsReporter.createSourceLists() : sourcePlugins;
        return operationsReporter.isUploadSchedule(-1L, sourcePluginsTmp);
    }    
    
    public boolean isDownloadOccurring() {
        return operationsReporter.isDownloadOccurring();
    }
    
    public boolean isUploadsOccurring() {
        return operationsReporter.isUploadsOccurring();
    }
    
    /**
     * Returns null when no download items are counted. Otherwise it picks the no-connection or
     * normal message key and fills in the count, which the reporter computes again for the
     * message.
     */
    public String getDownloadItemsMissingText(NetworkStatus networkStatus) {        
        return operationsReporter.getDownloadItemsSize(null) == 0 ? null: 
            networkStatus.isDisconnected() ?
            localization.getLanguageWithNumber("operations_items_missing_no_connection", operationsReporter.getDownloadItemsSize(null)) :
            localization.getLanguageWithNumber("operations_items_missing", operationsReporter.getDownloadItemsSize(null));
    }
    
    public String getUploadItemsMissingText(NetworkStatus networkStatus, List<SourcePlugin> sourcePlugins) {
        // Upload items are fetched on every call, as the download count is, so a controller kept
        // by the operations timer reports the current count.
        List<SourcePlugin> sourcePluginsTmp = sourcePlugins==null ? operationsReporter.createSourceLists() : sourcePlugins;
        Vector uploadItems = operationsReporter.getUploadItems(sourcePluginsTmp);
        if(uploadItems.size() == 0) {            
            return null;
        }
        return networkStatus.isDisconnected() ?
        localization.getLanguageWithNumber("operations_items_missing_no_connection", uploadItems.size()) :
        localization.getLanguageWithNumber("operations_items_missing", uploadItems.size());
    }
}
