package com.gallavio.client.source;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.storage.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates item info considering also the posting date into the family albums.
 * The date info about when a medium has been posted to Digital Life family is added.
 * 
 */
public class DigitalLifeItemInfoFactory implements MetadataItemInfoFactory {

    private MetadataItemInfoFactory baseTypedItemFactory;
    private FamilyItemsMetadata familyItemsMetadata;

    /**
     * Instantiates a digital life items factory using the base factory and family items metadata.
     *
     * @param baseTypedItemFactory the base factory to use when creating the items for the specific media type.
     * @param familyItemsMetadata the storage for the family items.
     */
    public DigitalLifeItemInfoFactory(MetadataItemInfoFactory baseTypedItemFactory,
                                      FamilyItemsMetadata familyItemsMetadata) {
        this.baseTypedItemFactory = baseTypedItemFactory;
        this.familyItemsMetadata = familyItemsMetadata;
    }

    /**
     * Returns the info about the provided item as a list of metadata key-value pairs.
     * When possible it uses the base factory to fill the metadata info from the item.
     * The base factory can be used for specific media type (like the photo item factory that retrieves photo size, date, etc).
     * Additionally it puts the info about the posting date (when a medium has been posted to family).
     * @param item the item that stores the metadata to convert
     * @param localization the localization used to associate the correct label to metadata.
     * @return the list of metadata key-value pairs.
     */
    public List<MetadataInfo> getMetadataInfo(Tuple item, Localization localization) {

        List<MetadataInfo> baseInfo = null;
        // The base factory is optional; with none, or with a null result, the list starts empty so
        // the posting date can still be added.
        if (baseTypedItemFactory != null) {
            baseInfo = baseTypedItemFactory.getMetadataInfo(item, localization);
        }
        if (baseInfo == null) {
            baseInfo = new ArrayList<MetadataInfo>();
        }

        baseInfo = putPostedToFamilyInfo(baseInfo, item, localization);
        return baseInfo;
    }

    /**
     * Appends the family posting date to infos, if known, and returns the same list.
     */
    private List<MetadataInfo> putPostedToFamilyInfo(List<MetadataInfo> infos, Tuple item, Localization localization) {

        if (familyItemsMetadata != null) {
            // Throws if the item has no "guid" column, even when family metadata is present.
            int colIndexForGuid = item.getColIndexOrThrow("guid");
            String itemGuid = item.getStringFieldOrNullIfUndefined(colIndexForGuid);
            if (itemGuid != null) {
                // get the item from the family items
                Tuple familyItem = familyItemsMetadata.getItemWithGuid(itemGuid);
                // Items that were never posted to the family have no matching entry and get no
                // extra info.
                if (familyItem != null) {
                    int colIndexForPostingDate = familyItem.getColIndexOrThrow("posting_date");
                    Long postingDate = familyItem.getLongFieldOrNullIfUndefined(colIndexForPostingDate);

                    if (postingDate != null) {
                        // The date is formatted according to the device settings.
                        infos.add(new MetadataInfo("posting_date",
                                localization.getLanguage("open_item_posted_to_family_label"),
                                localization.getDateFormattedLikeOSSettings(postingDate.longValue())
                        ));
                    }
                }
            }
        }

        return infos;
    }
}
