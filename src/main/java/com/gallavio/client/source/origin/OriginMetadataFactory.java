package com.gallavio.client.source.origin;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.origin.dropbox.DropboxMetadata;
import com.gallavio.client.source.origin.facebook.FacebookMetadata;

import java.util.HashMap;

/**
 * Factory that creates metadata origin instances
 */
public class OriginMetadataFactory {

    /**
     * Maps an origin alias to the generator for its OriginMetadata. It is filled once when the
     * class loads and is not changed after that.
     */
    private static HashMap<String, OriginMetadataGenerator> generators = new HashMap<String, OriginMetadataGenerator>();

    static {
        // The Facebook alias is a literal here, while Dropbox uses its class constant. Both keys
        // must match the origin strings passed to createOriginMetadata.
        generators.put("facebook", new FacebookOriginMetadataGenerator());
    	generators.put(DropboxMetadata.DROPBOX_ALIAS, new DropboxOriginMetadataGenerator());
    }

    private interface OriginMetadataGenerator {
        public OriginMetadata createOriginMetadata(SourcePlugin sourcePlugin);
    }

    private static class FacebookOriginMetadataGenerator implements OriginMetadataGenerator {
        public OriginMetadata createOriginMetadata(SourcePlugin sourcePlugin) {
            return new FacebookMetadata(sourcePlugin);
        }
    }

    private static class DropboxOriginMetadataGenerator implements OriginMetadataGenerator {
        public OriginMetadata createOriginMetadata(SourcePlugin sourcePlugin) {
            return new DropboxMetadata(sourcePlugin);
        }
    }

    /**
     * @param alias the alias of the origin for which to create the corresponding metadata
     * @return the OriginMetadata for given alias, null if non existing alias
     */
    public static OriginMetadata createOriginMetadata(String alias, SourcePlugin sourcePlugin) {
        // Each call builds a new instance, so two calls for one alias give two separate objects.
        // An unknown or null alias returns null.
        return generators.containsKey(alias) ? generators.get(alias).createOriginMetadata(sourcePlugin) : null;
    }        
}
