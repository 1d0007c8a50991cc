/*
 * Builds the side navigation menu and reacts to the user's taps on it, shown through an
 * ExpandableListView whose adapter holds the menu. createMenu assembles a standalone menu: a home
 * item, one submenu per navigation-bar source plugin (media sources get two children), the family
 * item when enabled, then the entries inflated from menu_sidemenu with help, connections and
 * upgrade visibility adjusted. Group and child clicks mark the item checked, close any open action
 * mode, may send a monitor event, and forward the item to the activity's onOptionsItemSelected.
 * Bus messages keep the current ActionMode in the mode field and, on plugin or account changes,
 * update enabled state and rebuild the menu on the UI thread.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ExpandableListView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ExpandableMenuAdapter;
import com.gallavio.android.controller.BusNotifiedActionModeCallback;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Enumeration;

/**
 * Serves as the list's click and expand listener and as a bus handler at once, so it must be
 * registered on the list and also released through onDestroy.
 */
public class SlidingMenuHelper implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
ExpandableListView.OnGroupExpandListener, BusMessageHandler {

    private static final String TAG_LOG = SlidingMenuHelper.class.getName();

    private AppCompatActivity mainActivity;
    private ExpandableListView listView;
    /**
     * Set from the action-mode-created bus message and cleared only by a destroyed message
     * carrying this same instance; closeActionMode finishes it before any menu item is handled.
     */
    private ActionMode mode;
    private SourcePluginManager sourcePluginManager;
    private Controller controller;
    /**
     * -1 means no group is expanded; onGroupExpand sets it and only collapseAllGroups puts it back
     * to -1.
     */
    private int lastExpandedGroupPosition = -1;
    private Localization localization;

    /**
     * Takes the controller and localization from AppInitializer here, but builds no menu; getMenu
     * builds one on demand.
     */
    public SlidingMenuHelper(AppCompatActivity mainActivity,
            ExpandableListView listView, SourcePluginManager sourcePluginManager) {
        super();
        this.mainActivity = mainActivity;
        this.listView = listView;

        this.sourcePluginManager = sourcePluginManager;
        AppInitializer appInitializer = AppInitializer.i(mainActivity);
        controller = appInitializer.getController();
        localization = controller.getLocalization();

        // Registering here ties this object to the bus until onDestroy. Every handler below
        // runs on the delivering thread, because runOnSeparateThread returns false.
        Bus.getInstance().registerMessageHandler(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.class, this);
        Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
    }

    /**
     * Called when the activity is destroyed.
     */
    public void onDestroy() {
        // Must remove the same three message classes registered in the constructor, so later
        // configuration changes no longer post menu rebuilds for this activity.
        Bus.getInstance().unregisterMessageHandler(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.class, this);
        Bus.getInstance().unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
    }

    /**
     * Builds a fresh menu on every call; nothing is cached, so callers that call twice get two
     * distinct menus.
     */
    public Menu getMenu() {
        return createMenu(mainActivity, sourcePluginManager);
    }

    /**
     * Resolves the tapped child from the id the list supplies, not from the two positions, and
     * marks it checked before dispatch so the highlight moves even when the activity does not
     * handle the item.
     */
    public boolean onChildClick(ExpandableListView listView, View arg1, int groupPosition,
            int childPosition, long id) {

        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) listView.getExpandableListAdapter();
        android.view.MenuItem i = adapter.getItem(id);

        adapter.setCheckedMenuId(i.getItemId());

        return onItemClick(i);
    }

    /**
     * Finds the group whose submenu header has the given id, which is a plugin id since
     * addSourceMenuItem uses plugin ids for submenu items. Only groups with a submenu are
     * searched, so ids of the home, family or inflated items match nothing and the call does
     * nothing.
     */
    private void setItemEnabled(int id, boolean b) {
        ExpandableListView eL = getListView();
        if(eL != null) {
            final ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) eL.getExpandableListAdapter();
            final MenuItem fItem;
            
            //with this data structure it's hard to find this item
            android.view.MenuItem item = null;
            // The first matching group wins; the scan stops there.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if(adapter.getGroup(i).getSubMenu() != null) {
                    adapter.getGroup(i).getSubMenu();
                    if(adapter.getGroup(i).getSubMenu().getItem().getItemId() == id) {
                        item = adapter.getGroup(i).getSubMenu().getItem();
                        break;
                    }
                }
            }
            
            if(item != null) {
                // Final copies are needed because the anonymous Runnable below can only capture
                // final locals.
                fItem = item;
                final boolean isEnabled = b;
                final int fItemId = id;

                // receiveMessage calls this on whichever thread delivers the bus message, so the
                // view change is posted to the UI thread.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //If the state if already as expected we don't do anything and avoid 
                        //performance penalties
                        if(fItem.isEnabled() != isEnabled) {
                            fItem.setEnabled(isEnabled);
                            // Runs only when the item turns disabled, and only collapses if the
                            // last expanded group is this item. lastExpandedGroupPosition is
                            // checked first, because -1 means no group is expanded and getGroup
                            // is called with it directly.
                            if(isEnabled == false && lastExpandedGroupPosition >= 0 && adapter.getGroup(lastExpandedGroupPosition).getItemId() == fItemId) { 
                                // Already on the UI thread here, so runOnUiThread inside
                                // collapseAllGroups runs its body at once, before the adapter is
                                // notified.
                                collapseAllGroups();
                            }
                            // Tells the list to redraw with the new enabled state; skipped
                            // entirely when the state already matched.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
        

    /**
     * Expands enabled source groups that have children, checks the group, dispatches it through
     * onItemClick, and sends a monitor event only if the activity handled the item.
     */
    public boolean onGroupClick(ExpandableListView listView, View arg1,
            int groupPosition, long id) {
        ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) listView.getExpandableListAdapter();
        android.view.MenuItem group = adapter.getGroup(groupPosition);

        SourcePlugin s = null;

        // Groups that are not source plugins, such as home or inflated entries, give null here, so
        // s stays null and no expansion happens for them.
        if (sourcePluginManager.getSourcePlugin(group.getItemId()) != null) {
            s = sourcePluginManager.getSourcePlugin(group.getItemId());
        }

        /*
         * If the group is expandable and hasn't been expanded, then when clicking on the
         * group containing the menu expands it
         */
        if (s != null && s.getConfig().getEnabled() && group.hasSubMenu()) {
            // Expanding fires onGroupExpand, which collapses every other group and records this
            // position.
            listView.expandGroup(groupPosition);
        }

        adapter.setCheckedMenuId(adapter.getGroup(groupPosition).getItemId());

        // When the list passes 0 as id, the group's own item id is used instead, so the media and
        // PIM checks below still see the plugin id; for example a pictures group reported with id
        // 0 becomes PICTURES_ID.
        if (id == 0) {
            id = adapter.getGroup(groupPosition).getItemId();
        }

        // r is the activity's onOptionsItemSelected result and is what this method returns.
        boolean r = onItemClick(adapter.getGroup(groupPosition));

        boolean isMediaMenu = isMediaMenuItemId(id);
        boolean isPIMMenu = isPIMMenuItemId(id);
        boolean isFamilyHub = group.getItemId() == SourcePluginManager.FAMILY_ID;
        // Home is recognised by its title, not its id: createMenu gives the home item exactly this
        // localized string as title, so the two compare equal.
        boolean isGotoHome = group.getTitle().toString().equals(localization.getLanguage("sidemenu_allsources_title"));
        
        // The monitor event is sent only when the activity handled the item, the user allows
        // monitoring, and the group is one of the four kinds above.
        if(r && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()
                && (isMediaMenu || isPIMMenu || isFamilyHub || isGotoHome)) {
            String tag = null;
            if(isMediaMenu) {
                String source = group.getTitle().toString();
                // ${SOURCE} in the localized template is replaced by the group's title; a group
                // titled Music puts Music in its place.
                tag = StringUtil.replaceAll(localization.getLanguage("monitor_tag_goto_source_screen_from_side_menu"),
                        "${SOURCE}", source);
            } else if (isPIMMenu) {
                String source = group.getTitle().toString();
                tag = StringUtil.replaceAll(localization.getLanguage("monitor_tag_goto_pim_screen"),
                        "${SOURCE}", source);
            } else if (isFamilyHub) {
                tag = localization.getLanguage("monitor_tag_goto_family_hub_screen");
            } else {
                tag = localization.getLanguage("monitor_tag_goto_home_screen_from_side_menu");
            }
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + tag);
            }

            // A new MonitorHelper is built from the customization for each event; nothing is kept
            // between clicks.
            Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
            monitor.sendEvent(mainActivity, tag, null);
        }
        
        return r;
    }

    /**
     * Keeps at most one group open: every group except the new one is collapsed, then the new
     * position is remembered.
     */
    public void onGroupExpand(int groupPosition) {
        final ExpandableListView list = getListView();
        final ExpandableMenuAdapter adapter = (ExpandableMenuAdapter) list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (groupPosition != i) {
                list.collapseGroup(i);
            }
        }
        
        lastExpandedGroupPosition = groupPosition;
    }

    
    /**
     * Posts the collapse to the UI thread so it can be called from any thread; the position is
     * reset only if the list exists.
     */
    public void collapseAllGroups() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ExpandableListView list = getListView();
                if (list != null) {
                    // The group count is read from the adapter on every pass, so it matches the
                    // menu currently set on it.
                    for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
                        list.collapseGroup(i);
                    }
                    lastExpandedGroupPosition = -1;
                }
            }
        });
    }
    

    /**
     * Only collapseAllGroups resets this to -1; a group collapsed by any other means leaves its
     * old position here.
     */
    public int getExpandedGroupPosition() {
        return lastExpandedGroupPosition;
    }

    
    private ExpandableListView getListView() {
        return listView;
    }

    /**
     * A null item returns false before the action mode is touched. Otherwise the mode is closed
     * first, album and source-selection children may send a monitor event, and the activity's
     * onOptionsItemSelected decides the result.
     */
    private boolean onItemClick(android.view.MenuItem item) {
        if (item == null) {
            return false;
        }

        closeActionMode();

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Sliding menu selected item " + item.getTitle() +
                    " id is " + item.getItemId());
        }

        boolean isAlbumMenuPressed = isAlbumMenuItemId(item.getItemId());
        boolean isSourceSelectionMenuPressed = isSourceSelectionMenuItemId(item.getItemId());

        if ((isAlbumMenuPressed || isSourceSelectionMenuPressed) &&
                controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {

            // getSourcePluginIdFromMenuItemId covers all four set ids and all four
            // source-selection ids, so this lookup always receives one of the four media plugin
            // ids.
            SourcePlugin sourcePlugin = sourcePluginManager.getSourcePlugin(
                    getSourcePluginIdFromMenuItemId(item.getItemId()));
            String source = sourcePlugin.getLabel();
            String tag = null;

            // Music and files use fixed tags; any other media source fills ${SOURCE} with the
            // plugin label.
            if (isAlbumMenuPressed) {
                if (sourcePlugin.getId() == SourcePluginManager.MUSIC_ID) {
                    // Music albums have a different tag
                    tag = localization.getLanguage("monitor_tag_goto_music_playlist_list");
                } 
                else if(sourcePlugin.getId() == SourcePluginManager.FILES_ID){
                    tag = localization.getLanguage("monitor_tag_goto_files_set_list");
                } 
                else {
                    tag = StringUtil.replaceAll(localization.getLanguage(
                            "monitor_tag_goto_source_album_list"), "${SOURCE}", source);
                }
            } else {
                // Source-selection children always use the folders-tree tag with the plugin label
                // in ${SOURCE}.
                tag = StringUtil.replaceAll(localization.getLanguage(
                        "monitor_tag_goto_source_folders_tree"), "${SOURCE}", source);
            }
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + tag);
            }

            Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();

            monitor.sendEvent(mainActivity, tag, null);
        }

        return mainActivity.onOptionsItemSelected(item);
    }

    /**
     * Does not clear mode: that happens when the destroyed bus message for the same instance
     * arrives. Failures are logged and swallowed, so the click is still handled.
     */
    private void closeActionMode() {
        if (mode != null) {
            try {
                mode.finish();
            } catch (Exception e) {
                Log.error(TAG_LOG, "unable to close actionmode " + mode +
                        ", can be caused by some concurrency or delay in the "
                        + " bus message delivery. It can be ok if it does not happens too often", e);
            }
        }
    }

    /**
     * Creates a menu from the resource.
     */
    private Menu createMenu(final Context c, SourcePluginManager sourcePluginManager) {
        // The menu is a standalone MenuBuilder, not the activity's options menu, so items added
        // here only appear through the list adapter.
        Menu menu = newMenuInstance(c);

        AppInitializer appInitializer = AppInitializer.i(c); 

        // Add the item for the home
        String homeTitle = appInitializer.getLocalization().getLanguage("sidemenu_allsources_title");
        // The home item uses BUTTONID_ALLSOURCESSUMMARY both as group id and item id.
        android.view.MenuItem i = menu.add(MainScreenController.BUTTONID_ALLSOURCESSUMMARY, MainScreenController.BUTTONID_ALLSOURCESSUMMARY, 0, homeTitle);
        i.setIcon(R.drawable.slidingmenu_imghome);
        i.setCheckable(true);

        // Add all the sources in the navigation bar
        Enumeration<SourcePlugin> sse = sourcePluginManager.getNavigationBarSyncSources();
        while (sse.hasMoreElements()) {
            // One submenu per navigation-bar source, in the order the enumeration yields them,
            // placed after home.
            addSourceMenuItem(sse.nextElement(), menu, c);
        }

        FamilyPlugin familyPlugin = sourcePluginManager.getFamilyPlugin();
        // getFamilyPlugin must return a plugin here; it is dereferenced without a null check. The
        // family item uses FAMILY_ID as group and item id, which onGroupClick tests.
        if (familyPlugin.isEnabled()) {
            android.view.MenuItem familyItem = menu.add(SourcePluginManager.FAMILY_ID, SourcePluginManager.FAMILY_ID, 0, familyPlugin.getSideMenuLabel());
            familyItem.setCheckable(true);
            familyItem.setIcon(R.drawable.slidingmenu_imgfamily);
            familyItem.setEnabled(true);
        }

        // Now add all the other buttons/links from menu_sidemenu
        mainActivity.getMenuInflater().inflate(R.menu.menu_sidemenu, menu);

        // Help is only ever made visible here, never hidden, so otherwise its visibility is what
        // the menu resource sets.
        if (StringUtil.isNotNullNorEmpty(appInitializer.getCustomization().getHelpFromUrl())) {
            MenuItem helpOption = menu.findItem(R.id.menuid_mainscreen_help);
            if (helpOption != null) {
                helpOption.setVisible(true);
            }
        }

        MenuItem myConnectionsOption = menu.findItem(R.id.menuid_mainscreen_my_connections);
        try {
            // My connections shows only when the server capabilities built from the configuration
            // support XCLOUD; an unknown server API version hides it.
            if (ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.XCLOUD)) {
                if (myConnectionsOption != null) {
                    myConnectionsOption.setVisible(true);
                }
            } else {
                myConnectionsOption.setVisible(false);
            }
        } catch (UnknownSapiVersionException e) {
            e.printStackTrace();
            myConnectionsOption.setVisible(false);
        }
        
        MenuItem upgradeLink = menu.findItem(R.id.menuid_mainscreen_upgradeLink);
        if(controller.getCustomization().externalUpgradeLinkWithSSOIntegrationMenuButton()) {
            String title = localization.getLanguage("accountsettings_btnUpgradeLink");
            // ${APP_NAME} in the localized button text is replaced by the app name before it
            // becomes the item title.
            title = title.replace("${APP_NAME}", localization.getLanguage("app_name"));
            upgradeLink.setTitle(title);
            upgradeLink.setVisible(true);
        } else {
            upgradeLink.setVisible(false);
            
        }
        
        
        return menu;
    }

    /**
     * Writes one line per top-level title and a tab-indented line per submenu child to the info
     * log.
     */
    private void logMenu(Menu menu) {
        StringBuffer b = new StringBuffer("Menu Structure");
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            b.append("\n").append(item.getTitle());
            if (item.hasSubMenu()) {
                SubMenu subMenu = item.getSubMenu();
                for (int j = 0; j < subMenu.size(); j++) {
                    android.view.MenuItem submenu = subMenu.getItem(j);
                    b.append("\n").append("\t").append(submenu.getTitle());
                }
            }
        }
        Log.info(TAG_LOG, b.toString());
    }

    private void addSourceMenuItem(final SourcePlugin sourcePlugin,
            Menu menu, Context c) {

        // Plugin id serves as both group id and item id, which is what onGroupClick and
        // setItemEnabled rely on to map a group back to its plugin.
        SubMenu sourceMenu = menu.addSubMenu(
                sourcePlugin.getId(), sourcePlugin.getId(), 0,
                sourcePlugin.getLabel());
        sourceMenu.getItem().setCheckable(true);

        int iconRes = getIconResForSource(sourcePlugin);
        sourceMenu.setIcon(iconRes);
        // Enabled first, then disabled below if the plugin's config is off, so the item ends up
        // matching the configuration.
        sourceMenu.getItem().setEnabled(true);

        // Only media sources get children; other sources, contacts or events for example, get a
        // submenu with none, so onGroupClick does not expand them.
        if (sourcePlugin.isMedia()) {
            addSubItems(sourcePlugin, c, sourceMenu);
        }

        if (!sourcePlugin.getConfig().getEnabled()) {
            sourceMenu.getItem().setEnabled(false);
        }
    }

    /**
     * Adds two children under the plugin's group id: the set entry and the source-selection entry,
     * each with a per-plugin menu id.
     */
    private void addSubItems(SourcePlugin sourcePlugin, Context c,
            SubMenu sourceMenu) {
        android.view.MenuItem label = sourceMenu.add(sourcePlugin.getId(),
                getSetMenuId(sourcePlugin), 0, getSetString(sourcePlugin, c));

        label.setIcon(getIconResForSourceSet(sourcePlugin));
        label.setCheckable(true);

        android.view.MenuItem sourceSelection = sourceMenu.add(sourcePlugin.getId(),
                getSourceSelectionMenuId(sourcePlugin), 0, getSourceSelectionString(c));
        sourceSelection.setIcon(getIconResForSourceSelection());
        sourceSelection.setCheckable(true);
    }

    /**
     * Maps any source-selection, selective-upload or set id to its media plugin id; any other id
     * yields 0.
     */
    public static int getSourcePluginIdFromMenuItemId(int itemId) {
        int plugin = 0;
        switch (itemId) {
            case R.id.menuid_sourceselection_music: // fall through
            case R.id.menuid_selective_upload_music: // fall through
            case R.id.menuid_set_music:
                plugin = SourcePluginManager.MUSIC_ID;
                break;
            case R.id.menuid_sourceselection_files:
            case R.id.menuid_selective_upload_files:
            case R.id.menuid_set_files:
                plugin = SourcePluginManager.FILES_ID;
                break;
            case R.id.menuid_sourceselection_pictures:
            case R.id.menuid_selective_upload_pictures:
            case R.id.menuid_set_pictures:
                plugin = SourcePluginManager.PICTURES_ID;
                break;
            case R.id.menuid_sourceselection_videos:
            case R.id.menuid_selective_upload_videos:
            case R.id.menuid_set_videos:
                plugin = SourcePluginManager.VIDEOS_ID;
                break;
        }
        return plugin;
    }

    public static boolean isSourceSelectionMenuItemId(int itemId) {
        return itemId == R.id.menuid_sourceselection_music
                || itemId == R.id.menuid_sourceselection_files
                || itemId == R.id.menuid_sourceselection_pictures
                || itemId == R.id.menuid_sourceselection_videos;
    }

    /**
     * Takes a plugin id, not a menu resource id; true only for music, files, pictures and videos.
     */
    private static boolean isMediaMenuItemId(long itemId) {
        return itemId == SourcePluginManager.MUSIC_ID || itemId == SourcePluginManager.FILES_ID
                || itemId == SourcePluginManager.PICTURES_ID || itemId == SourcePluginManager.VIDEOS_ID;
    }

    private static boolean isAlbumMenuItemId(long itemId) {
        return itemId == R.id.menuid_set_pictures
                || itemId == R.id.menuid_set_music
                || itemId == R.id.menuid_set_files
                || itemId == R.id.menuid_set_videos;
    }

    /**
     * Also compares against plugin ids: true only for contacts and events.
     */
    private static boolean isPIMMenuItemId(long itemId) {
        return itemId == SourcePluginManager.CONTACTS_ID || itemId == SourcePluginManager.EVENTS_ID;
    }

    /**
     * Non-media plugins fall back to the generic menuid_set, though addSubItems only calls this
     * for media sources.
     */
    private static int getSetMenuId(SourcePlugin sourcePlugin) {
        int id = R.id.menuid_set;
        switch (sourcePlugin.getId()) {
            case SourcePluginManager.PICTURES_ID:
                id = R.id.menuid_set_pictures;
                break;
            case SourcePluginManager.MUSIC_ID:
                id = R.id.menuid_set_music;
                break;
            case SourcePluginManager.FILES_ID:
                id = R.id.menuid_set_files;
                break;
            case SourcePluginManager.VIDEOS_ID:
                id = R.id.menuid_set_videos;
                break;
        }
        return id;
    }

    private static int getSourceSelectionMenuId(SourcePlugin sourcePlugin) {
        int id = R.id.menuid_sourceselection;
        switch (sourcePlugin.getId()) {
            case SourcePluginManager.PICTURES_ID:
                id = R.id.menuid_sourceselection_pictures;
                break;
            case SourcePluginManager.MUSIC_ID:
                id = R.id.menuid_sourceselection_music;
                break;
            case SourcePluginManager.FILES_ID:
                id = R.id.menuid_sourceselection_files;
                break;
            case SourcePluginManager.VIDEOS_ID:
                id = R.id.menuid_sourceselection_videos;
                break;
        }
        return id;
    }

    /**
     * Any plugin id not listed gets the warning icon.
     */
    private static int getIconResForSource(SourcePlugin sourcePlugin) {
        int iconRes = 0;
        switch (sourcePlugin.getId()) {
            case SourcePluginManager.FILES_ID:
                iconRes = R.drawable.slidingmenu_imgfile;
                break;
            case SourcePluginManager.PICTURES_ID:
                iconRes = R.drawable.slidingmenu_imgpicture;
                break;
            case SourcePluginManager.MUSIC_ID:
                iconRes = R.drawable.slidingmenu_imgmusic;
                break;
            case SourcePluginManager.VIDEOS_ID:
                iconRes = R.drawable.slidingmenu_imgvideo;
                break;
            case SourcePluginManager.CONTACTS_ID:
                iconRes = R.drawable.slidingmenu_imgcontact;
                break;
            case SourcePluginManager.EVENTS_ID:
                iconRes = R.drawable.slidingmenu_imgcalendar;
                break;
            default: iconRes = R.drawable.common_imgwarning;
        }

        return iconRes;
    }

    /**
     * Non-media plugins keep the generic labels icon.
     */
    private static int getIconResForSourceSet(SourcePlugin sourcePlugin) {
        int icon = R.drawable.collections_labels;
        switch (sourcePlugin.getId()) {
            case SourcePluginManager.FILES_ID:
                icon = R.drawable.slidingmenu_imgset;
                break;
            case SourcePluginManager.PICTURES_ID:
                icon = R.drawable.slidingmenu_imgalbum;
                break;
            case SourcePluginManager.MUSIC_ID:
                icon = R.drawable.slidingmenu_imgplaylist;
                break;
            case SourcePluginManager.VIDEOS_ID:
                icon = R.drawable.slidingmenu_imgalbumvideo;
                break;
        }

        return icon;
    }

    private static int getIconResForSourceSelection() {
        return R.drawable.slidingmenu_imgsourceselection;
    }

    /**
     * Removes the exact text " (${N})", leading space included, so a label such as "Albums (${N})"
     * becomes "Albums".
     */
    private static String getSetString(SourcePlugin sp, Context c) {
        // Customize the plural making sure to remove the plural placeholder " (${N})"
        return StringUtil.replaceAll(AppInitializer.i(c).getLocalization().getLanguageWithSource(
                "actionbar_action_labels", sp.getTag()), " (${N})", "");
    }

    private static String getSourceSelectionString(Context c) {
        return AppInitializer.i(c).getLocalization().getLanguage("actionbar_action_sourceselection");
    }

    private Menu newMenuInstance(Context context) {
        return new MenuBuilder(context);
    }

    // Recreate the menu (even the expandable subitems), and set it as the new menu
    protected void recreatingMenu() {
        // The new menu is built and set on the adapter inside the same UI-thread runnable, so the
        // list never sees a half-built menu.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Menu menu = createMenu(mainActivity, sourcePluginManager);
                ((ExpandableMenuAdapter)getListView().getExpandableListAdapter()).setMenu(menu);
            }
        });
    }

    /**
     * Only these three message classes are registered, and any other ConfigurationChangeMessage
     * type falls through and is ignored.
     */
    public void receiveMessage(BusMessage message) {
        if (message instanceof BusNotifiedActionModeCallback.ActionModeCreatedBusMessage) {
            this.mode = ((BusNotifiedActionModeCallback.ActionModeCreatedBusMessage)message).getActionMode();
        } else if (message instanceof BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage &&
                ((BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage)message).getActionMode() == mode) {
            this.mode = null;
        } else if (message instanceof Configuration.ConfigurationChangeMessage) {
            // Handle changes in the SourcePlugins configuration
            Configuration.ConfigurationChangeMessage ccm = (Configuration.ConfigurationChangeMessage) message;
            if (ccm.getType() == Configuration.ConfigurationChangeMessage.PLUGIN_CHANGED) {
                // se we need to set enabled or not the expandable view
                setItemEnabled(ccm.getPlugin().getId(), ccm.getPlugin().getConfig().getEnabled());
                recreatingMenu();
            } else if(ccm.getType() == Configuration.ConfigurationChangeMessage.ACCOUNT_CHANGED) {
                Log.info(TAG_LOG, "Something changed in the account, should be family change, recreating the menu");
                recreatingMenu();
            }
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * My connections and family share the notify icon; all other ids get the warning icon. The two
     * case labels must be distinct constants or the switch will not compile.
     */
    public static int getSecondaryIcon(int itemId) {
        int icon = R.drawable.common_ic_warning;
        switch (itemId) {
            case R.id.menuid_mainscreen_my_connections:
            case SourcePluginManager.FAMILY_ID:
                icon = R.drawable.common_ic_notify;
                break;
        }
        return icon;
    }

}
