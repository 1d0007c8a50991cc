/*
 * Builds the list of metadata lines shown for a family item. It takes the lines from a wrapped
 * base factory, or starts with an empty list when there is no factory or it returns null, drops
 * the "exported" entry, then appends a "posted by" line with the owner's display name looked up in
 * the family members table and a "posted on" line with the formatted posting date. Each appended
 * line is added only when its value is present.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;

import java.util.ArrayList;
import java.util.List;

public class FamilyItemInfoFactory implements MetadataItemInfoFactory {

    private MetadataItemInfoFactory baseTypedItemFactory;
    private FamilyMembers familyMembers;

    public FamilyItemInfoFactory(MetadataItemInfoFactory baseTypedItemFactory, FamilyMembers members) {
        this.baseTypedItemFactory = baseTypedItemFactory;
        this.familyMembers = members;
    }

    public List<MetadataInfo> getMetadataInfo(Tuple item, Localization loc) {
        
        List<MetadataInfo> columns = null;
        
        if (baseTypedItemFactory != null) {
            columns = baseTypedItemFactory.getMetadataInfo(item, loc);
        }
        // in case the base factory returns null (if unsupported extesion for example)
        // we create a new empty list
        if (columns == null) {
            columns = new ArrayList<MetadataInfo>();
        }

        columns = removePublishedToInfo(columns);

        return putFamilyInfo(columns, item, loc);
    }


    private List<MetadataInfo> putFamilyInfo(List<MetadataInfo> columns, Tuple item, Localization loc) {
        // Owner info

        if (familyMembers != null) {
            // The owner column holds a user id that is resolved to a member row; no line is added
            // when the id is undefined or no member matches it.
            String owner = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(FamilyItemsMetadata.METADATA_OWNER));
            if (owner != null) {
                Tuple t = familyMembers.getMemberWithUserId(owner);
                if (t != null) {
                    String ownerFullname = FamilyMembers.formatMemberDisplayName(t);
                    columns.add(new MetadataInfo(FamilyItemsMetadata.METADATA_OWNER, loc.getLanguage("open_item_family_posted_by_label"), ownerFullname));
                }
            }
        }

        // Posting date

        Long postingDate = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(FamilyItemsMetadata.METADATA_POSTING_DATE));
        // The date is formatted through the localization object's OS-style date format and skipped
        // when the column is undefined.
        if (postingDate != null) {
            columns.add(new MetadataInfo(FamilyItemsMetadata.METADATA_POSTING_DATE, loc.getLanguage("open_item_family_posted_on_label"), loc.getDateFormattedLikeOSSettings(postingDate.longValue())));
        }

        return columns;
    }


    // Hides the "Published to" field
    private List<MetadataInfo> removePublishedToInfo(List<MetadataInfo> columns) {
        MetadataInfo element = null;
        // Only the first entry whose column is "exported" is taken out; removal happens after the
        // loop so the list is not changed while it is being iterated, and the same list object is
        // returned.
        for (MetadataInfo metadataInfo : columns) {
            if ("exported".equals(metadataInfo.column)) {
                element = metadataInfo;
                break;
            }
        }
        if (element != null) {
            columns.remove(element);
        }
        return columns;
    }
}
