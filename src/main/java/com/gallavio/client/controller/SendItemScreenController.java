/*
 * Drives the screen that sends a set of media items to an external service. sendItemsToService
 * stores the items, source plugin, service and optional label, then asks the display manager to
 * show the screen. The screen must be attached through setScreen before initScreen fills in the
 * title, account info, selectors and at most 25 thumbnails. Albums come either from the service's
 * last used album or from a background RefreshAlbumsThread that shows a cancellable progress
 * dialog. sendItems checks connectivity and, for "mms" and "mail", the typed recipients;
 * commitItemsToService then reads the user's choices and hands them to UploadAndShareTrigger on a
 * new thread.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Album;
import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServiceUtils;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SendItemScreenController {

    public static final String FACE_DETECTED_EXTRA = "face_detected";

    private static final String TAG_LOG = SendItemScreenController.class.getSimpleName();
    /**
     * Shared empty vector passed to the upload trigger as the recipient list for every service
     * except "mail".
     */
    private static final Vector NO_RECIPIENTS = new Vector();

    /**
     * Services that sendItems commits directly, with no recipient check; matched against
     * getServiceName by exact, case-sensitive equality.
     */
    public static final String[] SENT_TO_SERVICES = new String[]{"facebook", "youtube", "twitter", "flickr", "picasa"};
    /**
     * Services that need at least one recipient typed or picked before sendItems commits.
     */
    public static final String[] SHARE_VIA_SERVICES = new String[]{"mms", "mail"};

    private Service service;
    private SourcePlugin sourcePlugin;
    /**
     * Set by sendItemsToService and read by screen setup, thumbnail loading and commit; its size
     * feeds the localized item counts.
     */
    private Vector<Long> itemsIds;
    /**
     * Non-null only while a label is being shared; it switches the context and sending messages
     * and is forwarded to the upload trigger.
     */
    private Label label;
    protected Controller controller;
    /**
     * Raw vector of Album objects shown in the selector; the refresh thread replaces it from its
     * own thread.
     */
    private Vector albums;
    private Album defaultAlbum;
    /**
     * Kept across initScreen calls so a privacy chosen through updateDefaultPrivacy survives a
     * re-init; it is read from the service only while still null.
     */
    private String defaultPrivacy;

    protected Configuration configuration;
    protected SendItemScreen screen;
    protected DisplayManager displayManager;
    protected Localization localization;
    ExternalServiceHandler serviceHandler;

    /**
     * Most recently started refresh; initScreen deprecates its callback before rebuilding the
     * screen.
     */
    private RefreshAlbumsThread refreshAlbumsThread;
    private UploadAndShareTrigger uploadAndShareTrigger;

    /**
     * Caps the ids looked up for thumbnails; for example 40 items show the first 25 thumbnails
     * while the full count of 40 is still passed to the screen.
     */
    private final int MAX_THUMBNAILS_TO_SHOW = 25;

    /**
     * Candidate contacts for the recipient field; cleared on every initScreen and after a
     * share-via send.
     */
    private Vector serviceRecipients = new Vector();
    /**
     * Comma-separated names from the recipient text field, matched against contact names by
     * getRecipientsToSend.
     */
    private String recipientText = "";
    /**
     * Contacts chosen as recipients; setRecipient adds an entry only when an equal one is not
     * already present.
     */
    private Vector<ContactShareViaService> recipients = new Vector<ContactShareViaService>();

    /**
     * Classes used to execute the task 'bind remote' to load the remote
     * thumbnails
     */
    private final BlockingQueue<Runnable> bindRemoteThumbnailsQueue;
    /**
     * Six core and six maximum threads with an unbounded queue, so at most six remote thumbnail
     * fetches run at once and the rest wait in order. A zero keep-alive only affects threads above
     * the core size, so these six stay alive.
     */
    private final Executor bindRemoteThumbnailsExecutor;

    /**
     * Action bar item ids used with this screen.
     */
    protected static class ActionBarIds {
        public static final int DONE = 1;
    }

    /**
     * The service handler is built before the trigger because UploadAndShareTrigger takes it as a
     * constructor argument.
     */
    public SendItemScreenController(Controller controller, TaskExecutor taskExecutor,
            int sendTaskPriority, int sendTaskType) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        // Because this factory runs inside the constructor, a subclass override executes before
        // the subclass's own field initializers.
        serviceHandler = createExternalServiceHandler(controller, taskExecutor, sendTaskPriority, sendTaskType);
        uploadAndShareTrigger = new UploadAndShareTrigger(controller, serviceHandler);

        bindRemoteThumbnailsQueue = new LinkedBlockingQueue<Runnable>();
        // Thread.NORM_PRIORITY is 5, so the pool threads run at priority 10, the highest value
        // Thread.setPriority accepts.
        bindRemoteThumbnailsExecutor = new ThreadPoolExecutor(6 /* min threads */,
                6 /* max threads */, 0 /* keep-alive time */,
                TimeUnit.MILLISECONDS, bindRemoteThumbnailsQueue,
                new PriorityThreadFactory(Thread.NORM_PRIORITY + 5));

    }

    public Vector<Long> getItemsIds() {
        return itemsIds;
    }

    /**
     * Overridable hook for supplying a different ExternalServiceHandler.
     */
    protected ExternalServiceHandler createExternalServiceHandler(Controller controller,
            TaskExecutor taskExecutor, int sendTaskPriority, int sendTaskType) {
        return new ExternalServiceHandler(controller, taskExecutor, sendTaskPriority, sendTaskType);
    }

    /**
     * Label sharing is keyed only on whether a label was passed to sendItemsToService.
     */
    public boolean isLabelSharing() {
        return label != null;
    }

    /**
     * Initialize the screen with all the information about the file provided
     * and displays it. Then it lets the user pick the category, privacy and
     * description to associate with the Service and finally it starts the upload
     * and publish of the file to the service.
     *
     * @param itemsIds
     * @param sourcePlugin
     * @param service
     */
    public void sendItemsToService(Vector<Long> itemsIds, SourcePlugin sourcePlugin, Service service) {
        sendItemsToService(itemsIds, sourcePlugin, service, null);
    }

    /**
     * Only stores the request and shows the screen; the actual UI setup happens later in
     * initScreen. If showing the screen throws, the generic error message is shown through
     * sendItemsFailed(false).
     */
    public void sendItemsToService(Vector<Long> itemsIds, SourcePlugin sourcePlugin, Service service, Label label) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sendItemsToService");
        }
        this.service = service;
        this.sourcePlugin = sourcePlugin;
        this.itemsIds = itemsIds;
        this.label = label;

        try {
            displayManager.showScreen(Controller.SEND_ITEM_SCREEN_ID);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to show send item screen");
            sendItemsFailed(false);
        }
    }

    /**
     * Reads album, privacy, attributes and recipients on the calling thread, before the screen is
     * hidden below. For "mail" the recipients are reduced to unique valid addresses; every other
     * service gets NO_RECIPIENTS.
     */
    protected void commitItemsToService() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "commitItemsToService");
        }
        final Album album = screen.getSelectedAlbum();
        final String privacy = screen.getSelectedPrivacy();
        final Vector<String> itemAttributesAvailable = service.getSupportedItemAttributes();
        final Vector itemAttributes = getItemAttributes(itemAttributesAvailable);
        final Vector recipients = service.getServiceName().equals("mail") ? getRecipientsShareViaContact(getRecipients()) : NO_RECIPIENTS;

        // The upload runs on its own thread, so the sending message and hiding the screen happen
        // right away without waiting for the upload to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The 0 argument is passed as a fixed value to the trigger's start call.
                uploadAndShareTrigger.start(itemsIds, service, album, itemAttributes, privacy, recipients, 0, sourcePlugin, label);
            }
        }).start();

        showSendingMessage();
        displayManager.hideScreen(screen);
    }

    /**
     * Label sharing shows the label name in the message; otherwise the message carries the item
     * count for the source.
     */
    private void showSendingMessage() {
        String message;

        if (isLabelSharing()) {
            message = localization.getLanguageWithSource("share_label_sending_message", sourcePlugin.getTag());
            // The ${ALBUM_NAME} placeholder in the localized text is replaced with the label's
            // name.
            message = StringUtil.replaceAll(message, "${ALBUM_NAME}", label.getName());
        } else {
            message = localization.getLanguageWithNumber("share_via_sending_message", sourcePlugin.getTag(), itemsIds.size());
        }

        displayManager.showMessage(screen, message);
    }

    /**
     * Initialize the screen with all the information about the service and the
     * source data. If firstStartOfScreen is true this method loads the default
     * album and privacy from the client configuration otherwise it loads the
     * values modified by the user.
     *
     * @param firstStartOfScreen
     */
    public void initScreen(boolean firstStartOfScreen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initScreen");
        }
        // Stale contact candidates from an earlier showing are dropped first.
        getServiceRecipients().clear();

        // Marks the earlier refresh as deprecated so its callback gets deprecated=true. The thread
        // itself keeps running and can still update albums when it finishes.
        if (refreshAlbumsThread != null) {
            refreshAlbumsThread.deprecateCallback();
        }

        // Static parts of the screen are built first; only album data is handled below.
        initBasicScreen(firstStartOfScreen);

        // On first start, a last used album with both an id and a name is shown as the only
        // choice, with no network call. Otherwise the albums are fetched, and cancelling that
        // fetch closes the screen. On later starts, the albums kept from before are shown again.
        if (firstStartOfScreen && service.getHasAlbums()) {
            defaultAlbum = service.getLastUsedAlbum();
            if (defaultAlbum == null || StringUtil.isNullOrEmpty(defaultAlbum.getId())
                    || StringUtil.isNullOrEmpty(defaultAlbum.getName())) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Default album is null. Load albums information from the server");
                }
                refreshAlbumsInformation(null, true);
            } else {
                albums = new Vector();
                albums.add(defaultAlbum);
                updateAlbums(true);
            }
        } else {
            updateAlbums(true);
        }
    }

    /**
     * This method retrieves the list of albums avaialble in the service. For
     * some of the connectors the list has to be retrieved from the server, for
     * others listing albums requires a process that could take time. This
     * method executes this process asynchronously and calls the callback when
     * data retrieval completes.
     *
     * @param callback
     * @param closeScreenOnCancel refresh is to reflect a change in user
     * credentials or settings so if the user cancels the refresh the screen
     * must be dismissed
     */
    public void refreshAlbumsInformation(RefreshCompletedCallback callback, boolean closeScreenOnCancel) {
        // Replaces the reference without stopping any earlier thread, so two refreshes can overlap
        // and both write albums.
        this.refreshAlbumsThread = new RefreshAlbumsThread(callback, closeScreenOnCancel);
        this.refreshAlbumsThread.start();
    }

    /**
     * Only updates the field; the selector picks it up on the next updateAlbums call.
     */
    public void updateDefaultAlbum(Album album) {
        defaultAlbum = album;
    }

    public void updateDefaultPrivacy(String privacy) {
        defaultPrivacy = privacy;

        // Sync the latest used privacy to the local options and the remote configuration
        // options via the service object
        service.setLastUsedItemPrivacyType(privacy);
    }

    /**
     * Builds title, account info, terms, input fields, selectors and thumbnails from the current
     * service and source plugin.
     */
    private void initBasicScreen(boolean reloadContent) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initBasicScreen: " + reloadContent);
        }
        String title;
        String accountInfo;

        // Three cases by service name: "mms", "mail", and every other service, which gets a
        // generic title and account info including the account name.
        if (service.getServiceName().equals("mms")) {
            title = localization.getLanguage("share_option_share_via_mms");
            accountInfo = localization.getLanguage("senditem_to_recipient_tapmessage");
        } else if (service.getServiceName().equals("mail")) {
            title = localization.getLanguage("share_option_share_via_email");

            // For mail, label sharing uses a context message; otherwise the message states how
            // many items go to recipients.
            if (isLabelSharing()) {
                accountInfo = localization.getLanguageWithSource("share_label_context_message", sourcePlugin.getTag());
                accountInfo = StringUtil.replaceAll(accountInfo, "${SERVICE_NAME}", service.getDisplayName());
            } else {
                accountInfo = localization.getLanguageWithNumber("send_item_account_info_recipients",
                        sourcePlugin.getTag(), itemsIds.size());
                accountInfo = StringUtil.replaceAll(accountInfo, "${SERVICE_NAME}", service.getDisplayName());
            }
        } else {
            title = localization.getLanguage("share_option_share_to_service");
            title = StringUtil.replaceAll(title, "${SERVICE_NAME}", service.getDisplayName());

            accountInfo = localization.getLanguageWithNumber("send_item_account_info", sourcePlugin.getTag(), itemsIds.size());
            accountInfo = StringUtil.replaceAll(accountInfo, "${ACCOUNT_NAME}", service.getAccountName());
            accountInfo = StringUtil.replaceAll(accountInfo, "${SERVICE_NAME}", service.getDisplayName());
        }

        screen.setTitle(title);
        screen.setAccountInfo(accountInfo, service.getServiceName());

        // The terms text embeds the localized "terms of use" phrase, and the same phrase plus the
        // customization URL are given to the screen to build the link.
        String terms = localization.getLanguageWithSource("send_item_terms", sourcePlugin.getTag());
        terms = StringUtil.replaceAll(terms, "${TERMS_OF_USE}", localization
                .getLanguage("send_item_terms_of_use"));
        screen.setTermsInfo(terms, localization.getLanguage("send_item_terms_of_use"), this.controller
                .getCustomization().getTermsAndConditionsUrl());

        // "mms" and "mail" get a recipient field; mail also gets a subject, and every service
        // except mail gets a description field.
        if (service.getServiceName().equals("mms")) {
            screen.addToRecipient("mms");
        }

        if (service.getServiceName().equals("mail")) {
            screen.addToRecipient("mail");
            screen.addSubject(sourcePlugin, itemsIds.size());
        }

        if (!service.getServiceName().equals("mail")) {
            screen.addDescription();
        }

        /*
         * For facebook it is supported only to make a public album hence the
         * album selection is not added to UI
         */
        if (service.getHasAlbums() &&
                !(service.getServiceName().equals("facebook") && (sourcePlugin.getId() == SourcePluginManager.VIDEOS_ID))) {
            screen.addAlbumSelector();
        }

        // The privacy preset comes from the service only when no choice is held yet, keeping the
        // user's pick across re-inits.
        if (service.getHasPrivacy()) {
            if (defaultPrivacy == null) {
                defaultPrivacy = service.getLastUsedItemPrivacyType();
            }
            screen.addPrivacySelector(service.getItemPrivacyTypes(), defaultPrivacy);
        }

        // Show at most MAX_THUMBNAILS_TO_SHOW items
        Vector<Long> itemsIdsToDisplay;
        // subList returns a view, so it is copied into a new vector before use.
        if (itemsIds.size() > MAX_THUMBNAILS_TO_SHOW) {
            itemsIdsToDisplay = new Vector(itemsIds.subList(0, MAX_THUMBNAILS_TO_SHOW));
        } else {
            itemsIdsToDisplay = new Vector(itemsIds);
        }
        // Loads metadata rows for the displayed ids together with the creation_date column index;
        // getColIndexOrThrow throws if the table has no such column.
        final Vector<Tuple> itemsTuples = MediaMetadataUtils.retrieveItemsTuples(itemsIdsToDisplay,
                sourcePlugin.getMetadataTable(), sourcePlugin.getMetadataTable().getColIndexOrThrow("creation_date"), true);

        // Passes the full item count alongside the at most 25 tuples.
        screen.addItemsThumbnails(itemsTuples, itemsIds.size());
    }

    /**
     * The flag is not read here; initScreen passes true and the refresh thread passes false, so
     * overriding subclasses can tell the two apart.
     */
    protected void updateAlbums(boolean fromUI) {
        screen.updateAlbums(albums, defaultAlbum);
    }

    /**
     * Id of the progress dialog of the refresh process.
     */
    private static int pDialogId = -1;

    protected void showProgressDialog(String message, Runnable onCancelAction) {
        pDialogId = displayManager.showProgressDialog(screen, message, onCancelAction);
    }

    /**
     * Resetting to -1 makes a second call a no-op.
     */
    protected void hideProgressDialog() {
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }

    public void showNoMailForSelectedContact() {
        String message = localization.getLanguage("share_via_email_recipient_without_email_in_address_book");
        displayManager.showMessage(screen, message);
    }

    /**
     * Expects a non-empty list, since it reads element 0 for the name and preselects index 0; an
     * empty vector throws.
     */
    public void setRecipientFromEmailsOfSelectedContact(Vector<ContactShareViaService> contactShareViaServices) {
        String message = contactShareViaServices.get(0).getName()+" have multiple Email, please choose which to import:";
        String okButtonLabel = localization.getLanguage("dialog_continue");
        String cancelButtonLabel = localization.getLanguage("dialog_cancel");

        int choicesCount = contactShareViaServices.size();
        String[] choices = new String[choicesCount];
        boolean[] checkedChoices = new boolean[choicesCount];

        // Each choice shows the contact entry's attribute, its email address.
        for (int i=0; i<contactShareViaServices.size(); i++) {
            ContactShareViaService contact = contactShareViaServices.get(i);
            choices[i]=contact.getAttribute();
        }

        //Preselect first mail
        checkedChoices[0]=true;

        // The listener gets the same checkedChoices array the dialog uses, so toggles update it in
        // place and the positive button reads the final state.
        DisplayManager.MultipleSelectionClickListener listener = new ContactEmailsClickListener(checkedChoices, contactShareViaServices, screen);

        displayManager.promptMultiChoiceSelection(screen, message, okButtonLabel, cancelButtonLabel, choices, checkedChoices, listener);
    }

    /**
     * Creates a ThumbnailView to display the item.
     * @param itemTuple The item tuple to display.
     * @return The created ThumbnailView.
     */
    public ThumbnailView createThumbnailView(Tuple itemTuple) {
        // Builds a summary view with marks off. A local thumbnail is set at once, an available
        // remote one is fetched on the pool, and otherwise the view is left without a thumbnail.
        ThumbnailView thumbView = sourcePlugin.getThumbnailViewFactory().createSummaryThumbnailView(screen);
        thumbView.setMarksEnabled(false);
        thumbView.setItemMetadata(itemTuple);

        // The cast throws ClassCastException if the source's sync source is not a SapiSyncSource.
        ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(
                (SapiSyncSource)getSource().getSyncSource(), controller);
        ThumbnailsProvider.ThumbnailInfo thumbnailInfo = thumbnailsProvider.getLocalThumbnail(itemTuple);

        if (thumbnailInfo != null) {
            if (thumbnailInfo.localPath != null) {
                thumbView.setThumbnailPath(thumbnailInfo.localPath, null);
            } else if (thumbnailInfo.remoteThumbnailAvailable){
                // The fetch runs on the pool, so this method returns before the remote thumbnail
                // arrives.
                BindRemoteTask bindRemoteTask = new BindRemoteTask(thumbView, itemTuple,
                        sourcePlugin.getMetadataTable(), thumbnailsProvider);
                bindRemoteThumbnailsExecutor.execute(bindRemoteTask);
            }
        }
        return thumbView;
    }

    /**
     * Called when an album refresh ends, whether it succeeded or failed; deprecated is true if
     * initScreen ran again meanwhile.
     */
    public interface RefreshCompletedCallback {

        public void refreshCompleted(boolean deprecated);
    }

    /**
     * Loads the service albums off the UI thread while a progress dialog is shown.
     */
    private class RefreshAlbumsThread extends Thread {

        private final String TAG_LOG = RefreshAlbumsThread.class.getSimpleName();
        /**
         * Guards deprecated and the callback call, so deprecateCallback cannot change the flag
         * while the callback runs.
         */
        private final Object callbackLock = new Object();
        private RefreshCompletedCallback callback;
        private boolean closeScreenOncancel;
        /**
         * Set by the dialog's cancel action; it suppresses the UI updates and the callback, but
         * the network call still runs to completion.
         */
        private boolean cancelled = false;
        private boolean deprecated = false;

        public RefreshAlbumsThread(RefreshCompletedCallback callback, boolean closeScreenOncancel) {
            this.callback = callback;
            this.closeScreenOncancel = closeScreenOncancel;
        }

        /**
         * The albums are cleared before loading, so a failure leaves an empty list. The default
         * album is the fetched album whose id equals the last used album's id; if several share
         * that id, the last one wins.
         */
        @Override
        public void run() {
            String lastUsedAlbumId = null;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Refreshing albums information");
            }

            albums = new Vector();
            defaultAlbum = null;
            try {
                reloadAlbumsStarted();

                // Blocking call that fetches the albums.
                albums = serviceHandler.getServiceAlbums(service);
                Album lastAlbum = service.getLastUsedAlbum();
                if (lastAlbum != null) {
                    lastUsedAlbumId = lastAlbum.getId();
                }
                if (lastUsedAlbumId != null) {
                    for (int i = 0; i < albums.size(); ++i) {
                        Album album = (Album) albums.get(i);
                        if (lastUsedAlbumId.equals(album.getId())) {
                            defaultAlbum = album;
                        }
                    }
                }
                reloadAlbumsSucceded();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve albums from the server", ex);
                // An IOException leads to the network error message; any other exception leads to
                // the generic one.
                reloadAlbumsFailed(ex instanceof IOException);
            } finally {
                // Runs after both success and failure, so a callback that was not cancelled always
                // hears about the end of the refresh.
                synchronized (callbackLock) {
                    if (callback != null && !cancelled) {
                        callback.refreshCompleted(deprecated);
                    }
                }
            }
        }

        /**
         * This method marks the current callback as deprecated, so that when
         * it is called it receives deprecated set to true. This method must be
         * called before uninitializing SendItemScreenController and showing it
         * again.
         */
        public void deprecateCallback() {
            synchronized (callbackLock) {
                deprecated = true;
            }
        }

        private void reloadAlbumsStarted() {
            Runnable onCancelAction = new Runnable() {
                @Override
                public void run() {
                    // Cancelling does not interrupt the thread; it only marks the outcome to be
                    // ignored and, if requested, closes the screen.
                    cancelled = true;
                    if (closeScreenOncancel) {
                        displayManager.hideScreen(screen);
                    }
                }
            };
            String message = localization.getLanguage("message_please_wait");
            showProgressDialog(message, onCancelAction);
        }

        /**
         * When not cancelled, closes the dialog, shows the error and hides the screen.
         */
        private void reloadAlbumsFailed(boolean networkError) {
            if (!cancelled) {
                hideProgressDialog();
                sendItemsFailed(networkError);
            }
        }

        /**
         * When not cancelled, closes the dialog and pushes the new albums and default album to the
         * screen.
         */
        private void reloadAlbumsSucceded() {
            if (!cancelled) {
                hideProgressDialog();
                updateAlbums(false);
            }
        }
    };

    /**
     * Must be called before initScreen and the other methods that touch the screen.
     */
    public void setScreen(SendItemScreen screen) {
        this.screen = screen;
    }

    /**
     * Shows a network or generic error naming the service, then closes the screen.
     */
    private void sendItemsFailed(boolean networkError) {
        String message;
        if (networkError) {
            message = localization.getLanguage("send_item_network_error_message");
        } else {
            message = localization.getLanguage("send_item_generic_error_message");
        }
        message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());

        displayManager.showMessage(screen, message);
        displayManager.hideScreen(screen);
    }

    /*
     * Create the right elements for both item's title and description. In fact
     * their use is quite strange and it depends on the service
     */
    private Vector<String> getItemAttributes(Vector<String> itemAttributesAvailable) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "itemAttributesAvailable for this service: " +
                    itemAttributesAvailable.toString());
        }
        Vector<String> committedItemAttributes = new Vector<String>();
        for (int j = 0; j < itemAttributesAvailable.size(); j++) {
            if (itemAttributesAvailable.elementAt(j).equals("title")) {
                if (service.getServiceName().equals("mail")) {
                    committedItemAttributes.addElement(screen.getSubject());
                } else if (service.getServiceName().equals("facebook")) {
                    committedItemAttributes.addElement(screen.getDescription());
                } else {
                    // Services other than mail and facebook get an empty title.
                    committedItemAttributes.addElement("");
                }
            }
            if (itemAttributesAvailable.elementAt(j).equals("description")) {
                if (service.getServiceName().equals("mail")) {
                    committedItemAttributes.addElement("bodyPlaceholder");
                } else {
                    committedItemAttributes.addElement(screen.getDescription());
                }
            }
            if (itemAttributesAvailable.elementAt(j).equals("tags")) {
            }
            if (itemAttributesAvailable.elementAt(j).equals("safety_level")) {
            }
            if (itemAttributesAvailable.elementAt(j).equals("content_type")) {
            }
            if (itemAttributesAvailable.elementAt(j).equals("hidden")) {
            }
            if (itemAttributesAvailable.elementAt(j).equals("location")) {
            }

            /*
             * The mail service gets a placeholder for the set id
             */
            if (itemAttributesAvailable.elementAt(j).equals("set_id")) {
                if (service.getServiceName().equals("mail")) {
                    committedItemAttributes.addElement("idPlaceholder");
                }
            }
        }
        return committedItemAttributes;
    }

    /**
     * Splits recipientText on commas and adds the attribute of every contact whose name exactly
     * equals a piece. "Ann,Bob" yields both addresses, but "Ann, Bob" does not match Bob because
     * of the leading space; duplicate names add duplicate entries.
     */
    public Vector getRecipientsToSend(Vector serviceRecipients) {

        // Allocate the resulting Vector with the same size of the original
        Vector out = new Vector(serviceRecipients.size());
        String[] names = recipientText.split(",");

        if (names.length > 0) {
            for (int j = 0; j < names.length; j++) {
                String name = names[j];
                for (int i = 0; i < serviceRecipients.size(); i++) {
                    ContactShareViaService contact = (ContactShareViaService)serviceRecipients.get(i);
                    if (name.equals(contact.getName())) {
                        out.add(contact.getAttribute());
                    }
                }
            }
        }
        return out;
    }

    public Vector getRecipientsMailToSend(String recipientsText) {

        // Convert " " or "<" or ">" character to ","
        String[] recipients = recipientsText.replaceAll("[ <>]", ",").split(",");
        Vector out = new Vector();

        if (recipients.length > 0) {
            for (int i = 0; i < recipients.length; i++) {
                String mail = recipients[i];
                // Check if the mail provided is validated
                if (StringUtil.isValidEmail(mail) && !out.contains(mail)) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "mail achived and validated: " + mail);
                    }
                    out.add(mail);
                }
            }
        }
        return out;
    }

    /**
     * Keeps each contact's attribute that StringUtil.isValidEmail accepts, dropping repeats and
     * preserving order.
     */
    public Vector getRecipientsShareViaContact(Vector<ContactShareViaService> contacts) {
        int arraySize = contacts.size();
        Vector out = new Vector();

        if (arraySize > 0) {
            for (int i = 0; i < arraySize; i++) {
                String mail = contacts.get(i).getAttribute();
                if (StringUtil.isValidEmail(mail) && !out.contains(mail)) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "mail achived and validated: " + mail);
                    }
                    out.add(mail);
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "mail not valid: " + mail);

                    }
                }
            }
        }
        return out;
    }

    public void updateRecipientText(String recipientText) {
        this.recipientText = recipientText;
    }

    /**
     * Adds the contact only when no equal entry is already held, so repeated picks do not
     * duplicate recipients.
     */
    public void setRecipient(ContactShareViaService recipient) {
        if (recipients == null) {
            recipients.add(recipient);
        } else if (!recipients.contains(recipient)) {
            recipients.add(recipient);
        }
    }

    /**
     * Adds the given contacts one by one through the single-contact overload, so duplicates are
     * filtered in input order.
     */
    public void setRecipient(Vector<ContactShareViaService> recipients) {
        if (this.recipients == null) {
            this.recipients.addAll(recipients);
        } else {
            for (int i = 1; i <= recipients.size(); i++) {
                setRecipient(recipients.get(i - 1));
            }
        }
    }

    public Vector<ContactShareViaService> getRecipients() {
        return recipients;
    }

    public Vector getServiceRecipients() {
        return serviceRecipients;
    }

    public void setServiceRecipients(Vector serviceRecipients) {
        this.serviceRecipients = serviceRecipients;
    }

    /**
     * The connection check shows a toast when offline and nothing is sent. Share-via services need
     * recipient text that passes isRecipientValid, and are committed only when the service lists
     * at least one supported attribute.
     */
    public void sendItems() {
        if (isConnectionAvailableOrDisplayMessage()) {
            if (isSentToService(service)) {
                commitItemsToService();
            }
            if (isShareViaService(service)) {
                String recipientUserInsert = screen.getToRecipients();
                screen.getSubject();

                if (StringUtil.isNullOrEmpty(recipientUserInsert)) {
                    String message = localization.getLanguage("share_via_recipient_empty");
                    displayManager.showMessage(screen, message);
                } else if (!isRecipientValid(recipientUserInsert)) {
                    String message = localization.getLanguage("share_via_recipient_wrong");
                    displayManager.showMessage(screen, message);
                } else {
                    if (service != null) {
                        if (service.getSupportedItemAttributes() != null) {
                            if (service.getSupportedItemAttributes().size() != 0) {
                                commitItemsToService();
                            }
                        }
                    }
                    // Clearing must come after commitItemsToService, which has already copied the
                    // mail addresses out of the recipient list on this thread.
                    serviceRecipients.clear();
                    getRecipients().clear();
                }
            }
        }
    }

    private boolean isConnectionAvailableOrDisplayMessage() {
        return displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"));
    }

    /**
     * Splits the input on single spaces. Each valid email token not yet held is added as a
     * recipient whose name and attribute are both the address. Every token must then equal a
     * recipient name or one word of a multi-word name; the first token that does not returns
     * false.
     */
    public boolean isRecipientValid(String recipientUserInsert) {
        boolean recipientsValidated = false;
        Vector<String> recipientsPresentsInList = new Vector<String>(getRecipients().size());

        // Copy recipients presents in current list
        // in order to compare recipientUserInsert to this vector
        for (int i = 0; i < getRecipients().size(); i++) {
            recipientsPresentsInList.add(getRecipients().get(i).getAttribute());
        }

        // A double space yields an empty token, which matches no name, so validation fails.
        String[] token = recipientUserInsert.toString().split(" ");
        for (int i = 0; i < token.length; i++) {
            // first Step check an Email address directly inserted by user

            if (StringUtil.isValidEmail(token[i])) {
                if (!recipientsPresentsInList.contains(token[i])) {
                    ContactShareViaService recipientUserManualInserted = new ContactShareViaService(token[i], token[i]);
                    setRecipient(recipientUserManualInserted);
                }
            }
            // second Step manage name inserted inside textInput
            // after split recipientUserInsert string
            Vector<String> namePresentsInList = new Vector<String>(getRecipients().size());
            for (int j = 0; j < getRecipients().size(); j++) {
                String[] nameWithSpace = getRecipients().get(j).getName().split(" ");
                if (nameWithSpace.length > 1) {
                    for (int z = 0; z < nameWithSpace.length; z++) {
                        namePresentsInList.add(nameWithSpace[z]);
                    }
                } else {
                    namePresentsInList.add(getRecipients().get(j).getName());
                }

            }
            /*
             * if name inserted inside TextInput is contained inside presents
             * recipients list
             */
            if (namePresentsInList.contains(token[i])) {
                recipientsValidated = true;
            } else {
                recipientsValidated = false;
                break;
            }
        }
        return recipientsValidated;
    }

    /**
     * Exact name match against SENT_TO_SERVICES.
     */
    private boolean isSentToService(Service s) {
        for (int i = 0; i < SENT_TO_SERVICES.length; i++) {
            if (SENT_TO_SERVICES[i].equals(s.getServiceName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact name match against SHARE_VIA_SERVICES.
     */
    private boolean isShareViaService(Service s) {
        for (int i = 0; i < SHARE_VIA_SERVICES.length; i++) {
            if (SHARE_VIA_SERVICES[i].equals(s.getServiceName())) {
                return true;
            }
        }
        return false;
    }

    public Service getService() {
        return service;
    }

    public SourcePlugin getSource() {
        return sourcePlugin;
    }

    public boolean isAlbumCreationPossible(){
        return ExternalServiceUtils.isAlbumCreationPossible(service);
    }

    /**
     * Runs on the thumbnail pool; the blocking remote fetch and setThumbnailPath both happen on
     * the worker thread.
     */
    private class BindRemoteTask implements Runnable {
        private final ThumbnailView thumbnailView;
        private final Tuple item;
        private final Table metadata;
        private final ThumbnailsProvider thumbnailsProvider;

        public BindRemoteTask(ThumbnailView thumbnailView, Tuple item,
                Table metadata, ThumbnailsProvider thumbnailsProvider) {
            this.thumbnailView = thumbnailView;
            this.item = item;
            this.metadata = metadata;
            this.thumbnailsProvider = thumbnailsProvider;
        }

        @Override
        public void run() {
            String path = thumbnailsProvider.getRemoteThumbnail(item, metadata);
            thumbnailView.setThumbnailPath(path, null);
        }
    }

    /**
     * Creates threads with a fixed priority; Thread.setPriority throws IllegalArgumentException
     * for values outside 1 to 10.
     */
    private static class PriorityThreadFactory implements ThreadFactory {

        private final int mPriority;

        public PriorityThreadFactory(int priority) {
            mPriority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(mPriority);
            return t;
        }
    }

    /**
     * Tracks checked emails in the array shared with the dialog and imports them when the positive
     * button is pressed.
     */
    private class ContactEmailsClickListener implements DisplayManager.MultipleSelectionClickListener {
        private boolean[] choices;
        private Vector<ContactShareViaService> contactEmails;
        private SendItemScreen screen;

        public ContactEmailsClickListener(boolean[] contacts, Vector<ContactShareViaService> contactEmails, SendItemScreen screen) {
            this.choices = contacts;
            this.contactEmails = contactEmails;
            this.screen = screen;
        }

        @Override
        public void onSelectionClick(Object dialog, int whichButton, boolean isChecked) {
            // whichButton is the position of the toggled item, matching the index in
            // contactEmails.
            choices[whichButton] = isChecked;
            Log.trace(TAG_LOG, "is checked?: "+isChecked);
        }

        @Override
        public void onPositiveButtonClick(Object dialog) {
            Vector<ContactShareViaService> contactsToImport = new Vector<ContactShareViaService>();
            for (int i=0; i<contactEmails.size(); i++) {
                if (choices[i]) {
                    contactsToImport.add(contactEmails.get(i));
                }
            }
            setRecipient(contactsToImport);
            screen.addChips();
        }

        /**
         * Cancelling leaves the recipients unchanged.
         */
        @Override
        public void onNegativeButtonClick(Object dialog) {}
    }
}
