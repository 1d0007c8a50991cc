/*
 * Turns one metadata tuple into a list of display entries, using the Localization it is given.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.localization.Localization;
import com.gallavio.storage.Tuple;

import java.util.List;

public interface MetadataItemInfoFactory {

    /**
     * Return the list of metadata properties to be displayed.
     */
    List<MetadataInfo> getMetadataInfo(Tuple tuple, Localization l);

    /**
     * Holds one displayed property as three strings: source column, key and value.
     */
    static class MetadataInfo {
        public String column;
        public String key;
        public String value;
        public MetadataInfo(String column, String key, String value) {
            this.column = column;
            this.key = key;
            this.value = value;
        }
    }
}
