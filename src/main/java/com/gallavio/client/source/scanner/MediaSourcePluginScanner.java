package com.gallavio.client.source.scanner;

/**
 * Contract for scanners driven by options rather than the no-argument scan.
 */
public interface MediaSourcePluginScanner {

    /**
     * Scans the storage for media files and marks them to be uploaded
     *
     * @param options a MediaScannerOptions objects
     * @return true if the scan succeeded, false if it failed
     */
    boolean scan(MediaScannerOptions options);

}
