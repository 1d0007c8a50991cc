package com.gallavio.client.source;

/**
 * The platform's link between a source plugin and the external applications that handle its
 * items. Created by SourcePlugin.createExternalAppManager().
 */
public interface ExternalAppManager {
}
