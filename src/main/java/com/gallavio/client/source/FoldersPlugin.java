/*
 * Wires the folders feature together: it owns one Folders store, builds the folders sync source
 * from default settings overlaid with a saved config, and registers a bus proxy so that table
 * changes become bus messages. The config is read from and written back to the controller's
 * Configuration under one fixed key, as a serialized byte array. A reset clears both the sync
 * anchor and the table contents.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.order.FoldersOrderedView;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.Table;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FoldersPlugin {

    private static final String TAG_LOG = FoldersPlugin.class.getSimpleName();
    private final Folders folders = new Folders();
    private final SyncSource syncSource;

    private final Configuration configuration;

    private static final String FOLDERS_SOURCE_NAME = "folders";
    private static final String FOLDERS_REMOTE_URI = "folder";
    private static final String FOLDERS_SOURCE_CONFIG_KEY = "FOLDERS_SOURCE_CONFIG";

    public FoldersPlugin(Controller aController) {
        // Must be assigned before setupSyncSource, because loadFoldersPluginConfig reads it.
        configuration = aController.getConfiguration();
        // The folders field initializer has already run, so the store is ready to pass in.
        syncSource = setupSyncSource(folders, aController);  
        FoldersBusProxy busProxy = new FoldersBusProxy(getFoldersTable());
        getFoldersTable().registerObserver(busProxy);
    }

    public Folders getFolders() {
        return folders;
    }

    public Table getFoldersTable() {
        return folders.getTable();
    }

    public FoldersOrderedView createFoldersOrderedView() {
        return new FoldersOrderedView(getFoldersTable());
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    protected SyncSource setupSyncSource(Folders folders, Controller aController) {
        SourceConfig sc = null;
        sc = new SourceConfig(FOLDERS_SOURCE_NAME, "application/*", FOLDERS_REMOTE_URI);
        sc.setEncoding("none");
        // Defaults set here can be replaced by the stored config loaded below.
        sc.setSyncMode(204);
        SapiSyncAnchor anchor = new SapiSyncAnchor();
        sc.setSyncAnchor(anchor);
        // Loaded after the defaults, so any values the stored config restores take effect over
        // them.
        loadFoldersPluginConfig(sc);
        return new FolderSyncSource(sc, folders, aController);
    }

    protected void loadFoldersPluginConfig(SourceConfig config) {
        byte[] byteArray = configuration.loadByteArrayKey(FOLDERS_SOURCE_CONFIG_KEY, null);
        // On first run nothing is stored and the defaults stay as they are.
        if (byteArray != null) {
            DataInputStream temp = new DataInputStream(new ByteArrayInputStream(byteArray));
            try {
                config.deserialize(temp);
                temp.close();
            } catch (Exception ex) {
                // A failed read is logged and construction continues with whatever the config
                // holds at that point.
                Log.error(TAG_LOG, "Exception while initializating folders source config", ex);
            }
        }
    }

    public void saveFoldersPluginConfig() {
        try {
            // 512 is only the initial capacity; the buffer grows if the serialized config is
            // larger.
            ByteArrayOutputStream buff = new ByteArrayOutputStream(512);
            DataOutputStream temp = new DataOutputStream(buff);
            getSyncSource().getConfig().serialize(temp);
            configuration.saveByteArrayKey(FOLDERS_SOURCE_CONFIG_KEY, buff.toByteArray());
            // saveByteArrayKey stages the bytes and save() persists them, so both calls are
            // needed.
            configuration.save();
            temp.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Exception while storing folders source config", ex);
        }
    }

    public void reset() {
        SyncSource source = getSyncSource();
        SyncAnchor anchor = source.getSyncAnchor();
        // The anchor is reset together with the table, so the stored sync state and the local rows
        // are cleared together.
        anchor.reset();
        resetTable(folders.getTable());

    }

    private void resetTable(Table table) {
        try {
            table.open();
            table.reset();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot reset table: " + table.getName(), ex);
        } finally {
            try {
                // The close is attempted even when the reset fails, and its own errors are
                // ignored.
                table.close();
            } catch (Exception ex) {
            }
        }
    }
}
