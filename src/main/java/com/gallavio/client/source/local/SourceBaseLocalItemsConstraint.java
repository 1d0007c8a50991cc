/*
 * Decides whether a local file may be an item of the source at all. Missing paths, directories,
 * and names starting with a dot are rejected, for example ".nomedia". The extension check applies
 * only when the source's sync source is a GallavioMediaSyncSource; with any other sync source, a
 * visible regular file is accepted after the first check.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.File;

/**
 * The checks every local item of a source must pass: the file exists, is a plain visible file, and
 * has an extension the source supports.
 */
public class SourceBaseLocalItemsConstraint {

    private static final String TAG_LOG = "SourceBaseLocalItemsConstraint";

    private final SourcePlugin sourcePlugin;

    public SourceBaseLocalItemsConstraint(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    public boolean allowsItem(File file, boolean isUpdate) {
        // File.isFile is false for a missing path as well as for a directory, so one test covers
        // both cases.
        if (!file.isFile() || file.getName().startsWith(".")) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File not allowed as it is not a visible file: " + file.getPath());
            }
            return false;
        }
        // The sync source is fetched on every call rather than cached, so a plugin whose sync
        // source changes is checked against the current one.
        SyncSource syncSource = sourcePlugin.getSyncSource();
        if (syncSource instanceof GallavioMediaSyncSource
                && !((GallavioMediaSyncSource) syncSource).isSupportedExtension(file.getName())) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File not allowed as its extension is not supported: " + file.getPath());
            }
            return false;
        }
        return true;
    }
}
