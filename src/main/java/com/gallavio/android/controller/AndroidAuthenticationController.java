package com.gallavio.android.controller;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExternalAccountManager;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.android.source.pim.calendar.CalendarManager;
import com.gallavio.android.source.pim.contact.GallavioContactManager;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Android specific authentication controller. This class overrides the
 * performPostLoginTasks method and creates the account used by the client and
 * then resumes the post login process once the pending media scans are completed.
 * 
 *
 */
public class AndroidAuthenticationController extends AuthenticationController {

    /**
     * Tag used for every log line written by this controller.
     */
    private static final String TAG_LOG = AndroidAuthenticationController.class.getSimpleName();
    
    // This set holds the sources pending to be scanned
    private final Set<SourcePlugin> sourcesToScan = new HashSet<SourcePlugin>();
    
    /**
     * True from the start of the scan wait until completeAuthentication runs; it keeps the super
     * post login tasks from running twice.
     */
    private boolean pendingAuthentication;

    /**
     * True once every source needing a scan has been added to sourcesToScan; guarded by that set.
     */
    private boolean allSourcesAdded;
    
    private Activity authenticatorActivity;
    
    private Context appContext;

    private ScannerListener scannerListener;
    
    /**
     * Construct the AuthenticationController, using the given screen to interact
     * with the user and the given controller to interact with the client.
     *
     * @param screen the screen used to collect user interaction, must be an Activity
     * @param controller the controller of the client
     * @param appContext the application context
     */
    public AndroidAuthenticationController(Screen screen, Controller controller, Context appContext) {
        super(screen, controller);
        // The Activity is needed later to look up and create the native account, so any other
        // screen type is rejected here.
        if(!(screen.getUiScreen() instanceof Activity)) {
            throw new IllegalArgumentException("Screen must be an Activity");
        }
        this.authenticatorActivity = (Activity)screen.getUiScreen();
        
        this.appContext = appContext;
    }
    
    /**
     * Overrides the performPostLoginTasks method creating the account used by
     * the client as first task. The post login is resumed after the pending
     * media scans are completed.
     * 
     *
     * @param username the given username
     */
    public void performPostLoginTasks(final String username) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "performPostLoginTasks");
        }
        // Create native account as first thing        
        createNativeAccountIfNeeded(username);
        
        // On an account switch the old user's config and data are cleared, and the flag is cleared
        // and saved in the finally block even if a reset throws, so the reset is not repeated on
        // the next login.
        if(configuration.isLoginAccountChanged()) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Account changed -> reset " +
                        "user data, config and external account manager");
            }
            try {
                resetUserConfig();
                resetUserData();
            } finally {
                configuration.setLoginAccountChanged(false);
                configuration.save();
            }
        }

        // Broadcast sent after the reset so that receivers of this action see the new account
        // state.
        Intent intent = new Intent();
        intent.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        appContext.sendBroadcast(intent);

        // if there are sources to scan we should wait completion
        pendingAuthentication = true;
        synchronized(sourcesToScan) {
            allSourcesAdded = false;
        }

        // The listener is registered before any scan starts so that a scan finishing at once still
        // has its completion message received.
        scannerListener = new ScannerListener(username);
        Bus.getInstance().registerMessageHandler(ScanMessage.class, scannerListener);

        Enumeration<SourcePlugin> sources = sourcePluginManager.getWorkingSources();
        while(sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();

            if(source instanceof MediaSourcePlugin) {
                MediaSourcePlugin mediaSource = (MediaSourcePlugin)source;

                MediaSourcePluginConfig config = (MediaSourcePluginConfig) mediaSource.getConfig();
                // Set back the first scan done property to false so that the first 
                // scan is triggered
                config.setFirstScanDone(false);

                MediaSourcePluginScanner scanner = mediaSource.getMediaScanner();
                if (scanner != null) {
                    int numItemsToImport = mediaSource.getNumberOfItemsToImportOnFirstScan();
                    // A source is only waited on when it has items to import and this is the very
                    // first media sync; otherwise no scan is started for it.
                    if(numItemsToImport > 0 &&
                            controller.getConfiguration().getMediaVeryFirstSync()) {
                        // The set is guarded because scan messages can remove entries while this
                        // loop is still adding them.
                        synchronized(sourcesToScan) {
                            sourcesToScan.add(source);
                        }

                        MediaScannerOptions options = new MediaScannerOptions();
                        options.scanFromFileSystem = true;
                        options.numberOfImportsOnFirstScan = numItemsToImport;
                        scanner.scan(options);
                    }
                }
            }
        }
        // If no source needed a scan, authentication completes right here; pendingAuthentication
        // stops a second completion when the listener has already finished it.
        boolean isEmpty = false;
        synchronized(sourcesToScan) {
            allSourcesAdded = true;
            isEmpty = sourcesToScan.isEmpty();
        }
        if (isEmpty && pendingAuthentication) {
            completeAuthentication(username);
        }
    }    
    
    /**
     * Clears the external account manager held by the application initializer; it is called as the
     * last step of resetUserData.
     */
    protected void resetExternalAccountManager() {
        AppInitializer aInit = AppInitializer.i(authenticatorActivity);
        
        ExternalAccountManager aManager = aInit.getExternalAccountManager();
        aManager.reset();
    }

    /**
     * Creates the account to be used by the client, if it is not already
     * existing
     * 
     *
     * @param username username used to build the account name
     */    
    private void createNativeAccountIfNeeded(String username) {
        // The account is only added when no native account exists yet, so calling this on every
        // login does not create duplicates.
        Account account = AndroidAccountManager.getNativeAccount(authenticatorActivity);
        if (account == null) {
            
            // Get the account name given the username
            String accountName = localization.getLanguage("account_name").replace("${USERNAME}", username);
        
            // Add the account
            AndroidAccountManager.addNewGallavioAccount(authenticatorActivity, accountName, authenticatorActivity);
        }
    }

    /**
     * Completes the reset of the user data on Android deleting all the contacts
     * and calendar events and resetting the external account manager.
     * 
     *
     */
    @Override
    public void resetUserData() {
        super.resetUserData();

        // A failure to delete contacts or calendar events is only logged, so the external account
        // manager is still reset afterwards.
        try {
            new GallavioContactManager(appContext).deleteAll();
            new CalendarManager(appContext).deleteAll();
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to reset PIM data", ex);
        }
        resetExternalAccountManager();
    }

    /**
     * Complete the authentication. 
     * 
     *
     * @param username username used to build the account name 
     */     
    private void completeAuthentication(final String username) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Scan is completed, about to complete authentication");
        }

        // The flag is cleared and the listener unregistered before the post login process resumes,
        // so later scan messages cannot complete it again.
        pendingAuthentication = false;
        Bus.getInstance().unregisterMessageHandler(ScanMessage.class, scannerListener);

        // Resume the controller post login process
        super.performPostLoginTasks(username);
    }

    /**
     * Waits for scan messages and finishes authentication once every source that was started has
     * reported back.
     */
    private class ScannerListener implements BusMessageHandler {
        private String username;
        
        public ScannerListener(String username) {
            this.username = username;
        }
        
        public void receiveMessage(BusMessage message) {
            if (message instanceof ScanMessage) {
                ScanMessage scanMessage = (ScanMessage) message;
                // Codes 1 and 2 both count as the end of a scan for a source; any other code
                // leaves that source pending.
                if (scanMessage.getCode() == ScanMessage.IMPORT_COMPLETED || scanMessage.getCode() == ScanMessage.SCAN_COMPLETED) {
                    SourcePlugin sourcePlugin = scanMessage.getSourcePlugin();
                    boolean isEmpty = false;
                    synchronized(sourcesToScan) {
                        sourcesToScan.remove(sourcePlugin);
                        isEmpty = allSourcesAdded && sourcesToScan.isEmpty();
                    }
                    if (isEmpty && pendingAuthentication) {
                        completeAuthentication(username);
                    } 
                }
            }
        }
                
        /**
         * Returning false asks for delivery on the sender's thread rather than a separate one.
         */
        public boolean runOnSeparateThread() {
            return false;
        }

    }
}
