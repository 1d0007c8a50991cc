/*
 * Resolves a TupleFiller by SAPI data type: it looks up the source plugin through
 * SourcePluginManager.getSource and uses that plugin's sync source, which must itself implement
 * TupleFiller. Results are cached in a HashMap keyed by id, so the lookup runs at most once per
 * successfully resolved id.
 */
package com.gallavio.client.source;

import com.gallavio.sync.SyncSource;

import java.util.HashMap;

public class TypedTupleFillerFactory implements TupleFillerFactory {

    private final HashMap<String, TupleFiller> cache = new HashMap<String, TupleFiller>();
    private final SourcePluginManager sourcePluginManager;

    public TypedTupleFillerFactory(SourcePluginManager sourcePluginManager) {
        this.sourcePluginManager = sourcePluginManager;
    }

    public TupleFiller createTupleFiller(String sourceId) {
        TupleFiller tupleFiller;
        if(!cache.containsKey(sourceId)) {
            tupleFiller = getTupleFiller(sourceId);
            cache.put(sourceId, tupleFiller);
        } else {
            tupleFiller = cache.get(sourceId);
        }
        return tupleFiller;
    }

    /**
     * An unknown id makes getSource return null, so getSyncSource throws NullPointerException. A
     * sync source that is not a TupleFiller raises IllegalArgumentException. In both cases nothing
     * is cached.
     */
    private TupleFiller getTupleFiller(String sourceId) {
        SourcePlugin source = sourcePluginManager.getSource(sourceId);
        SyncSource syncSource = source.getSyncSource();
        if(!(syncSource instanceof TupleFiller)) {
            throw new IllegalArgumentException("cannot find TupleFiller for type: " + sourceId);
        }        
        return (TupleFiller)syncSource;
    }
}
