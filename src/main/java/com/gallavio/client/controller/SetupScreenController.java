package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Controller for the Setup Screen. When no credentials check is pending and
 * the sync mode is 0, the process includes:
 * 1. Start the initial import of all the refreshable plugins
 * 2. Start the first sync of the same plugins
 *
 */
public abstract class SetupScreenController implements ScreenController {
    
    /**
     * Log tag is the simple class name, so subclasses still log under this class's name.
     */
    private static final String TAG_LOG = SetupScreenController.class.getSimpleName();
    
    protected final Controller controller;
    protected final Configuration configuration;
    
    public SetupScreenController(Controller controller) {
        this.controller = controller;
        // The configuration is captured once here; every later read and save goes through this
        // same instance.
        this.configuration = controller.getConfiguration();
    }             
       
    /**
     * This method should be called by clients after the setup screen has been
     * shown in order to set the flag to avoid displaying it in the future.
     */
    public void setSetupScreenAsShown() {
        // The flag only lasts across restarts because save() follows; setting it without saving
        // would keep it in memory only.
        configuration.setSetupAlreadyShown(true);
        configuration.save(); 
    }
    
    /**
     * Override empty onPause inherited from ScreenController
     */
    public void onPause() {
    }
    
    /**
     * Override empty onResume inherited from ScreenController
     */
    public void onResume(final Screen screen) {
    }
    
    /**
     * Override empty onDestroy inherited from ScreenController
     */
    public void onDestroy() {
    }
    
   
    /**
     * Save the selection in the configuration
     */
    public void setupAutoUpload(int selectedOption) {
        // The selected option is stored as given with no range check, then persisted right away.
        configuration.setBandwidthSaverStatus(selectedOption);
        configuration.save();
    }
       
    /**
     * Performs the setup process: initial import and first sync of all the
     * refreshable plugins
     */
    public void start() {        
        // Nothing starts while a credentials check is pending, and nothing starts unless the sync
        // mode is 0; in every other case start() returns silently.
        if(!configuration.getCredentialsCheckPending()) {    
            // Import
            if (configuration.getSyncMode() == 0) {
                SourcePluginManager spm = controller.getSourcePluginManager();
                Enumeration refreshablePlugins = spm.getRefreshablePlugins();
                
                // The enumeration is copied into a vector because it can be walked only once, and
                // the same list has to reach both the import and the first sync.
                Vector<RefreshablePlugin> refreshablePluginsToSync = new Vector<RefreshablePlugin>();
                while (refreshablePlugins.hasMoreElements()) {
                    refreshablePluginsToSync.addElement(
                            (RefreshablePlugin)refreshablePlugins.nextElement());
                }    
            
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Start the initial import");
                }
                // The import is started before the first sync. Both get the same vector instance,
                // so a subclass that changes it in startInitialImport also changes what
                // startFirstSync receives.
                startInitialImport(refreshablePluginsToSync);
                
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Start the first sync");
                }
                // 10000 is passed through as the shutdown argument; its meaning is up to the
                // subclass.
                startFirstSync(refreshablePluginsToSync, 
                        10000);
            }            
        }
    }
    
    // Starts the first sync of the given plugins
    public abstract void startFirstSync(Vector<RefreshablePlugin> refreshablePluginsToSync, int shutdown);

    /**
     * Subclasses start the initial import of the given plugins; the vector may be empty when no
     * plugin is refreshable.
     */
    public abstract void startInitialImport(Vector<RefreshablePlugin> refreshablePluginsToSync);

}
