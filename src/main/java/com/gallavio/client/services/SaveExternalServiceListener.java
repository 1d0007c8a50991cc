/*
 * Callback that receives a saved service and its previous version.
 */
package com.gallavio.client.services;

public interface SaveExternalServiceListener {

    void serviceSaved(Service service, Service previousService);

}
