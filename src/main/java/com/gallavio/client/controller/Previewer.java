package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;

/**
 * The Previewer opens the item view for a source.
 * The Previewer interacts with the other system components by providing
 * the necessary data and requesting their show to UI.
 *
 */
public class Previewer {
    private static final String TAG_LOG = Previewer.class.getSimpleName();
    /**
     * A view is opened, but its source is undefined
     */
    public static final int VIEW_SOURCE_OTHERS = -1;
    /**
     * A view is opened from main content screen
     */
    public static final int VIEW_SOURCE_MAIN_SCREEN = 0;
    /**
     * A view is opened from the categorical view, not filtered (All items)
     */
    public static final int VIEW_SOURCE_SOURCE_SCREEN = 1;
    /**
     * A view is opened from the label view, with an active filter
     */
    public static final int VIEW_SOURCE_FILTERED_BY_LABEL = 2;
    /**
     * A view is opened from the folder view, with an active filter
     */
    public static final int VIEW_SOURCE_FILTERED_BY_FOLDER = 3;
    /**
     * A view is opened from the family hub screen
     */
    public static final int VIEW_SOURCE_FAMILY_HUB_CREEN = 4;
    private SourcePlugin         sourcePlugin;
    private Controller           controller;
    private DisplayManager       displayManager;

    /**
     * The display manager is fetched once here, so later changes to the controller's display
     * manager are not seen by this previewer.
     */
    public Previewer(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin        = sourcePlugin;
        this.controller          = controller;
        this.displayManager      = controller.getDisplayManager();
    }

    /**
     * Any failure while showing the screen is logged and swallowed, so callers get no signal that
     * the item view did not open.
     */
    public void open(QueryResultProvider queryResultProvider, int viewSource) {
        try {
            displayManager.showOpenItemScreen(sourcePlugin, queryResultProvider, viewSource);
            MainScreenController mainScreenController = controller.getMainScreenController();
            // The main screen is told a child is shown only after the open item screen call
            // returns without throwing.
            mainScreenController.setChildShown();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show open item screen", e);
        }
    }

}
