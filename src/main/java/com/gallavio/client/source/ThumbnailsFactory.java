/*
 * Declares operations that turn a metadata tuple into a thumbnail or preview path string, plus a
 * path suffix constant.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

public interface ThumbnailsFactory {
    String THUMBNAIL_PATH_ID_SUFFIX_FOR_EXCLUDED_METADATA = "_excluded";

    String createThumbnail(Tuple tuple, boolean isPlayable);

    String createPreview(Tuple tuple, boolean isPlayable);

    String createThumbnailFromMediaProvider(Tuple metadata);
}
