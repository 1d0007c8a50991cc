/*
 * Keeps the registry of sync source plugins, along with the folders and family plugins, and hands
 * out filtered views of them in UI order. setController must run before any setup method, because
 * each plugin is created or initialised with the controller. Source plugins sit in both an ordered
 * list and an id map. The family plugin sits only in the map and the folders plugin in neither, so
 * the list-based queries never return those two. Each query builds a fresh Vector and wraps it in
 * SortedSourcesEnumeration, which yields items by ascending UI source index.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SourcePluginManager {

	/**
	 * Id under which the family plugin is stored in idMap. It is the next bit above MUSIC_ID
	 * (512), so it overlaps none of the source masks.
	 */
	public static final int FAMILY_ID  = 1024;

    public static final int NO_SOURCE_ID    	= -1;
    /**
     * Source type mask for contacts
     */
    public static final int  CONTACTS_ID    	=  1;
    /**
     * Source type mask for events
     */
    public static final int  EVENTS_ID      	=  2;
    /**
     * Source type mask for tasks
     */
    public static final int  TASKS_ID       	=  4;
    /**
     * Source type mask for notes
     */
    public static final int  NOTES_ID       	=  8;
    /**
     * Source type mask for pictures
     */
    public static final int  PICTURES_ID    	= 16;
    /**
     * Source type mask for videos
     */
    public static final int  VIDEOS_ID      	=  128;
    /**
     * Source type mask for files
     */
    public static final int  FILES_ID       	=  VIDEOS_ID * 2;
    /**
     * Source type mask for music
     */
    public static final int  MUSIC_ID		    =  VIDEOS_ID * 4;
    
    
    private static final String TAG_LOG = SourcePluginManager.class.getSimpleName();
    
    private final SourcePluginFactory sourcePluginFactory;
    private Controller controller;
    protected FamilyPlugin familyPlugin;
    /**
     * Maps ids to plugins: every source registered by setupSourcePlugin, plus the family plugin
     * under FAMILY_ID. A repeated id replaces the earlier entry.
     */
    private final Hashtable<Integer, RefreshablePlugin> idMap = new Hashtable<Integer, RefreshablePlugin>();
    /**
     * Source plugins in registration order. A second setup call for the same id appends another
     * entry here, while the map keeps only the newer one.
     */
    private final Vector<SourcePlugin> sourcePlugins = new Vector<SourcePlugin>();
    /**
     * Set only by setupFoldersPlugin and never put in idMap, so it is reachable only through
     * getFoldersSource.
     */
    private FoldersPlugin foldersPlugin;
    
    public SourcePluginManager(SourcePluginFactory sourcePluginFactory) {
        this.sourcePluginFactory = sourcePluginFactory;
    }
    
    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Initialises the new plugin with the current controller before registering it, so
     * setController must have been called first. The plugin then shows up both in id lookups and
     * in the list-based queries.
     */
    public void setupSourcePlugin(int sourcePluginId) {
        SourcePlugin sourcePlugin = sourcePluginFactory.createSourcePlugin(sourcePluginId);
        sourcePlugin.init(controller);
        sourcePlugins.addElement(sourcePlugin);
        idMap.put(sourcePluginId, sourcePlugin);
    }

    public FoldersPlugin setupFoldersPlugin() {
        foldersPlugin = createFoldersPlugin();
        return foldersPlugin;
    } 

    /**
     * The family plugin is initialised without the controller argument and goes into idMap only.
     * The enabled and working queries therefore skip it, and only getRefreshablePlugins adds it
     * back.
     */
    public FamilyPlugin setupFamilyPlugin() {
        familyPlugin = createFamilyPlugin();
        familyPlugin.init();
        idMap.put(FAMILY_ID, familyPlugin);
        return familyPlugin;
    } 
 
    /**
     * Create and return the local folders plugin
     */
	protected FoldersPlugin createFoldersPlugin() {
		return new FoldersPlugin(controller);
	}
	

    /**
     * Create and return the family plugin
     */
	protected FamilyPlugin createFamilyPlugin() {
		return new FamilyPlugin(controller);
	}
      
    /**
     * Return the source plugin identified by the id, null if not found
     */
    public SourcePlugin getSourcePlugin(int id) {
        // The map can hold entries that are not SourcePlugin instances. The instanceof test turns
        // those, as well as a missing id, into null.
        RefreshablePlugin source = idMap.get(id);
        if (source instanceof SourcePlugin) {
        	source = (SourcePlugin)source;
        }
        else {
        	source = null;
        }
        return (SourcePlugin)source;
    }
    
    public RefreshablePlugin getRefreshablePlugin(int id) {
        return idMap.get(id);
    }    
    
    /**
     * Return the source with this SAPI data type
     */
    public SourcePlugin getSource(String sourceName) {
        // Linear scan in registration order; the first plugin whose SAPI data type equals the name
        // wins.
        for(SourcePlugin sourcePlugin : sourcePlugins) {
            if(sourcePlugin.getSapiDataType().equals(sourceName)) {
                return sourcePlugin;
            }
        }
        return null;
    }
        
    /**
     * Return the local folders plugin
     */
    public FoldersPlugin getFoldersSource() {
        return foldersPlugin;
    }

    /**
     * Return the family plugin
     */
    public FamilyPlugin getFamilyPlugin() {
        return familyPlugin;
    }
            
    /**
     * Return the sources that are enabled
     */
    public Enumeration<SourcePlugin> getEnabledSources() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getEnabledSources");
        }
        // A new Vector is built on each call, so callers get a snapshot that later registrations
        // do not change.
        Vector<SourcePlugin> result = new Vector<SourcePlugin>();
        for(SourcePlugin sourcePlugin : sourcePlugins) {
            if(sourcePlugin.getConfig().getEnabled()) {
                result.addElement(sourcePlugin);
            }
        }
        return new SortedSourcesEnumeration<SourcePlugin>(result);
    }
    
    /**
     * Return the sources that are working
     */
    public Enumeration<SourcePlugin> getWorkingSources() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getWorkingSources");
        }
        Vector<SourcePlugin> result = new Vector<SourcePlugin>();
        for(SourcePlugin sourcePlugin : sourcePlugins) {
            if(sourcePlugin.isWorking()) {
                result.addElement(sourcePlugin);
            }
        }
        return new SortedSourcesEnumeration<SourcePlugin>(result);
    }
    
    /**
     * Return the sources that are enabled and working
     */
    public Enumeration<SourcePlugin> getEnabledAndWorkingSources() {
    	Vector<SourcePlugin> result = new Vector<SourcePlugin>();
        for(SourcePlugin sourcePlugin : sourcePlugins) {
            if(sourcePlugin.getConfig().getEnabled() && sourcePlugin.isWorking()) {
                result.addElement(sourcePlugin);
            }
        }
        return new SortedSourcesEnumeration<SourcePlugin>(result);
    }
    
    /**
     * Return the sources that are enabled and working, plus the family
     * plugin if a family exists
     */
    public Enumeration<RefreshablePlugin> getRefreshablePlugins() {
    	Vector<RefreshablePlugin> result = new Vector<RefreshablePlugin>();
        for(SourcePlugin sourcePlugin : sourcePlugins) {
            if(sourcePlugin.getConfig().getEnabled() && sourcePlugin.isWorking()) {
                result.addElement(sourcePlugin);
            }
        }
        // The family plugin is added outside the enabled/working filter. This relies on
        // setupFamilyPlugin having run, since until then the field is null.
        if(FamilyHelper.getInstance().familyExists()) {
        	result.addElement(this.familyPlugin);
        }
        return new SortedSourcesEnumeration<RefreshablePlugin>(result);
    }    
           
    /**
     * Return all the registered sources
     */
    public Enumeration<SourcePlugin> getRegisteredSources() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getRegisteredSources");
        }
        Vector<SourcePlugin> result = new Vector<SourcePlugin>();
        for(SourcePlugin sourcePlugin : sourcePlugins) {
            result.addElement(sourcePlugin);
        }
        // Unlike the other queries, this returns plain registration order rather than the UI sort.
        return result.elements();
    }
    
    /**
     * Return the sync sources that can be added to the navigation bar
     */
    public Enumeration<SourcePlugin> getNavigationBarSyncSources() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getNavigationBarSyncSources");
        }
        Vector<SourcePlugin> result = new Vector<SourcePlugin>();
        for(SourcePlugin sourcePlugin : sourcePlugins) {
            if(sourcePlugin.isAddToNavigationBar()) {
                result.addElement(sourcePlugin);
            }
        }
        return new SortedSourcesEnumeration<SourcePlugin>(result);
    }
     
    /**
     * Return true if the source plugin is available in the running 
     * configuration.
     *
     */
    public boolean isSourceAvailable(int sourceType) {
        // True only when the id maps to a SourcePlugin in idMap.
        SourcePlugin p = getSourcePlugin(sourceType);
        return p != null;
    }
    
    /**
     * Copies the given vector, sorts the copy by getUiSourceIndex in descending order, then walks
     * it backwards, so elements come out in ascending index order. Elements must be
     * RefreshablePlugin instances, or the cast in the sort throws ClassCastException. Example:
     * indexes 2, 0, 1 sort to 2, 1, 0 and are returned as 0, 1, 2.
     */
    private class SortedSourcesEnumeration<E> implements Enumeration<E> {
        private final Vector<E> refreshablePlugins;
        private int index;
        private final Vector<E> result;

        public SortedSourcesEnumeration(Vector<E> refreshablePlugins) {
            this.refreshablePlugins = refreshablePlugins;
            // Starts at the last slot because iteration runs from the end. For an empty input this
            // is -1, so hasMoreElements is false at once.
            this.index = refreshablePlugins.size() - 1;
            this.result = new Vector<E>();

            bubbleSortResult();
        }
                
        public Vector<E> vector() {
        	return result;
        }
        
        private void bubbleSortResult() {
            int n = refreshablePlugins.size();
            for(E refreshablePlugin : refreshablePlugins) {
                result.addElement(refreshablePlugin);
            }

            // After each pass the smallest remaining index has sunk to the end, so the inner loop
            // can stop one slot earlier.
            for (int pass = 1; pass < n; pass++) {  // count how many times
                // This next loop becomes shorter and shorter
                for (int i = 0; i < n-pass; i++) {
                    RefreshablePlugin refreshablePlugin1 = (RefreshablePlugin)result.get(i);
                    RefreshablePlugin refreshablePlugin2 = (RefreshablePlugin)result.get(i+1);
                    int index1 = refreshablePlugin1.getUiSourceIndex();
                    int index2 = refreshablePlugin2.getUiSourceIndex();
                    // The strict comparison keeps equal indexes in input order, and the backwards
                    // walk then reverses them: A and B both at index 1 come out B, then A.
                    if (index1 < index2) {
                        // exchange elements
                        E temp = result.elementAt(i);
                        result.setElementAt(result.elementAt(i+1), i);
                        result.setElementAt(temp, i+1);
                    }
                }
            }
        }

        //============================================================
        // Test if the enumeration contains more elements.
        //============================================================
        public boolean hasMoreElements() {
            return (index >= 0);
        }

        //============================================================
        // Get the next element from the enumeration.
        //============================================================
        public E nextElement() {
            // Calling past the end reads slot -1, and Vector throws
            // ArrayIndexOutOfBoundsException.
            E s = result.elementAt(index);
            index--;
            return s;
        }
    }
    
    /**
     * Resets the folders and family plugins when they exist, then each registered source. Only the
     * registered sources also get their server last-sync end time set to -1.
     */
    public void resetAllSources() {
    	
    	if(getFoldersSource() != null) {
    		getFoldersSource().reset();
    	}

    	if(getFamilyPlugin() != null) {
    		getFamilyPlugin().reset();
    	}
    	
        Enumeration<SourcePlugin> sources = getRegisteredSources();
        
        while (sources.hasMoreElements()) {
            
            SourcePlugin source = sources.nextElement();
            
            if(source != null) {   
                source.reset();            
                source.getConfig().setServerLastSyncEndTime(-1);
            }
        }         
    }    
}
