/*
 * Prepares a native share in the background by looking up the metadata row for each item id and
 * asking the server for a landing page URL. For a single item on a plugin that supports previews,
 * it also resolves a local preview file URI, starting a download when no path is stored.
 * initComponents must run first so the listener is set and bus messages about preview downloads
 * reach receiveMessage. While a download is pending, run reports WAITING and receiveMessage later
 * reports SUCCESS. Clearing rescheduleStrategyProvider marks the task as finished; afterwards the
 * caller reads the URL, URI and error text through the getters.
 */
package com.gallavio.android.controller;

import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TaskListener;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.ItemPreviewDownloaderMessage;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.engine.SmallRescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.MessageBody;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AndroidNativeSharePreparationTask extends BasicTask implements BusMessageHandler {

    private static final String TAG_LOG = AndroidNativeSharePreparationTask.class.getSimpleName();

    private static final String PREVIEW_EXTENSION = ".jpg";

    private Vector<Long> itemIds;
    private SourcePlugin sourcePlugin;
    private Controller controller;
    private Uri itemUri = null;
    private String url;
    /**
     * Set when a preview download is started and cleared by the next preview bus message.
     * isMainTaskCompleted records that run obtained a non-empty URL, so receiveMessage knows it
     * may report success.
     */
    private boolean isWaitingPreviewDownload = false;
    private boolean isMainTaskCompleted = false;
    /**
     * -1 means no server error code has been recorded.
     */
    private int lastError = -1;
    /**
     * Null once SUCCESS has been reported; run then returns at once, and
     * getNextSuggestedRescheduleTime returns -1.
     */
    private RescheduleStrategyProvider rescheduleStrategyProvider;
    private TaskListener delegate;

    public AndroidNativeSharePreparationTask(Vector<Long> itemIds, SourcePlugin sourcePlugin, Controller controller) {
        this.itemIds = itemIds;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.rescheduleStrategyProvider = new SmallRescheduleStrategyProvider();
    }

    public void initComponents(TaskListener delegate) {
        this.delegate = delegate;
        // The handler receives preview messages for every item; receiveMessage filters them.
        BusService.registerMessageHandler(ItemPreviewDownloaderMessage.class, this);
    }

    private Uri generateUriFileList(Tuple tuple) {
        Uri itemUri = null;

        //if the preview file exists return its uri, otherwise download it
        String path = tuple.getStringField(tuple.getColIndexOrThrow("preview_path"));

        if (path.equals("")) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "We need to download the preview: id - " + itemIds.get(0) + ", metadata: " + sourcePlugin.getMetadataTable().getName());
            }
            ItemPreviewDownloader previewDownloader = sourcePlugin.createItemPreviewDownloader(tuple);
            previewDownloader.download();
            isWaitingPreviewDownload = true;
        }else {
            Uri uri = Uri.parse(path);
            File file = new File(uri.getPath());

            boolean hasRightName = true;
            if (file.exists()) {
                //make sure the preview has the expected extension before sharing it
                if (!path.endsWith(PREVIEW_EXTENSION)){
                    hasRightName = false;
                    //make the file writable so that it can be renamed
                    file.setWritable(true);
                    File newUriFileList = new File(uri.getPath() + PREVIEW_EXTENSION);
                    boolean success = file.renameTo(newUriFileList);
                    if (!success) {
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Unable to rename");
                        }
                    }else {
                        hasRightName = true;
                        file = newUriFileList;
                        // The renamed path is stored so that later shares find the file under its
                        // new name.
                        updateDB(tuple,newUriFileList.getPath());
                    }
                }

                if (hasRightName) {
                    itemUri = Uri.fromFile(file);
                }
            }
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Preview added");
            }
        }
        return itemUri;
    }

    private void updateDB(Tuple tuple,String path) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Updating item preview path: " + path);
        }

        Table table = sourcePlugin.getMetadataTable();

        Tuple newTuple = table.createNewRow(tuple.getKey());
        if (newTuple != null) {
            if (!path.startsWith("file://")) {
                path = "file://" + path;
            }

            newTuple.setField(tuple.getColIndexOrThrow("preview_path"), path);
            MediaMetadataUtils.updateItem(newTuple, table);
        }

    }

    public String getUrl() {
        return url;
    }

    public Uri getItemUri() {
        return itemUri;
    }

    @Override
    public void receiveMessage(BusMessage message) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "receiveMessage " + message);
        }

        if (message instanceof ItemPreviewDownloaderMessage) {
            ItemPreviewDownloaderMessage ipdm = (ItemPreviewDownloaderMessage) message;
            // Only a successful download for the first item id in the same metadata table sets
            // itemUri. The waiting flag below is cleared by any preview message.
            if (ipdm.isDownloadSuccessful() && itemIds.get(0).equals(ipdm.getId()) && ipdm.getMetadataName().equals(sourcePlugin.getMetadataTable().getName())) {
                String path = ipdm.getPath();

                Uri uri = Uri.parse(path);
                File file = new File(uri.getPath());
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Preview added after download");
                }
                itemUri = Uri.fromFile(file);

            }
            boolean wasWaiting = isWaitingPreviewDownload;
            isWaitingPreviewDownload = false;

            // Success is reported here only when run already found a URL while a download was
            // pending. Clearing the provider stops further retries and makes later runs return at
            // once.
            if (isMainTaskCompleted && wasWaiting) {
                rescheduleStrategyProvider = null;
                delegate.onTaskCompleted(TaskListener.Result.SUCCESS);
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }

    @Override
    public void run() {
        // SUCCESS was already reported from receiveMessage, so a run rescheduled before it is void.
        if (rescheduleStrategyProvider == null) {
            return;
        }
        List<Tuple> tuplesList = new ArrayList<Tuple>();
        Vector<Long> itemsGuid = new Vector<Long>();

        if (itemIds != null && sourcePlugin != null) {

            // Items with no metadata row are skipped, so the guid list can be shorter than
            // itemIds. A preview is resolved only when exactly one id was given.
            for (Long itemId : itemIds) {
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, sourcePlugin.getMetadataTable());
                if (itemTuple != null) {
                    tuplesList.add(itemTuple);
                    itemsGuid.add(Long.valueOf(itemTuple.getStringField(itemTuple.getColIndexOrThrow("guid"))));
                    if (itemIds.size() == 1 && sourcePlugin.supportPreviewsWhenSharingItems()) {
                        //there is only a single item, so we send the url and the thumbnail file
                        itemUri = generateUriFileList(itemTuple);
                    }
                }
            }
            MessageBody messageBody = new MessageBody(sourcePlugin, controller);
            MessageBody.LandingPageResponse response = messageBody.retrieveLandingPageURL(itemsGuid, null);
            if (response != null) {
                url = response.getUrl();
            }
            // The server's error code is recorded whether or not a URL came back;
            // getErrorSmallMessage reads it.
            lastError = messageBody.getLastErrorURL();

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Share url is null? " + String.valueOf(url == null));
            }

            // While a preview download is pending, WAITING is reported and receiveMessage finishes
            // the task. If the URL was missing, isMainTaskCompleted stays false and receiveMessage
            // will not report success.
            if (isWaitingPreviewDownload) {
                isMainTaskCompleted = url != null && !url.isEmpty();
                delegate.onTaskCompleted(TaskListener.Result.WAITING);
            } else if (url != null && !url.isEmpty()) {
                isMainTaskCompleted = true;
                rescheduleStrategyProvider = null;
                delegate.onTaskCompleted(TaskListener.Result.SUCCESS);
            }
        }
    }

    @Override
    public long getNextSuggestedRescheduleTime(int retry, Throwable exception) {

        // -1 means no retry. The task fails only when no retry is left and the result is
        // incomplete, meaning the URL is missing, or a single-item share on a preview-capable
        // plugin has no URI. After SUCCESS the provider is null and the URL is set, so -1 is
        // returned without failing.
        long res = -1;

        if (rescheduleStrategyProvider != null) {
            res =  rescheduleStrategyProvider.computeNextRescheduleTime(retry);
        }

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "lastError: " + lastError + ", will be rescheduled for " + res);
        }

        if (res == -1 && (url == null || url.isEmpty() || (sourcePlugin.supportPreviewsWhenSharingItems() && itemIds.size() == 1 && itemUri == null) )) {

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Share failed. Url is null? " + String.valueOf(url == null) + ", supports previews: "
                        + sourcePlugin.supportPreviewsWhenSharingItems() + ", items size: "
                        + itemIds.size() + ", itemUri is null? " + String.valueOf(itemUri == null));
            }
            delegate.onTaskFailed();
        }
        return res;
    }

    @Override
    public String getId() {
        // Lists the item ids, not a count, each followed by a comma, for example
        // "AndroidNativeSharePreparationTask number of items: 12,34,".
        StringBuffer res = new StringBuffer();
        res.append(AndroidNativeSharePreparationTask.class.getSimpleName() + " number of items: ");
        for(int i =0; i < itemIds.size(); i++) {
            res.append(itemIds.elementAt(i)).append(',');
        }
        return res.toString();
    }

    public String getErrorSmallMessage() {
        String message = null;
        Localization localization = controller.getLocalization();
        // A recorded server error gives the generic message. With no error code, a missing URL, or
        // a single item without a URI, gives the network message; otherwise the result is null.
        if (lastError != -1) {
            message = localization.getLanguage("native_share_sent_to_generic_error");
        }else if (lastError == -1 && (url == null || url.isEmpty() || (itemIds.size() == 1 && itemUri == null) ) ) {
            message = localization.getLanguage("native_share_sent_to_network_error");
        }
        return message;
    }
}
