package com.gallavio.client.source.origin;

import java.util.Vector;

/**
 * Gives lookup access to origin-specific metadata, keyed by origin alias or by metadata item id.
 */
public interface OriginMetadataProvider {
    public Vector<String> getSupportedOrigins();
    
    /**
     * @param origin the alias of a supported origin whose OriginMetadata is needed
     * @return the OriginMetadata asked, null if no OriginMetadata is associated to the requested origin
     */
    public OriginMetadata getMetadataOrigin(String origin);
    
    /**
     * Return the OriginMetadata for the origin of a given media item, if the item hasn't origin data about it null is returned.
     * @param metadataItemId the id of a media item for which the origin data are wanted
     * @return a OriginMetadata if the media item has origin data about it, null otherwise
     */
    public OriginMetadata getMetadataOriginForItem(Long metadataItemId);
}
