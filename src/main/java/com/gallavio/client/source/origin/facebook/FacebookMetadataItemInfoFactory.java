/*
 * Builds the label and value pairs shown in an item's info view for media that came from Facebook.
 * It starts with the file name entry. It then looks up the Facebook metadata row by the item's key
 * and, if there is one, adds resolution, publisher, album and posting date in that order. Each
 * helper catches and logs any exception, so a missing or bad column drops only its own entry and
 * the rest of the list is kept.
 */
package com.gallavio.client.source.origin.facebook;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookMetadataItemInfoFactory implements MetadataItemInfoFactory {

    private static final String TAG_LOG = FacebookMetadataItemInfoFactory.class.getSimpleName();

    /**
     * Lookups go through getItemWithMetadataId, so the item's key must be the id that was stored
     * as metadata_item_id.
     */
    private final OriginMetadata facebookMetadata;

    public FacebookMetadataItemInfoFactory(OriginMetadata facebookMetadata) {
        this.facebookMetadata = facebookMetadata;
    }

    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, Localization localization) {
        final List<MetadataItemInfoFactory.MetadataInfo> result
                = new ArrayList<MetadataInfo>();
        TupleUtils.addFileNameInfo(item, result, localization);

        // The cast requires the item key to be a Long, otherwise a ClassCastException escapes this
        // method.
        Tuple facebookItem = facebookMetadata.getItemWithMetadataId((Long)item.getKey());
        // When there is no metadata row, the list holds only the file name info.
        if (facebookItem != null) {
            addResolutionInfo(facebookItem, result, localization);
            addFacebookPublisherInfo(facebookItem, result, localization);
            addFacebookAlbumInfo(facebookItem, result, localization);
            addFacebookDateInfo(facebookItem, result, localization);
        }

        return result;
    }

    private void addFacebookPublisherInfo(Tuple tuple,
                                          List<MetadataInfo> result,
                                          Localization localization) {
        try {
            String publisher = tuple.getStringFieldOrNullIfUndefined(
                    tuple.getColIndexOrThrow(FacebookMetadata.FACEBOOK_PUBLISHER));
            // A null value means the column is undefined in the row, and no publisher entry is
            // added.
            if (publisher != null) {
                result.add(new MetadataInfo(FacebookMetadata.FACEBOOK_PUBLISHER,
                        localization.getLanguage("open_item_info_facebook_publisher"),
                        publisher));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add facebook publisher info", ex);
        }
    }

    private void addFacebookAlbumInfo(Tuple tuple,
                                      List<MetadataInfo> result,
                                      Localization localization) {
        try {
            String album = tuple.getStringFieldOrNullIfUndefined(
                    tuple.getColIndexOrThrow(FacebookMetadata.FACEBOOK_ALBUM));
            if (album != null) {
                result.add(new MetadataInfo(FacebookMetadata.FACEBOOK_ALBUM,
                        localization.getLanguage("open_item_info_facebook_album"),
                        album));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add facebook album info", ex);
        }
    }

    private void addFacebookDateInfo(Tuple tuple,
                                     List<MetadataInfo> result,
                                     Localization localization) {
        try {
            Long date = tuple.getLongFieldOrNullIfUndefined(
                    tuple.getColIndexOrThrow(FacebookMetadata.FACEBOOK_POSTING_DATE));
            // A posting date of zero or less counts as unset and is skipped; any other value is
            // formatted using the OS date settings.
            if (date != null && date > 0) {
                result.add(new MetadataInfo(FacebookMetadata.FACEBOOK_POSTING_DATE,
                        localization.getLanguage("open_item_info_facebook_date"),
                        localization.getDateFormattedLikeOSSettings(date)));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add facebook date info", ex);
        }
    }

    private void addResolutionInfo(Tuple tuple,
                                   List<MetadataInfo> result,
                                   Localization localization) {
        try {
            Long width = tuple.getLongFieldOrNullIfUndefined(
                    tuple.getColIndexOrThrow(FacebookMetadata.FACEBOOK_WIDTH));
            Long height = tuple.getLongFieldOrNullIfUndefined(
                    tuple.getColIndexOrThrow(FacebookMetadata.FACEBOOK_HEIGHT));
            // Both dimensions must be present and positive, so a stored width of 0 hides the
            // resolution entry.
            if (width != null && height != null && height > 0 && width > 0) {
                // The localized template holds ${W} and ${H} placeholders. Width 1920 and height
                // 1080 replace them with "1920" and "1080".
                String resolutionValue = localization.getLanguage("open_picture_actual_size_value");
                resolutionValue = StringUtil.replaceAll(resolutionValue, "${W}", width.toString());
                resolutionValue = StringUtil.replaceAll(resolutionValue, "${H}", height.toString());
                // The single resolution entry is keyed by FACEBOOK_WIDTH, even though it shows
                // both dimensions.
                result.add(new MetadataInfo(FacebookMetadata.FACEBOOK_WIDTH,
                        localization.getLanguage("open_picture_actual_size"),
                        resolutionValue));
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to add resolution info", ex);
        }
    }
}
