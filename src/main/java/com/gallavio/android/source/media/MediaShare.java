/*
 * Takes what another app shares with this one through an intent and adds it to a matching media
 * source, running as an AsyncTask so doInBackground works off the UI thread. Each shared stream
 * Uri goes through share(Uri), which picks a source plugin by file extension and resolves the Uri
 * to a path, either from a file-scheme Uri itself or by a MediaStore query. It then hands the file
 * to share(File, MediaSourcePlugin). Shared text is first written to a new .txt file in the file
 * source's store directory under a unique, bounded name, then shared the same way. share(File,
 * ...) runs a LocalOperationsHandler add-or-update, registers the file's parent folder for
 * monitoring, and imports the file when the handler returns -1. Failures such as an unresolved
 * path or a write error end in a localized message shown through the display manager.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.android.source.media.video.VideoSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.local.ExcludedItemsConstraint;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Handles the items shared with the application through an intent.
 * The share runs in background.
 */
public class MediaShare extends AsyncTask<Void, Void, Void> {

    private static final String TAG_LOG = MediaShare.class.getSimpleName();

    /**
     * Matched anywhere in the Uri's string form in getFilePathFromUri, which sends such a Uri to
     * the file branch whatever plugin was picked.
     */
    private final String FILE_PROTOCOL = "file://";

    private final String FILE_SAVED_FORMAT = ".txt";
    /**
     * Cap on the characters kept from the base name; the numbering suffix and the extension are
     * added after it, so a created name can be longer than this.
     */
    private final int MAX_FILE_NAME_LENGTH = 64;


    private Activity activity = null;
    private Controller controller = null;
    private Intent intent = null;
    private Screen screen = null;
    /**
     * Name for the text file; when the caller passes an empty string, doInBackground replaces it
     * with the shared text itself. It must not be null, since it is compared with equals.
     */
    private String filename;
    private Localization localization = null;

    /**
     * Built from the application context rather than the activity; every user message here goes
     * through it, including those raised from the background thread.
     */
    private AndroidDisplayManager manager;

    private Customization customization;


    /**
     * Creates a new media share handler.
     * @param intent is the intent that has sent to the application.
     */
    public MediaShare(Activity activity, Controller controller, Intent intent, Screen screen, String filename) {
        this.activity = activity;
        this.controller = controller;
        this.intent = intent;
        this.screen = screen;
        // Localization and customization are read once here, so the controller must be set up when
        // the task is built.
        this.localization = controller.getLocalization();
        this.filename = filename;
        this.manager = new AndroidDisplayManager(activity.getApplicationContext());
        this.customization = controller.getCustomization();
    }

    /**
     * Checks three inputs in order: a list of stream Uris for ACTION_SEND_MULTIPLE, one stream
     * Uri, or shared text. An intent with none of these does nothing. For the last two cases
     * getExtras() is expected to be non-null.
     */
    @Override
    protected Void doInBackground(Void... params) {
        //scan the shared files
        if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){
            ArrayList<Parcelable> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // Each element is cast to Uri, so the list must hold only Uris; the items are handled
            // one after another in list order.
            for (Parcelable parcel : uriList) {
                Uri uri = (Uri)parcel;
                share(uri);
            }
        }else if (intent.getExtras().containsKey(Intent.EXTRA_STREAM)){
             Uri uri = (Uri)intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
             share(uri);
        }else if (intent.getExtras().containsKey(Intent.EXTRA_TEXT)){
            String extraText = "";
            // Plain String and SpannableString are the two accepted text types; a SpannableString
            // is flattened through a builder, so only its characters are written and its styling
            // is dropped.
            if(intent.getExtras().get(Intent.EXTRA_TEXT) instanceof String){
               extraText = (String)intent.getExtras().get(Intent.EXTRA_TEXT);
               if(filename.equals("")){
                   filename = (String)intent.getExtras().get(Intent.EXTRA_TEXT);
               }
            }else if(intent.getExtras().get(Intent.EXTRA_TEXT) instanceof SpannableString){
                SpannableStringBuilder builderText = new SpannableStringBuilder((SpannableString)intent.getExtras().get(Intent.EXTRA_TEXT));
                 extraText = builderText.toString();
                if(filename.equals("")){
                    filename = builderText.toString();
                }
            }else{
                // Any other type, or a null value, ends the task with the generic error and writes
                // no file.
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "EXTRA_TEXT shared not supported");
                }
                manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
                return null;
            }
            // When no name was given, the file's contents and its name come from the same text;
            // createFileAndShare cleans and shortens the name.
            createFileAndShare(extraText, filename);
        }
        return null;
    }

    /**
     * Handles the share using the Uri associated to the file
     */
    private void share(Uri uri) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Found a share with the uri " + uri.toString());
        }
        SourcePluginManager sourcePluginManager = controller.getSourcePluginManager();

        // A null plugin means no path could be derived and the user has already been told, so
        // nothing more is done here.
        MediaSourcePlugin sourcePlugin = retrieveSourcePlugin(uri, sourcePluginManager);

        if(sourcePlugin != null){
            String filepath = getFilePathFromUri(uri, sourcePlugin);
            // "-1" is the failure marker from getFilePathFromUri; a null path, which the query can
            // also give, matches neither branch and ends the share with no message.
            if("-1".equals(filepath)){
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Not possible to share because of filepath not found");
                }
                manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
            }else if(filepath != null){
                File sharedFile = new File(filepath);
                //if we have an empty file try to retrieve it another way
                if(sharedFile.length() == 0){
                    // Uri.fromFile gives a file-scheme Uri, which getFilePathFromUri answers from
                    // the Uri's own path without a resolver query.
                    filepath = getFilePathFromUri(Uri.fromFile(sharedFile), sourcePlugin);
                    if(filepath.equals("-1")){
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Not possible to share because of filepath not found");
                        }
                        manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
                        return;
                    }
                    sharedFile = new File(filepath);
                }
                share(sharedFile, sourcePlugin);
            }
        }
    }

    /**
     * Start the share
     */
    private void share(File sharedFile, MediaSourcePlugin sourcePlugin){
        // The handler is built per file from this plugin's metadata and a
        // SourceDigitalLifeConstraint whose last flag is false. The anonymous
        // ExcludedItemsConstraint answers false for every file.
        LocalOperationsHandler localOperationHandler = new LocalOperationsHandler(sourcePlugin
                .getMediaMetadata(), sourcePlugin, new SourceDigitalLifeConstraint(sourcePlugin, controller.
                getBandwidthSaverController(), false) , new ExcludedItemsConstraint(){
                    @Override
                    public boolean allowsItem(File item, boolean checkBandwidthSavings) {
                        return false;
                    }

        });
        // The result decides what follows: the untouched constant shows the already-added message,
        // and -1 leads to an import below.
        int operationToHandle = localOperationHandler.handleAddOrUpdateOperation(sharedFile);
        if(operationToHandle == LocalOperationsHandler.OPERATION_RESULT_DIGITAL_LIFE_ITEM_UNTOUCHED){
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File is already part of the digital life");
            }
            manager.showMessage(screen, localization.getLanguage("share_error_file_already_added"));
        }
        // Runs for every result, including the already-added case, so the plugin watches the
        // file's parent folder after any share.
        sourcePlugin.addParentToMonitoredDrectory(sharedFile);
        if(operationToHandle == -1){
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File item was excluded, importing to digital life");
            }
            localOperationHandler.handleImportOperation(sharedFile);
        }
    }

    /**
     * Create a file with the shared text and send it.
     * @param extraText the text to add to the file
     * @param filename
     */
    private void createFileAndShare(String extraText, String filename){
        try {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Creating a file with the shared text");
            }
            // The cast assumes the plugin under FILES_ID is a FileSourcePlugin; when none is
            // registered, nothing is written and no message is shown.
            FileSourcePlugin fileSource = (FileSourcePlugin)controller
                    .getSourcePluginManager().getSourcePlugin(SourcePluginManager.FILES_ID);
            if(fileSource != null){
                // A name taken from the shared text, such as a link, may hold path separators or
                // be longer than a file name may be.
                filename = filename.replace(File.separatorChar, '_');
                // Example: with '/' as separator, a/b/c becomes a_b_c, and a 100-character name
                // keeps only its first 64 characters.
                if (filename.length() > MAX_FILE_NAME_LENGTH) {
                    filename = filename.substring(0, MAX_FILE_NAME_LENGTH);
                }
                File parentFileSource = new File(fileSource.getDefaultStoreToDirectory());

                // The trimmed name is used as a prefix, so the count also takes in other files
                // that merely start with it. Example: with notes.txt and notes(1).txt present, the
                // count is 2 and the first candidate is notes(2).txt.
                int numberofFile = getFileNumber(parentFileSource.getPath(), filename.trim());

                File outputFile = null;
                if (numberofFile == 0) {
                    outputFile = new File(parentFileSource.getPath(), filename.trim() + FILE_SAVED_FORMAT);
                }else {
                    String nameWithoutExtension =  filename.trim()+ "("+String.valueOf(numberofFile)+")";
                    outputFile = new File(parentFileSource.getPath(), nameWithoutExtension+ FILE_SAVED_FORMAT);
                }
                // The count misses a number whose file was deleted, so a taken name is passed over.
                while (outputFile.exists()) {
                    String nameWithoutExtension = filename.trim() + "(" + (++numberofFile) + ")";
                    outputFile = new File(parentFileSource.getPath(), nameWithoutExtension + FILE_SAVED_FORMAT);
                }
                // Runs after the name is final and before anything is written, so a name that
                // resolves outside the store directory writes nothing and ends in the generic
                // error.
                if (!isInsideDirectory(parentFileSource, outputFile)) {
                    throw new IOException("File is not inside the store directory: " + outputFile.getPath());
                }
                // FileWriter uses the platform default charset; an IOException from writing goes
                // to the catch below.
                BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
                out.write(extraText);
                out.close();
                // The new file is shared by the same route as streamed files, with the file source
                // as its plugin.
                share(outputFile, fileSource);
            }
        } catch (IOException e) {
            // The user sees the generic error whatever the log level; the log entry is written
            // only when TRACE is loggable.
            if (Log.isLoggable(Log.TRACE)) {
                Log.error(TAG_LOG, "An error occur when creating a file"  , e);
            }
            manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
        }
    }

    /**
     * Checks whether the given file is located inside the given directory.
     */
    private boolean isInsideDirectory(File dir, File file) throws IOException {
        // Both paths are canonicalized, so '..' segments and symbolic links are resolved before
        // comparing.
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling sharing the prefix from matching. Example: with
        // store directory /data/files, /data/files2/x.txt does not start with /data/files/ and is
        // rejected.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Counts the files in the given directory whose name starts with the given filename.
     * @return the number of matching files
     */
    private int getFileNumber(String filePath, String filename){
        File parentFileSource = new File(filePath);
        FilterByName filen = new FilterByName(filename);
        // File.list returns null when the path is not a directory or cannot be read, and that is
        // counted as 0.
        String[] myFiles = parentFileSource.list(filen);
        if (myFiles == null)
            return 0;
        else
            return myFiles.length;
    }


    /**
     * File filter accepting the files whose name starts with the given filename
     */
    public class FilterByName implements FilenameFilter {

        private String filename;

        public FilterByName(String filename){
            this.filename = filename;
        }

        @Override
        public boolean accept(File dir, String name) {
             // Case-sensitive prefix match on the whole name, extension included, so notes accepts
             // notes.txt, notes(3).txt and notesX.txt alike.
             return (name.startsWith(filename));

        }
    }

    /**
     * The first registered MediaSourcePlugin whose sync source lists the path's extension wins,
     * and the FILES_ID plugin is the fallback, which may itself be null. When no path can be
     * derived, it shows the generic error and returns null.
     */
    private MediaSourcePlugin retrieveSourcePlugin(Uri uri, SourcePluginManager sourcePluginManager){
        AndroidMediaUtils mediaUtils = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
        Enumeration<SourcePlugin> sourcesEnum = sourcePluginManager.getRegisteredSources();
        MediaSourcePlugin mediaPlugin = null;
        String filepath = mediaUtils.getFilePathFromUri(uri);
        if(StringUtil.isNotNullNorEmpty(filepath)){
            AndroidSourcePlugin sourcePlugin;
            List<String> supportedExtensions = null;
            GallavioMediaSyncSource fmss;
            while (sourcesEnum.hasMoreElements()) {
                // Every registered source is cast to AndroidSourcePlugin, so all of them must be
                // of that type; sources reporting no extensions are skipped.
                sourcePlugin = (AndroidSourcePlugin)sourcesEnum.nextElement();
                if (sourcePlugin instanceof MediaSourcePlugin) {
                    fmss = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
                    if(fmss.getSupportedExtensions() == null){
                        continue;
                    }
                    supportedExtensions = Arrays.asList(fmss.getSupportedExtensions());
                    String extension = StringUtil.getFileExtension(filepath);
                    // Lower-casing with the English locale makes IMG.JPG match an entry jpg, so
                    // the supported lists must hold lower-case entries to match.
                    extension = extension.toLowerCase(Locale.ENGLISH);
                    if (supportedExtensions.contains(extension)) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Source " + sourcePlugin.getTag() + " supports extension " + extension);
                        }
                        mediaPlugin = (MediaSourcePlugin) sourcePlugin;
                        break;
                    }
                }
            }

            // If no sources have been found,  use the fall back file source plugin
            if (mediaPlugin == null) {
                mediaPlugin = (MediaSourcePlugin)sourcePluginManager.getSourcePlugin(SourcePluginManager.FILES_ID);
                if (Log.isLoggable(Log.DEBUG) && mediaPlugin != null) {
                    Log.debug(TAG_LOG, "Using fallback source " + mediaPlugin.getTag());
                }
            }
            return mediaPlugin;
        }
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Not possible to share because filepath is null");
        }
        manager.showMessage(screen, localization.getLanguage("share_error_generic_error"));
        return null;
    }

    /**
     * Retrieves the file path of the given uri
     * @return the file path, or "-1" if it cannot be found
     */
    private String getFilePathFromUri(Uri uri, AndroidSourcePlugin mediaSourcePlugin){
        // Returns the path directly for a file-scheme Uri. Otherwise it queries the content
        // resolver for the DATA column chosen by plugin type, and any exception gives "-1".
        String res = "";
        String[] proj = null;
        String filePathColumn = "";
        if (mediaSourcePlugin instanceof FileSourcePlugin || uri.toString().contains(FILE_PROTOCOL)) {
                if ("file".equals(uri.getScheme())) {
                    return uri.getPath();
                }
            proj = new String[]{MediaStore.MediaColumns.DATA};
            filePathColumn = MediaStore.MediaColumns.DATA;

        }

        // These checks run after the file branch and replace its projection for picture, video and
        // music plugins; if no branch matches, proj stays null, which asks the resolver for all
        // columns.
        if (mediaSourcePlugin instanceof PictureSourcePlugin) {
            proj = new String[]{MediaStore.Images.Media.DATA};
            filePathColumn = MediaStore.Images.Media.DATA;
        } else if (mediaSourcePlugin instanceof VideoSourcePlugin) {
            proj = new String[]{MediaStore.Video.Media.DATA};
            filePathColumn = MediaStore.Video.Media.DATA;
        } else if (mediaSourcePlugin instanceof MusicSourcePlugin) {
            proj = new String[]{MediaStore.Audio.Media.DATA};
            filePathColumn = MediaStore.Audio.Media.DATA;
        }

        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(filePathColumn);


            // Only the first row is read, and an empty result gives "-1".
            if (cursor != null && cursor.moveToFirst()) {
                res = new String();
                res = cursor.getString(column_index);
            } else {
                res = new String();
                res = String.valueOf(-1);
            }
        } catch (Exception e) {
            res = new String();
            res = String.valueOf(-1);
        } finally {
            // The cursor is closed in every outcome, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }
}
