/*
 * Builds and drives the per-source thumbnail bars shown in the all-sources summary widget.
 * refreshUI clears the widget and rebuilds the list on the calling thread. For each source in the
 * customized order that has a bar view, it creates the view, loads the view's controller on a
 * separate thread, and records the controller with its view. onPause, onResume and onDestroy then
 * forward to every recorded controller, and the sourceController lock keeps the controller list
 * and viewsMap in step.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AllSourcesSummaryWidget;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

public class AllSourcesSummaryController implements WidgetController {
    protected final Vector<SourceThumbnailsViewController> sourceController = new Vector<SourceThumbnailsViewController>();
    /**
     * Maps each bar controller to its view so that onResume can give each controller its own view;
     * guarded by the sourceController lock.
     */
    protected final Hashtable viewsMap = new Hashtable(); 
    
    protected Controller controller;
    protected final Customization customization;
    protected final Configuration configuration;
    protected final SourcePluginManager sourcePluginManager;
    protected AllSourcesSummaryWidget allSourcesSummaryWidget;
    
    public AllSourcesSummaryController(Controller controller, AllSourcesSummaryWidget allSourcesResumeWidget) {
        this.controller = controller;
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        this.sourcePluginManager = controller.getSourcePluginManager();
        this.allSourcesSummaryWidget = allSourcesResumeWidget;
    }
    
    /**
     * 
     * Reload the list of sources
     * 
     */
    public void refreshUI() {
        if(allSourcesSummaryWidget != null) {
            allSourcesSummaryWidget.resetList();
            
            SourcesListLoader loader = new SourcesListLoader();
            // Runs synchronously; only each source's load goes to its own thread.
            loader.run();
        }
    }
    
    public void refreshBalloon() {
        // Hiding a visible balloon and rebuilding the list lets the loader decide again whether to
        // show it.
        if(controller.getMainScreenController().getMainScreen().isBalloonHelpVisible()) {
            controller.getMainScreenController().getMainScreen().hideBalloonHelp(false);
            refreshUI();
        }
    }
    private class SourcesListLoader {
        
        public void run() {
            // Source ids in display order; ids with no plugin, or whose plugin has no bar view,
            // are skipped.
            final int order[] = customization.getSourcesOrder();
            synchronized(sourceController) {
                sourceController.removeAllElements();
                viewsMap.clear();
            }
            

            for (int i=0; i<order.length; ++i) {
                SourcePlugin source = sourcePluginManager.getSourcePlugin(order[i]);
                if(source != null && source.hasSourceBarView()) {
                    SourceThumbnailsView sourceView = source.createSourceThumbnailsView(allSourcesSummaryWidget);
                    final SourceThumbnailsViewController sController = sourceView.getController();
                    sController.setSourceBarView(sourceView);
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            // Loading runs off the loader's thread, so the view is added and
                            // recorded before its data may be ready.
                            sController.load();
                        }
                    });                 
                    t.start();

                    allSourcesSummaryWidget.addSourceBarView(sourceView);
                    
                    synchronized(sourceController) {
                        sourceController.addElement(sController);
                        viewsMap.put(sController, sourceView);
                    }
                }
            }
            
            // Balloon help is shown only when no family invite token is pending.
            if(!StringUtil.isNotNullNorEmpty(FamilyHelper.getInstance().getPendingFamilyInviteToken())) {
                controller.getMainScreenController().showBalloonHelp();
            }
        }
        
    }
    
    public void onDestroy() {
        synchronized(sourceController) {
            for(SourceThumbnailsViewController sController : sourceController) {
                sController.onDestroy();
            }
            // Both collections are emptied after destroy, so a later pause or resume reaches no
            // destroyed controller.
            sourceController.removeAllElements();
            viewsMap.clear();
        }
    }

    public void onPause() {
        synchronized(sourceController) {
            for(SourceThumbnailsViewController sController : sourceController) {
                sController.onPause();
            }
        }
    }

    public void onResume(Widget widget) {
        // The given widget replaces the stored one, so later refreshes use it.
        allSourcesSummaryWidget = (AllSourcesSummaryWidget)widget;
        
        synchronized(sourceController) {
            for(SourceThumbnailsViewController sController : sourceController) {
                Widget w = (Widget)viewsMap.get(sController);
                sController.onResume(w);
            }
        }
    }

}
