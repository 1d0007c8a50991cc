/*
 * Shows one notification when a cloud service has not imported the picture source. trigger logs
 * and then runs the check, which walks the cloud services from ServicesUtils and asks each whether
 * the picture plugin's remote URI is imported. The first service that answers no triggers the
 * inherited showNotification, and onShowNotification supplies the my-connections notification.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.util.Log;

import java.util.Vector;

public class UnconnectedServiceNotifier extends NotificationProvider {
    private static final String TAG_LOG = UnconnectedServiceNotifier.class.getSimpleName();

    public UnconnectedServiceNotifier(Controller controller) {
        super(controller);
    }

    /**
     * Checks the cloud services and shows a notification if any of them
     * has not imported the picture source.
     */
    @Override
    public void trigger() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Triggering connection check for all cloud services");
        }
        checkConnectedServices();
    }

    private void checkConnectedServices() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "check connected services");
        }
        Vector<Service> cloudServices = ServicesUtils.getCloudServices(controller);
        // Ensures that only the first unimported service raises a notification; later services are
        // still checked but show nothing more.
        boolean notificationAlreadyShown = false;
        for (Service cloudService : cloudServices) {
            if (!isServicePictureSourcesImported(cloudService) && !notificationAlreadyShown) {
                showNotification();
                notificationAlreadyShown = true;
            }
        }
    }

    /**
     * Looks up the picture source plugin on each call and passes its sync source's remote URI to
     * the service; a null service counts as not imported, so it also leads to a notification.
     */
    private boolean isServicePictureSourcesImported(Service service) {
        // 16 is the id of the picture source plugin
        SourcePlugin sourcePluginPicture = controller.getSourcePluginManager().getSourcePlugin(SourcePluginManager.PICTURES_ID);
        return service != null ? service.getIsSourceImported(sourcePluginPicture.getSyncSource().getConfig().getRemoteUri()) : false;
    }

    @Override
    protected void onShowNotification() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Showing unconnected service notification");
        }
        // A new NotificationController is built for each notification, bound to this provider's
        // controller.
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationMyConnections();
    }
}
