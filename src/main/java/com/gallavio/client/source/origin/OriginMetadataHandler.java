/*
 * Builds and holds one origin metadata store per supported origin alias for a source, and answers
 * which store, if any, has data for a given metadata item. Aliases the factory does not know are
 * skipped. Each store that is created gets a deletion proxy on the source's metadata table, so its
 * rows follow deletions there.
 */
package com.gallavio.client.source.origin;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class OriginMetadataHandler implements OriginMetadataProvider {
    private final Map<String, OriginMetadata> originMetadatas = new HashMap<String, OriginMetadata>();
    private final SourcePlugin sourcePlugin;
    
    public OriginMetadataHandler(SourcePlugin sourcePlugin, Vector<String> origins) {
        this.sourcePlugin = sourcePlugin;
        
        for(String origin : origins) {
            OriginMetadata originMetadata = OriginMetadataFactory.createOriginMetadata(origin, sourcePlugin);
            if(originMetadata != null) {
                originMetadatas.put(origin, originMetadata);

                registerMetadataDeletionProxy(originMetadata);
            }
        }
    }

    /**
     * With no metadata table, no proxy is registered, and deleting a metadata item leaves its
     * origin row in place.
     */
    private void registerMetadataDeletionProxy(OriginMetadata originMetadata) {
        OriginMetadataDeletionProxy deletionProxy = new OriginMetadataDeletionProxy(
                originMetadata);
        if (sourcePlugin.getMetadataTable() != null) {
            sourcePlugin.getMetadataTable().registerObserver(deletionProxy);
        }
    }
        
    public Vector<String> getSupportedOrigins() {
        return new Vector<String>(originMetadatas.keySet());
    }
    
    public OriginMetadata getMetadataOrigin(String origin) {
        return originMetadatas.get(origin);
    }
    
    /**
     * Asks each store in HashMap iteration order and returns the first one that has a matching
     * row; with no match it returns null.
     */
    public OriginMetadata getMetadataOriginForItem(Long metadataId) {
        Tuple item;
        
        for(OriginMetadata metadata : originMetadatas.values()) {
            item = metadata.getItemWithMetadataId(metadataId);
            if(item != null) {
                return metadata;
            }
        }
                
        return null;
    }
}
