package com.gallavio.client.source.scanner;

/**
 * What a media scan does: where it looks for files (the file system, or the media provider with an
 * optional fall back to the file system), whether new items are kept out of the digital life, how
 * many items the first scan imports, and which integrity checks run first.
 */
public class MediaScannerOptions {

    /**
     * Every flag starts false and the import count at 0; callers set the public fields directly.
     */
    public boolean scanFromFileSystem = false;
    public boolean scanFromMediaProvider = false;
    public boolean fallbackToFileSystem = false;
    public boolean excludeAllNewItems = false;
    public boolean checkMetadataIntegrity = false;
    public boolean checkExcludedMetadataIntegrity = false;
    public int numberOfImportsOnFirstScan = 0;

    public MediaScannerOptions() {
    }

    @Override
    public String toString() {
        return "MediaScannerOptions[scanFromFileSystem=" + scanFromFileSystem
                + ", scanFromMediaProvider=" + scanFromMediaProvider
                + ", fallbackToFileSystem=" + fallbackToFileSystem
                + ", excludeAllNewItems=" + excludeAllNewItems
                + ", checkMetadataIntegrity=" + checkMetadataIntegrity
                + ", checkExcludedMetadataIntegrity=" + checkExcludedMetadataIntegrity
                + ", numberOfImportsOnFirstScan=" + numberOfImportsOnFirstScan + "]";
    }
}
