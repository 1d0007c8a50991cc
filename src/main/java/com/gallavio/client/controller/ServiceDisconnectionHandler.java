/*
 * Deletes imported media metadata when a saved service stops importing. serviceSaved compares the
 * previous and updated service. When the previous one had imported sources and the updated one has
 * none, it starts one background thread per enabled, working media source. Each thread deletes
 * that source's metadata rows whose origin equals the previous service name.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.SaveExternalServiceListener;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;

/**
 * This class is responsibile of deleting all the items that have been imported from a disconnected service
 *
 */
public class ServiceDisconnectionHandler implements SaveExternalServiceListener {

    private static final String TAG_LOG = ServiceDisconnectionHandler.class.getSimpleName();

    private final SourcePluginManager sourcePluginManager;

    public ServiceDisconnectionHandler(SourcePluginManager sourcePluginManager) {
        this.sourcePluginManager = sourcePluginManager;
    }

    private boolean onDisconnect(SourcePlugin sourcePlugin, String origin) {
        Log.trace(TAG_LOG, "onDisconnect called");
        boolean result = true;
        Table t = sourcePlugin.getMetadataTable();
        // Delete all the items whose origin is the disconnected service
        QueryFilter filter = new QueryFilter();
        // The column index is resolved before the table is opened; a missing origin column throws
        // here, outside the try.
        filter.setValueFilter(t.getColIndexOrThrow("origin"), true, QueryFilter.EQUAL, origin);
        try {
            t.open();
            t.deleteMatching(filter);
        } catch (Exception e) {
            result = false;
        } finally {
            // The table is closed even when deletion fails; a close error is ignored, so the
            // result reflects only the deletion.
            try {
                t.close();
            } catch (IOException e) {
                //do nothing
            }
        }

        return result;
    }

    @Override
    public void serviceSaved(Service updated, final Service previous) {
        // Both versions are needed to detect the change; a first save or a null update does
        // nothing.
        if (previous == null || updated == null) {
            return;
        }

        // check if services imports are being disabled
        Enumeration<SourcePlugin> sources =  sourcePluginManager.getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            final SourcePlugin sourcePlugin = sources.nextElement();
            if (!sourcePlugin.isMedia() || sourcePlugin.getMetadataTable() == null) {
                continue;
            }
            // The condition does not depend on the source, so when it holds, every qualifying
            // media source gets its own deletion thread.
            if (previous.getImportedSources() != null && !previous.getImportedSources().isEmpty()) {
                if (updated.getImportedSources() == null || updated.getImportedSources().isEmpty()) {
                    //Do the work on a different thread
                    new Thread(new Runnable() {
                        public void run() {
                            onDisconnect(sourcePlugin, previous.getServiceName());
                        }
                    }).start();
                }
            }
        }
    }
}
