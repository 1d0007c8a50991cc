package com.gallavio.client.source.scanner;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * Scans the directories of a media source on the file system, recursively, and hands every file
 * found to the local operations handler (hidden files and directories are skipped).
 */
public class MediaFileSystemScanner extends AbstractMediaScanner {

    private static final String TAG_LOG = MediaFileSystemScanner.class.getSimpleName();

    private final Vector<String> directories;

    public MediaFileSystemScanner(SourcePlugin sourcePlugin, Vector<String> directories,
                                  LocalOperationsHandler localOperationsHandler, Controller controller) {
        super(sourcePlugin, localOperationsHandler, controller);
        this.directories = directories;
    }

    /**
     * @return true if at least one of the directories could be scanned
     */
    @Override
    protected boolean scanFilesInternal() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "scanFilesInternal");
        }
        // Stays false when the list is null, empty, or holds no existing directory; an empty
        // directory still counts as scanned.
        boolean scanned = false;
        if (directories != null) {
            for (String dir : directories) {
                File directory = new File(dir);
                if (directory.isDirectory()) {
                    scanDirectory(directory);
                    scanned = true;
                } else if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Directory not available: " + dir);
                }
            }
        }
        return scanned;
    }

    private void scanDirectory(File directory) {
        // listFiles returns null on an I/O error or when the path is no longer a directory; that
        // subtree is then skipped without a log.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Applies to directories too, so a hidden directory is never entered.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                // Recursion depth follows the nesting depth of the directories.
                scanDirectory(file);
            } else {
                handleLocalFile(file);
            }
        }
    }
}
