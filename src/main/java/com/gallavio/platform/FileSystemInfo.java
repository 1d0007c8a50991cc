package com.gallavio.platform;

import java.util.Vector;

/**
 * Facts about the storages of the device.
 */
public interface FileSystemInfo {

    /**
     * Free space in bytes is getAvailableBlocks times getBlockSize. For example, 1000 blocks of
     * 4096 bytes give 4,096,000 bytes.
     */
    boolean isSDCardAvailable();

    /**
     * The root path of the external storage (SD card).
     */
    String getSDCardRoot();

    /**
     * The mount points of the device.
     */
    Vector<String> getMounts();

    /**
     * True if both paths lie on the same file system, so that a file can be renamed from one to
     * the other.
     */
    boolean belongToSameStorage(String path1, String path2);

    /**
     * Blocks free for the app on the storage of the given path.
     */
    long getAvailableBlocks(String path);

    /**
     * Blocks of the storage of the given path.
     */
    long getTotalUsableBlocks(String path);

    /**
     * The size in bytes of a block of the storage of the given path.
     */
    long getBlockSize(String path);
}
