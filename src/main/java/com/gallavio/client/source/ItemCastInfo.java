package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

import java.util.HashMap;

/**
 * Information about an item and its metadata tuple.
 */
public interface ItemCastInfo {

    /**
     * @return the mime type of the item
     */
    public String getItemContentType();
    
    /**
     * @return the item identifier
     */
    public String itemIdentifier();

    /**
     * @param itemId the id of the item
     * @return the item identifier
     */
    public String itemIdentifier(Long itemId);

    /**
     * @param tmpItem the tuple
     * @return the temporary item identifier
     */
    public String itemIdentifierTemp(Tuple tmpItem);
    
    /**
     * @return url of the item
     */
    public String getItemUrl();
    
    /**
     * @return the fields required for metadata elaboration
     */
    public HashMap<String, String> getItemMetadataFields();
    
    /**
     *
     * @return the type of media
     */
    public int getMediaType();

    /**
     *
     * @return the  preview url of the item (in case of thumbnails the one to use for the thumbnail)
     */
    public String getPreviewURL();

    
    /**
     * Allow to set the tuple.
     *
     * @param tuple The tuple to set.
     */
    public void setTuple(Tuple tuple);
}
