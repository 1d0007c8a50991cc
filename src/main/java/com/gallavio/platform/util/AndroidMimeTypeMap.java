package com.gallavio.platform.util;

import android.webkit.MimeTypeMap;

import com.gallavio.platform.BaseMimeTypeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MimeTypeMap extension for Android
 *
 */
public class AndroidMimeTypeMap extends BaseMimeTypeMap {

    // Mime types that are always reported as supported
    private static final List<String> alwaysSupported = new ArrayList<String>();
    static {
        // Accepted whatever the native map knows about the device.
        alwaysSupported.add("audio/mpeg");
    }

    private MimeTypeMap nativeMap;

    public AndroidMimeTypeMap() {
        nativeMap = MimeTypeMap.getSingleton();
    }

    @Override
    public String getMimeTypeFromExtension(String extension) {
        // The lookup is done with the extension in lower case
        return nativeMap.getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public String getExtensionFromMimeType(String mimeType) {
        return nativeMap.getExtensionFromMimeType(mimeType);
    }

    @Override
    public boolean isAlwaysSupportedMimeType(String mimeType) {
        // Exact string match; case and parameters must be the same.
        return alwaysSupported.contains(mimeType);
    }
}
