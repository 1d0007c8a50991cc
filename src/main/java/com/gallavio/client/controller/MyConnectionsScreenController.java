/*
 * Supplies the data and actions for the connections screen: localized titles, whether each of
 * three external services gets a row, whether each service has imported into the pictures source,
 * and navigation to a service's settings or view screen. The configuration, localization, display
 * manager, pictures plugin and services are looked up once in the constructor. A service returned
 * as null gets no row, a null display tag and a not-imported result. The checkbox setting is
 * written straight to the configuration and saved.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.MyConnectionsScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class MyConnectionsScreenController implements ScreenController {
    
    private static final String TAG_LOG = MyConnectionsScreenController.class.getSimpleName();

    private final Controller controller;
    private final MyConnectionsScreen screen;
    private final Configuration configuration;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final SourcePlugin sourcePluginPicture;
    
    private final Service facebookService;
    private final Service dropboxService;
    private final Service instagramService;
        
    /**
     * The name of the service last shown in the service view screen.
     */
    private String serviceName;

    public MyConnectionsScreenController(MyConnectionsScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;

        configuration = controller.getConfiguration();
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
        sourcePluginPicture = controller.getSourcePluginManager().getSourcePlugin(SourcePluginManager.PICTURES_ID);
        facebookService = ServicesUtils.getFacebookService(this.controller);
        dropboxService = ServicesUtils.getDropboxService(this.controller);
        instagramService = ServicesUtils.getInstagramService(this.controller);        
    }

    public String getScreenTitle() {
        return controller.getLocalization().getLanguage("menu_my_connections");
    }
    
    public String getHeaderTitleText() {
        String text = localization.getLanguage("my_connections_header_title");
        // The localized header text may contain the placeholder ${APP_NAME}, which is replaced by
        // the localized app name. For example, "Welcome to ${APP_NAME}" with app_name "Gallery"
        // becomes "Welcome to Gallery".
        return StringUtil.replaceAll(text, "${APP_NAME}", localization.getLanguage("app_name"));
    }
    
    public String getRowWidgetTagFacebook() {
        return (facebookService != null) ? facebookService.getDisplayName() : null;
    }
    
    public String getRowWidgetTagDropbox() {
        return (dropboxService != null) ? dropboxService.getDisplayName() : null;
    }
    
    public String getRowWidgetTagInstagram() {
        return (instagramService != null) ? instagramService.getDisplayName() : null;
    }
    
    public void showSettingServiceScreen(Service service) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The settings screen identifies the service only by its service name, passed under the
        // SERVICE_NAME_PARAM key.
        params.put("SERVICE_NAME_PARAM", service.getServiceName());
        controller.getDisplayManager().showScreenFromParent(Controller.SERVICE_SETTINGS_SCREEN_ID, screen, params);
    }
    
    public String getServiceName() {
        return serviceName;
    }
    
    public void showViewServiceScreen(Service service) {
        // The name is stored before navigating so that getServiceName can later report which
        // service was opened last. The parent id passed along tells the view screen that it was
        // reached from this screen.
        serviceName = service.getServiceName();  
                  
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SERVICE_NAME_PARAM", serviceName);
        params.put("PARENT_VIEW_PARAM", Controller.MY_CONNECTIONS_SCREEN_ID);
        displayManager.showScreenFromParent(Controller.SERVICE_VIEW_CONNECTION_SCREEN_ID, screen, params);
    }
    
    public void setCheckboxStatus(boolean checked) {
        if (checked) {
            configuration.setMyConnectionsCheckBoxStatus(true);
        } else {
            configuration.setMyConnectionsCheckBoxStatus(false);
        }
        // save() persists the new checkbox state right away instead of waiting for a later save
        // elsewhere.
        configuration.save();
    }
       
    public boolean showRowFacebookService() {
        return (facebookService != null) ? true : false;
    }
    
    public boolean showRowDropboxService() {
        return (dropboxService != null) ? true : false;
    }
    
    public boolean showRowInstagramService() {
        return (instagramService != null) ? true : false;
    }
       
    public boolean isFacebookServiceImported() {
        return isServiceImported(facebookService);
    }
    
    public boolean isDropboxServiceImported() {
        return isServiceImported(dropboxService);
    }

    public boolean isInstagramServiceImported() {
        return isServiceImported(instagramService);
    }
    
    private boolean isServiceImported(Service service) {
        // A service counts as imported when it reports the remote URI of the pictures source's
        // sync configuration as imported. A null service gives false without touching the pictures
        // source.
        return (service != null) ? service.getIsSourceImported(sourcePluginPicture.getSyncSource().getConfig().getRemoteUri()) : false;
    }   

    /**
     * The lifecycle callbacks are empty because this controller registers no handlers and starts
     * no work that would need pausing or stopping.
     */
    public void onPause() {
    }

    public void onResume(Screen fromScreen) {
    }

    public void onDestroy() {
    }
}
