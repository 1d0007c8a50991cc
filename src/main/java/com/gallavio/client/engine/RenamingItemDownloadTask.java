/*
 * Changes only how the downloaded temp file is renamed into place, through the renameTempFile
 * hook. The hook asks getFreeFileName for a path that does not exist yet, renames to it, and
 * stores that path in fullName so the item gets the path actually written.
 */
package com.gallavio.client.engine;

import com.gallavio.storage.Table;

import java.io.File;
import java.io.IOException;

/**
 * A download that never overwrites an existing file: when the target name is taken, the file is
 * saved as "name (1).ext", "name (2).ext"... and the item gets that path.
 */
public class RenamingItemDownloadTask extends ItemDownloadTask {

    public RenamingItemDownloadTask(String url, String fileName, Long id, String targetDirectory,
                                    String tempDirectory, Table metadata,
                                    String remoteUrlColumn, String localPathColumn, String remoteDirtyColumn) {
        super(url, fileName, id, targetDirectory, tempDirectory, metadata,
              remoteUrlColumn, localPathColumn, remoteDirtyColumn);
    }

    @Override
    protected boolean renameTempFile(String tempFileName, String destFileName) throws IOException {
        String freeName = getFreeFileName(destFileName);
        boolean renamed = super.renameTempFile(tempFileName, freeName);
        // fullName changes only on success; a failed rename keeps the original target.
        if (renamed) {
            fullName = freeName;
        }
        return renamed;
    }

    private static String getFreeFileName(String fileName) {
        if (!new File(fileName).exists()) {
            return fileName;
        }
        File file = new File(fileName);
        String name = file.getName();
        // A leading dot is not taken as an extension: ".profile" gives base ".profile", ext "", so
        // "photo.tar.gz" becomes "photo.tar (1).gz" but ".profile" becomes ".profile (1)".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int n = 1;
        File candidate;
        // Counting starts at 1 and stops at the first free name: with "a.jpg" and "a (1).jpg"
        // present, the result is "a (2).jpg".
        do {
            candidate = new File(file.getParentFile(), base + " (" + n + ")" + ext);
            n++;
        } while (candidate.exists());
        return candidate.getPath();
    }
}
