package com.gallavio.platform;

/**
 * Maps file extensions to MIME types and back, on the platform's own table.
 */
public interface MimeTypeMap {

    /**
     * The extension of the file named by a URL, or an empty string.
     */
    String getFileExtensionFromUrl(String url);

    /**
     * The MIME type of an extension, or null if it is unknown.
     */
    String getMimeTypeFromExtension(String extension);

    /**
     * The extension of a MIME type, or null if it is unknown.
     */
    String getExtensionFromMimeType(String mimeType);

    /**
     * True if items of this MIME type are supported whatever the device can open.
     */
    boolean isAlwaysSupportedMimeType(String mimeType);
}
