/*
 * Drives the creation of an album on an external service from the send-item screen.
 * startCreationAlbum stores the privacy and attributes, shows a progress dialog, and runs a
 * CreateExternalServiceAlbumTask on a new thread. The task calls back the inner listener, which
 * dismisses the dialog and, on success, adds the new album to the screen as the default.
 * progressId is the shared state linking the dialog that is shown to the one dismissed. The
 * controller also answers whether an attribute is among the service's important or required
 * fields.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.Album;
import com.gallavio.client.services.ExternalServiceUtils;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.util.HashMap;

/**
 * Controller for the Create External Service Album Screen
 *
 */
public class CreateExternalServiceAlbumController {

    private static final String TAG_LOG = CreateExternalServiceAlbumController.class.getSimpleName();

    private SendItemScreen screen;
    private Service service;
    private String albumPrivacy;
    private HashMap<String, String> albumAttributes;
    private DisplayManager displayManager;
    private SapiHandler sapiHandler;
    /**
     * Holds -1 until a progress dialog is shown; the listener later dismisses the dialog with this
     * id.
     */
    private int progressId = -1;
    private Controller controller;
    /**
     * Constructor for the CreateExternalServiceScreen
     *
     * @param controller the controller associated with this screen controller.
     * @param service the service the album is created at
     *
     * @param screen the screen associated with this screen controller.
     */
    public CreateExternalServiceAlbumController(Controller controller, Service service, SendItemScreen screen) {
        this.controller = controller;
        this.service = service;
        this.screen = screen;
        // The display manager is taken from the main controller here, and setDisplayManager can
        // replace it afterwards.
        this.setDisplayManager(controller.getDisplayManager());
    }

    public void startCreationAlbum(String albumPrivacy, HashMap<String, String> albumAttributes) {
        this.albumPrivacy = albumPrivacy;
        this.albumAttributes = albumAttributes;

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Starting dialog");
        }
        // progressId is assigned before the worker thread starts, so the listener always sees the
        // id of this dialog when it dismisses it.
        progressId = displayManager.showProgressDialog(screen,controller.getLocalization().getLanguage("message_please_wait"));

        // The task runs on its own thread so the caller is not blocked by the network request. As
        // a result, finishedCreation also runs on this worker thread, not on the caller's.
        Thread albumTask = new Thread(new Runnable() {
            public void run() {
                AlbumCreationListener listener = new AlbumCreationListener();
                CreateExternalServiceAlbumTask task = new CreateExternalServiceAlbumTask(albumPrivacy, albumAttributes, listener, service, controller.getConfiguration());
                task.run();
            }
        });
        albumTask.start();
    }


    class AlbumCreationListener {
        AlbumCreationListener() {}

        /**
         * Notification that the album creation finished
         */
        public void finishedCreation(boolean hadErrors, JSONObject response) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Finishing dialog "+progressId);
            }
            displayManager.dismissProgressDialog(screen, progressId);

            // An album is added only when the task reported no errors, a response exists, and its
            // "id" is not "-1". Its names are derived from the same attributes that were sent.
            if(!hadErrors && response != null)
            {
                String albumId = response.optString("id");
                if(!albumId.equals("-1"))
                {
                    Album album = new Album(albumId, ExternalServiceUtils.getSAPINamesFromAttributes(albumAttributes), albumPrivacy);
                    screen.addAlbumAndMarkAsDefault(album);
                }
            }
        }
    }


    /**
     * Returns true only when the attribute is a key in the map of important fields for this
     * service.
     */
    public boolean getImportantFieldsFromService(String attribute)
    {
        return ExternalServiceUtils.getImportantFieldsFromService(service).containsKey(attribute);
    }

    public boolean isFieldRequired(String attribute)
    {
        return ExternalServiceUtils.isFieldRequired(ExternalServiceUtils.getImportantFieldsFromService(service), attribute);

    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }


}
