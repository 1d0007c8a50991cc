/*
 * Reports storage facts on Android: whether external storage is mounted and where its root is, the
 * mount points listed in /proc/mounts, whether two paths sit on the same mount, and StatFs block
 * counts for a path. belongToSameStorage reads the mount list again on every call, canonicalizes
 * both paths and compares the longest mount point that contains each; nothing is cached.
 */
package com.gallavio.platform.util;

import android.os.Environment;
import android.os.StatFs;

import com.gallavio.platform.FileSystemInfo;
import com.gallavio.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * FileSystemInfo read from Environment, StatFs and /proc/mounts.
 */
public class AndroidFileSystemInfo implements FileSystemInfo {

    private static final String TAG_LOG = AndroidFileSystemInfo.class.getSimpleName();
    private static final String MOUNTS_FILE = "/proc/mounts";

    public AndroidFileSystemInfo() {
    }

    public boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public String getSDCardRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The mount points listed in /proc/mounts; empty if it cannot be read.
     */
    public Vector<String> getMounts() {
        Vector<String> mounts = new Vector<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(MOUNTS_FILE));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each /proc/mounts line is whitespace-separated and its second field is the mount
                // point; lines with fewer than two fields are skipped.
                String[] fields = line.split("\\s+");
                if (fields.length > 1) {
                    // Spaces in mount points are written as \040
                    mounts.addElement(fields[1].replace("\\040", " "));
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read " + MOUNTS_FILE, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Already read
                }
            }
        }
        // Mount points read before a failure stay in the result, so a read error can give a
        // partial list instead of an empty one.
        return mounts;
    }

    /**
     * True if both paths have the same mount point: the longest mount point that contains each.
     */
    public boolean belongToSameStorage(String path1, String path2) {
        Vector<String> mounts = getMounts();
        String m1 = getMountPoint(canonical(path1), mounts);
        String m2 = getMountPoint(canonical(path2), mounts);
        // Two nulls count as the same storage, which happens when no mount point contains either
        // path, e.g. when the list came back empty.
        return m1 == null ? m2 == null : m1.equals(m2);
    }

    private static String canonical(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the absolute path, with symlinks and '..' segments left unresolved, so
            // the mount match works on the path as written.
            return new File(path).getAbsolutePath();
        }
    }

    private static String getMountPoint(String path, Vector<String> mounts) {
        String best = null;
        for (String mount : mounts) {
            // The added slash keeps '/storage' from matching '/storagex/a'; e.g. with mounts '/',
            // '/storage' and '/storage/emulated', path '/storage/emulated/0' matches all three and
            // the longest wins, while '/storagex/a' only matches '/'.
            boolean contains = path.equals(mount) || "/".equals(mount)
                    || path.startsWith(mount.endsWith("/") ? mount : mount + "/");
            if (contains && (best == null || mount.length() > best.length())) {
                best = mount;
            }
        }
        return best;
    }

    /**
     * Counts are in blocks, so multiply by getBlockSize for bytes; each call builds a new StatFs,
     * so every figure is read afresh.
     */
    public long getAvailableBlocks(String path) {
        return new StatFs(path).getAvailableBlocksLong();
    }

    public long getTotalUsableBlocks(String path) {
        return new StatFs(path).getBlockCountLong();
    }

    public long getBlockSize(String path) {
        return new StatFs(path).getBlockSizeLong();
    }
}
