/*
 * Copies a media plugin's initial items into its metadata table and starts the first automatic
 * sync. startInitialImport walks the plugins and checks the automatic-import setting in the
 * configuration. For each MediaSourcePlugin, when that setting is on, it hands every initial tuple
 * to startItemImport. startItemImport opens the plugin's metadata and excluded tables, takes the
 * tuple's key out of the excluded table and inserts the tuple. startFirstSync passes the plugin
 * list and polling interval to a new AutoSyncServiceHandler.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SetupScreenController;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class AndroidSetupScreenController extends SetupScreenController {

    private static final String TAG_LOG = AndroidSetupScreenController.class.getSimpleName();

    protected final Context context;

    public AndroidSetupScreenController(Context context, Controller controller) {
        super(controller);
        this.context = context;
    }

    protected void startItemImport(SourcePlugin refreshablePlugin, Tuple tuple) {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Importing initial item into digital life");
        }
        Table metadataTable = refreshablePlugin.getMetadataTable();
        Table excludedTable = refreshablePlugin.getExcludedMetadataTable();
        // Both tables are opened and closed once per tuple. Any exception is logged and swallowed,
        // so one failing item does not stop the remaining imports in startInitialImport.
        try {
            metadataTable.open();
            excludedTable.open();
            /*
             * Removing the id from the excluded table (just in case)
             */
            Object key = tuple.getKey();
            // Deleting before the insert keeps the key from sitting in both the excluded and the
            // metadata table once the insert succeeds.
            if(excludedTable.contains(key)) {
                excludedTable.delete(key);
            }
            metadataTable.insert(tuple);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to import item into digital life", e);
        } finally {
            // IOException from closing either table is ignored.
            try {
                metadataTable.close();
                excludedTable.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void startInitialImport(Vector<RefreshablePlugin> initialImportPlugins) {
        for(RefreshablePlugin plugin: initialImportPlugins) {
            if(plugin instanceof MediaSourcePlugin) {
                // The setting is read again for each media plugin. When it is off, no plugin's
                // items are imported.
                if(configuration.isAutomaticImportItemsIntoDigitalLife()) {
                    MediaSourcePlugin mediaSourcePlugin = (MediaSourcePlugin) plugin;
                    ArrayList<Tuple> initialImportItems = mediaSourcePlugin.getInitialImportItems();
                    for(Tuple tuple: initialImportItems) {
                        startItemImport(mediaSourcePlugin, tuple);
                    }
                }
            }
        }
    }

    @Override
    public void startFirstSync(Vector<RefreshablePlugin> pluginList, int pollingInterval){
        // The handler is built on the application context rather than on the stored context, and
        // the literal "push" is passed along with the plugins and polling interval.
        Context appContext = context.getApplicationContext();
        AutoSyncServiceHandler autoSyncHandler = new AutoSyncServiceHandler(appContext);
        autoSyncHandler.startSync("push", pluginList, pollingInterval);
    }
}
