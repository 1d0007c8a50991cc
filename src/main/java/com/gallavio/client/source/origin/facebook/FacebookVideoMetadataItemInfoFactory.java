/*
 * Builds the Facebook info list for videos by taking everything the parent builds and then
 * appending a duration entry, so the duration comes last.
 */
package com.gallavio.client.source.origin.facebook;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.TupleUtils;

import java.util.List;

public class FacebookVideoMetadataItemInfoFactory extends FacebookMetadataItemInfoFactory {

    public FacebookVideoMetadataItemInfoFactory(OriginMetadata facebookMetadata) {
        super(facebookMetadata);
    }

    @Override
    public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, Localization localization) {
        List<MetadataItemInfoFactory.MetadataInfo> result = super.getMetadataInfo(item, localization);
        // The duration is read from the item tuple itself, not from the Facebook row, so it is
        // attempted even when no metadata row exists.
        TupleUtils.addDurationInfo(item, result, localization);
        return result;
    }
}
