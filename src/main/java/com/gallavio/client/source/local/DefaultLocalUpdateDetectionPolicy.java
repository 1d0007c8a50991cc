package com.gallavio.client.source.local;

import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * The content of a file is updated when its size or its modification date differs from the
 * item's; its metadata is updated when its name or its last modified date differs.
 */
public class DefaultLocalUpdateDetectionPolicy implements LocalUpdateDetectionPolicy {

    public DefaultLocalUpdateDetectionPolicy() {
    }

    @Override
    public boolean isFileContentUpdated(File file, Tuple item) {
        // An item that lacks either value counts as changed.
        return differs(item, "size", file.length())
                || differs(item, "modification_date", file.lastModified());
    }

    @Override
    public boolean isFileMetadataUpdated(File file, Tuple item) {
        String name = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name"));
        // A null stored name never equals the file name, so it counts as changed.
        return !file.getName().equals(name)
                || differs(item, "last_modified", file.lastModified());
    }

    private boolean differs(Tuple item, String column, long value) {
        Long stored = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(column));
        // An undefined stored value counts as a difference.
        return stored == null || stored.longValue() != value;
    }
}
