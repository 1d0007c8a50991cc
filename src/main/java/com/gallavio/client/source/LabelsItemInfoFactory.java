/*
 * Builds a text of place names for an item: it looks up the ids of the labels the item belongs to
 * through the LabelMembership, loads each label, and keeps those whose origin is "geolocalized".
 * The metadata-list method returns null, so only the place-name lookup yields data.
 */
package com.gallavio.client.source;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.List;

public class LabelsItemInfoFactory implements MetadataItemInfoFactory {
    private LabelMembership labelMembership;

    public LabelsItemInfoFactory(LabelMembership labelMembership) {
        this.labelMembership = labelMembership;
    }

    public List<MetadataInfo> getMetadataInfo(Tuple item, Localization localization) {
        return null;
    }

    /**
     * Returns the names of the geolocalized labels of the given item, separated by "; ".
     */
    public String getPicturePlaceTakenFromLabelsAndMemberships(Tuple item) {
        String labelsFound = "";
        // Items without an id column get an empty string, and so does an item with no labels or
        // with none of geolocalized origin.
        if (item.containsColumn("id")) {
            Long id = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("id"));
            List<Long> labelsIds = labelMembership.getAllLabelsIdsFromItemId(id);
            if (labelsIds != null) {
                // A new Labels instance is created on each call and used for every label lookup in
                // the loop.
                Labels labels = new Labels();
                for (Long labelId : labelsIds) {
                    Tuple label = labels.getLabelWithLabelId(labelId);
                    if (label != null) {
                        String origin = label.getStringFieldOrNullIfUndefined(label.getColIndexOrThrow("origin"));
                        if ("geolocalized".equals(origin)) {
                            // The first match is taken as it is, and later ones are appended after
                            // "; ", so matching labels named A and B give "A; B".
                            if (StringUtil.isNullOrEmpty(labelsFound)) {
                                labelsFound = label.getStringFieldOrNullIfUndefined(label.getColIndexOrThrow("name"));
                            } else {
                                String separator="; ";
                                labelsFound += separator + label.getStringFieldOrNullIfUndefined(label.getColIndexOrThrow("name"));
                            }
                        }
                    }
                }
            }
        }
        return labelsFound;
    }
}
