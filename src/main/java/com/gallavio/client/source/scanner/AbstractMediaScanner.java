package com.gallavio.client.source.scanner;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Base for media scanners; keeps, only for the length of one scan, the folders that other media
 * sources monitor so their files are skipped here.
 */
public abstract class AbstractMediaScanner {
    
    private static final String TAG_LOG = AbstractMediaScanner.class.getSimpleName();
    
    protected SourcePlugin sourcePlugin;
    protected LocalOperationsHandler localOperationsHandler;
    protected GallavioMediaSyncSource mediaSyncSource;
    protected Controller controller;
    
    private final Hashtable<String, Vector<String>> excludedDirectories =
                                             new Hashtable<String, Vector<String>>();
    
    public AbstractMediaScanner(final SourcePlugin mediaSourcePlugin,
                                LocalOperationsHandler localOperationsHandler,
                                final Controller controller) {
        this.sourcePlugin = mediaSourcePlugin;
        this.localOperationsHandler = localOperationsHandler;
        this.mediaSyncSource = (GallavioMediaSyncSource) mediaSourcePlugin.getSyncSource();
        this.controller = controller;
    }
    
    public final boolean scan() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "scan");
        }
        boolean result = false;
        // Filled before the scan and always cleared afterwards, even if scanning throws, so stale
        // exclusions never outlive a scan.
        fillExcludedDirectories();
        try {
            result = scanFilesInternal();
        } finally {
            clearExcludedDirectories();
        }
        return result;
    }
    
    public void handleLocalFile(File file) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Handling local file: " + file.getPath());
        }
        // Check if the file should be discarded
        if (isFileToBeDiscarded(file)) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "File discarded: " + file.getPath());
            }
            return;
        }

        // Handle the file addition as any other new file discovered during sync
        localOperationsHandler.handleAddOrUpdateOperation(file);
    }
    
    /**
     * A file is discarded when its extension is unsupported, or when its parent folder belongs to
     * another source and either all of it or its extension is excluded.
     */
    protected boolean isFileToBeDiscarded(File tempMediaFile) {
        
        // Check if the file is supported: if not it is discarded
        if (!isFileSupported(tempMediaFile)) {
            return true;
        }

        // Now let's look in the monitored directories of the other sources
        Enumeration<String> excludedDirsEnum = excludedDirectories.keys();
        while (excludedDirsEnum.hasMoreElements()) {
            String excludedDir = excludedDirsEnum.nextElement();
            // Compared ignoring case and only against the direct parent, so files in subfolders of
            // an excluded folder are not skipped. getParent() is null for a bare file name, which
            // throws here.
            if (tempMediaFile.getParent().equalsIgnoreCase(excludedDir)) {

                // This is a file from one of the source monitored directories, let's
                // check if the extensions are excluded too
                Vector<String> excludedExtensions = excludedDirectories.get(excludedDir);
                // An empty vector, like null, excludes every file; a folder with no conflict is
                // stored with an empty vector, so all files there are skipped.
                if(excludedExtensions == null || excludedExtensions.isEmpty()) {
                    return true;
                }
                for (Iterator<String> ite = excludedExtensions.iterator(); ite.hasNext();) {
                    String excludedExtension = ite.next();
                    // Suffix match ignoring case, e.g. "IMG.JPG" matches excluded "jpg".
                    if (tempMediaFile.getName().toLowerCase().endsWith(excludedExtension.toLowerCase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    protected boolean isFileSupported(File tempMediaFile) {
        return mediaSyncSource.isSupportedExtension(tempMediaFile.getName());
    }
    
    /**
     * Performs the actual scan. Called by scan() while the excluded
     * directories are filled.
     */
    protected abstract boolean scanFilesInternal();
    
    /**
     * Loop among all the source plugins and identify the directories that are
     * actually monitored by other sources. This method should be called by the
     * scan() method.
     * This method clears up previsouly set excluded directories and fills the
     * list with new directories
     */
    private void  fillExcludedDirectories() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "fillExcludedDirectories");
        }
        clearExcludedDirectories();
        
        // Get the list of directories for this source
        Vector selfMonitoredDirectories = ((GallavioMediaSyncSource)sourcePlugin.getSyncSource()).getMonitoredDirectories();
        String[] supportedExtensions = ((GallavioMediaSyncSource)sourcePlugin.getSyncSource()).getSupportedExtensions();

        // Loop among all the sources and ask for the list of directories
        Enumeration<SourcePlugin> sourcesEnum = controller.getSourcePluginManager().getWorkingSources();
        while (sourcesEnum.hasMoreElements()) {
            SourcePlugin aSourcePlugin = sourcesEnum.nextElement();
            // Only other media sources count; comparing ids skips this source itself.
            if (aSourcePlugin.isMedia() && aSourcePlugin.getId() != sourcePlugin.getId()) {
                fillExcludedDirectoriesForOtherSource(
                        aSourcePlugin, selfMonitoredDirectories, supportedExtensions);
            }
        }
    }
    
    /**
     * This method clear the excluded directories
     */
    private void clearExcludedDirectories() {
        excludedDirectories.clear();
    }
    
    /**
     * Records one other source's folders: a folder it shares with this source gets that source's
     * extensions when this source has no custom extensions; with custom extensions nothing is
     * recorded for a shared folder.
     */
    public void fillExcludedDirectoriesForOtherSource(
            SourcePlugin sourcePlugin,
            Vector selfMonitoredDirectories, String[] supportedExtensions) {
        
        boolean monitorConflict = false;
        GallavioMediaSyncSource fss =
                (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
        if (fss != null && fss.getMonitoredDirectories() != null) {
            for (int i = 0; i<fss.getMonitoredDirectories().size(); ++i) {
                String aMonitoredDirectory = (String)fss.getMonitoredDirectories().get(i);
                if (aMonitoredDirectory != null) {
                    monitorConflict = false;
                    // Look into the monitored directories of this source. If it's not
                    // in there we are ok, the directory is unique so add it to the
                    // excludedDirectories list and continue looking
                    for (int j=0; j<selfMonitoredDirectories.size(); ++j) {
                        if (aMonitoredDirectory.equals(selfMonitoredDirectories.get(j))) {
                            // Ok, this is a directory monitored by another source.
                            // Let's see if the extensions are really conflicting or not
                            monitorConflict = true;
                            break;
                        }
                    }
                    // If we have a conflict the right thing to do is to check
                    // if the extensios are actually overlapping
                    if (!monitorConflict) {
                        // We are ok, the directory is not monitored by this source,
                        // and therefore all the extensions are Ok
                        excludedDirectories.put(aMonitoredDirectory, new Vector<String>());
                    } else {
                        // Ok, these directories are overlapping. Let's first check wether
                        // we have custom extensions set
                        if (supportedExtensions != null && supportedExtensions.length != 0) {
                            // Ok, we have custom extension set, no overlap check is
                            // performed and nothing is excluded
                        } else {
                            // Ok, we are using default extensions. A simple check could be
                            // done but to be on the safe side we just consider all the
                            // the supported extensions not allowed.
                            Vector<String> excludedExtensions;
                            // Reuses an existing vector so extensions from several sources
                            // monitoring the same folder add up, which may leave duplicates.
                            if (excludedDirectories.containsKey(aMonitoredDirectory)) {
                                excludedExtensions = excludedDirectories.get(aMonitoredDirectory);
                            } else {
                                excludedExtensions = new Vector<String>();
                            }
                            // The next line MUST be fss.getSupportedExtensions() as we want
                            // to keep track of the extensions supported by the other source
                            String [] aSupportedExtensions = fss.getSupportedExtensions();
                            if (aSupportedExtensions != null && aSupportedExtensions.length > 0) {
                                for (String suppExt : aSupportedExtensions) {
                                    excludedExtensions.add(suppExt);
                                }
                            }
                            excludedDirectories.put(aMonitoredDirectory, excludedExtensions);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns the live table, not a copy, and it is only filled while a scan runs.
     */
    public Hashtable<String, Vector<String>> getExcludedDirectories() {
        return excludedDirectories;
    }
}
