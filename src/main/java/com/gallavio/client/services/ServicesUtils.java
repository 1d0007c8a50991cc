package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Static helpers for finding services through the Controller's ExternalServices.
 */
public class ServicesUtils {
    private static final String TAG_LOG = ServicesUtils.class.getSimpleName();

    /**
     * Check if a service has a connection error and at least one source import is enabled
     *
     * @param service
     * @return true if there is a connection error and at least one source import has been enabled
     */
    public static boolean getServiceHasConnectionErrorAndImportEnabled(Service service) {
        boolean result = false;

        // A null service, or one without a connection error, gives false without looking at its
        // sources.
        if (service != null && service.getHasConnectionError()) {

            // getImportedSources never returns null, so the null test below is only a defensive
            // check.
            Vector<String> importedSources = service.getImportedSources();

            if (importedSources != null && !importedSources.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Get the facebook service
     *
     * @param controller
     * @return the facebook service
     */
    public static Service getFacebookService(Controller controller) {
        return getService("facebook", controller);
    }

    /**
     * Get the dropbox service
     *
     * @param controller
     * @return the dropbox service
     */
    public static Service getDropboxService(Controller controller) {
        return getService("dropbox", controller);
    }

    /**
     * Get the instagram service
     *
     * @param controller
     * @return the instagram service
     */
    public static Service getInstagramService(Controller controller) {
        return getService("instagram", controller);
    }

    /**
     * Get the service with name serviceName
     *
     * @param serviceName
     * @param controller
     * @return the service with name serviceName if found, null otherwise
     */
    public static Service getService(String serviceName, Controller controller) {
        // Returns null when the controller has no ExternalServices or the name is unknown. The
        // controller itself must not be null.
        ExternalServices eServices = controller.getExternalServices();
        Service service = null;
        if (eServices != null) {
            service = eServices.getService(serviceName);
        }

        return service;
    }

    /**
     * Get the cloud services which are supported by the active source plugins
     *
     * @param controller
     * @return Vector of Service
     */
    public static Vector<Service> getCloudServices(Controller controller) {
        // Unlike getService, this does not check eServices for null. It requires ExternalServices
        // to be present.
        ExternalServices eServices = controller.getExternalServices();
        Vector<Service> services = eServices.getAllServices();
        Vector<Service> cloudServices = new Vector<Service>();

        if (services != null) {
            for (Service service : services) {
                if (isServiceSupportedBySources(service, controller)) {
                    cloudServices.add(service);
                }
            }
        }
        return cloudServices;
    }

    /**
     * Check if a service is supported by source plugins
     *
     * @param service
     * @param controller
     * @return true if service is supported
     */
    private static boolean isServiceSupportedBySources(Service service, Controller controller) {
        boolean result = false;
        // The enabled-and-working plugins are fetched again for each service checked.
        Enumeration<SourcePlugin> plugins = controller.getSourcePluginManager().getEnabledAndWorkingSources();

        while(plugins.hasMoreElements()) {
            SourcePlugin plugin = plugins.nextElement();
            // A service counts as cloud when any enabled plugin lists its service name among its
            // supported origins.
            if (plugin.getSupportedOrigins().contains(service.getServiceName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check if at least one source is enabled for import for each cloud service
     *
     * @param controller Instance of controller
     * @return returns false if a cloud service has no source enabled for import, true otherwise
     */
    public static boolean checkServiceWithImportedSource(Controller controller) {
        // Starts as true, so an empty set of cloud services yields true.
        boolean result = true;
        Vector<Service> cloudServices = getCloudServices(controller);

        for (Service cloudService : cloudServices) {
            Vector<String> importedSources = cloudService.getImportedSources();
            // Overwritten on every pass; the loop stops at the first service with no imported
            // source, so that false is what is returned.
            result = importedSources != null && !importedSources.isEmpty();
            
            if (!result) {
                break;
            }
        }
        return result;
    }
}
