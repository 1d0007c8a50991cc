/*
 * Feeds the device overview screen with per-source protection figures for pictures, videos and
 * music. The protected and unprotected counts come from an UnprotectedItemsNotifier and reach the
 * screen through updateLabel. loadDataFromDb runs updateLabel for all three sources, while bus
 * messages trigger it for a single source. Scan start and completion toggle a source's in-progress
 * state, and changes on a plugin's excluded metadata table refresh its figures. Handlers are added
 * by registerToBusService and removed by unregisterToBusService or by opening the selective upload
 * screen, after which messages stop arriving until registration runs again.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThisDeviceScreen;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.List;

public class ThisDeviceScreenController implements ScreenController, BusMessageHandler {
    
    private final ThisDeviceScreen screen;
    private final Controller controller;
    private final Configuration configuration;
    private final Localization localization;
    private final DisplayManager displayManager;
    /**
     * Created per controller; it computes the secured and unsecured counts and starts media scans.
     */
    private final UnprotectedItemsNotifier unprotectedItemsNotifier;
    private final SourcePluginManager sourcePluginManager;
    
    private final SourcePlugin sourcePluginPicture;
    private final SourcePlugin sourcePluginVideo;
    private final SourcePlugin sourcePluginMusic;
    
    public ThisDeviceScreenController(ThisDeviceScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.unprotectedItemsNotifier = new UnprotectedItemsNotifier(controller);
        this.sourcePluginManager = controller.getSourcePluginManager();

        // The three plugins are looked up once, here; the label getters below read from these
        // cached references.
        sourcePluginPicture = controller.getSourcePluginManager().getSourcePlugin(SourcePluginManager.PICTURES_ID);
        sourcePluginVideo = controller.getSourcePluginManager().getSourcePlugin(SourcePluginManager.VIDEOS_ID);
        sourcePluginMusic = controller.getSourcePluginManager().getSourcePlugin(SourcePluginManager.MUSIC_ID);
    }
    
    public void registerToBusService(){
        // Must be balanced by unregisterToBusService, otherwise this controller keeps receiving
        // scan and metadata messages.
        BusService.registerMessageHandler(ScanMessage.class, this);
        BusService.registerMessageHandler(MetadataBusMessage.class, this);
        BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }
    
    public void unregisterToBusService(){
        BusService.unregisterMessageHandler(ScanMessage.class, this);
        BusService.unregisterMessageHandler(MetadataBusMessage.class, this);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, this);
    }
    
    public String getScreenTitle(){
        return controller.getLocalization().getLanguage("menu_thisDevice");
    }

    public void startScan(){
        // Passes false to the notifier's scan trigger; progress arrives later as ScanMessage
        // events handled in receiveMessage.
        unprotectedItemsNotifier.triggerMediaScan(false);
    }
    
    public void receiveMessage(BusMessage message) {
        if (message instanceof ScanMessage) {
            ScanMessage sm = (ScanMessage)message;
            // Scan codes other than started and completed are ignored.
            if (sm.getCode() == ScanMessage.SCAN_STARTED) {
                scanStarted(sm.getSourcePlugin());
            } else if (sm.getCode() == ScanMessage.SCAN_COMPLETED) {
                scanCompleted(sm.getSourcePlugin());
            }
        }else if (message instanceof MetadataBusMessage) {
            MetadataBusMessage m = (MetadataBusMessage)message;
            if(m.getRefreshablePlugin() instanceof SourcePlugin){
                SourcePlugin s = (SourcePlugin)m.getRefreshablePlugin();
                // Reference comparison: only a change to the plugin's excluded metadata table
                // refreshes that source, and other tables of the same plugin are ignored.
                if(s.getExcludedMetadataTable() == m.getTable()){
                    updateLabel(m.getRefreshablePlugin().getId());
                }
            }
        }else if (message instanceof MetadataMultipleOperationsBusMessage) {
            // Only the first message of a batch is examined, re-dispatched through receiveMessage;
            // an empty batch does nothing.
            List<MetadataBusMessage> messages = ((MetadataMultipleOperationsBusMessage) message).getMetadataBusMessages();
            if (!messages.isEmpty()) {
                MetadataBusMessage m = ((MetadataMultipleOperationsBusMessage) message).getMetadataBusMessages().get(0);
                receiveMessage(m);
            }
        }
    }
    
    private void scanStarted(SourcePlugin source) {
        screen.setSourceSyncInProgress(source.getId(), true);
    }

    private void scanCompleted(SourcePlugin source) {
        // The progress flag is cleared before the counts are recomputed, so the final figures
        // follow the end of the scan.
        screen.setSourceSyncInProgress(source.getId(), false);
        updateLabel(source.getId());
    }
    
    public int getUnsecuredItems(int sourceId){
        // Each call resolves the plugin by id and recounts, so repeated calls repeat the work.
        return unprotectedItemsNotifier.computeUnprotectedItemsCount(controller.getSourcePluginManager().getSourcePlugin(sourceId));
    }
    
    public int getSecuredItems(int sourceId){
        return unprotectedItemsNotifier.computeProtectedItemsCount(controller.getSourcePluginManager().getSourcePlugin(sourceId));
    }
    
    public boolean thisDeviceHaveUnprotectedItemStateStored(){
        return configuration.thisDeviceHaveUnprotectedItem();
    }
    
    public String thisDeviceHeaderTitleUnsecuredText(){
        return localization.getLanguage("thisDevice_header_title_unsecured");
    }
    
    public String thisDeviceHeaderMessageUnsecuredText(){
        return localization.getLanguage("thisDevice_header_message_unsecured");
    }
    
    public String thisDeviceHeaderTitleSecuredText(){
        return localization.getLanguage("thisDevice_header_title_secured");
    }
    
    public String thisDeviceHeaderMessageSecuredText(){
        return localization.getLanguage("thisDevice_header_message_secured");
    }
    
    public String getThisDeviceSourcesRowWidgetTagPictures(){
        return sourcePluginPicture.getLabel();
    }
    
    public String getThisDeviceSourcesRowWidgetTagVideos(){
        return sourcePluginVideo.getLabel();
    }
    
    public String getThisDeviceSourcesRowWidgetTagMusic(){
        return sourcePluginMusic.getLabel();
    }

    public void showSelectiveUploadScreen(SourcePlugin plugin){
        //Show the selective upload screen
        displayManager.showScreen(Controller.SELECTIVE_UPLOAD_SCREEN_ID ,plugin);

        /*unregister the bus message handlers*/
        unregisterToBusService();
        
        /*Tracks an analytics event*/
        String sourceTag = plugin.getTag().toLowerCase();
        // The source tag is lower-cased before reporting, so the analytics value does not depend
        // on the tag's case.
        screen.reportUploadToAnalytics(sourceTag);
    }
    
    /**
     * Stores the flag and then persists the whole configuration with save.
     */
    public void setCheckboxStatus(boolean status){
        if(status == true){
            configuration.setThisDeviceSidemenuAlertCheckBoxStatus(true);
        }else{
            configuration.setThisDeviceSidemenuAlertCheckBoxStatus(false);
        }
        configuration.save();
        
        controller.getMainScreenController();
    }

    public boolean runOnSeparateThread() {
        return true;
    }
    
    public String getThisDeviceSourcesTitleCounter(long unprotectedItemsCount){
        String titleCounterText = localization.getLanguage("thisDevice_body_source_advice_unsecure");
        // Every ${N} placeholder is replaced by the count; with a count of 5, each ${N} becomes 5.
        return StringUtil.replaceAll(titleCounterText, "${N}", String.valueOf(unprotectedItemsCount));
    }
    
    public String getThisDeviceSourcesMessage(int sourceId, long securedItemsCount, long unsecuredItems){
        String message;
        message = null;

        // The checks are independent ifs, so a later match overwrites an earlier one; a negative
        // count matches none and null is returned.
        if(securedItemsCount == 0 && unsecuredItems == 0){
            message = localization.getLanguage("thisDevice_body_source_advice_none_found_to_secured");
        } 
        if(securedItemsCount == 0 && unsecuredItems > 0){
            message = localization.getLanguage("thisDevice_body_source_advice_none_secured");
        }
        // Secured 1 with unsecured 0 also matches the next branch, whose result (count 1) replaces
        // this one.
        if(securedItemsCount == 1 && unsecuredItems == 0){
            message = localization.getLanguageWithNumber("thisDevice_body_source_full_secured", sourcePluginManager.getSourcePlugin(sourceId).getTag(), 1);
            message = StringUtil.replaceAll(message, "${N}", String.valueOf(securedItemsCount));
        }
        if(securedItemsCount > 0 && unsecuredItems == 0){
            message = localization.getLanguageWithNumber("thisDevice_body_source_full_secured", sourcePluginManager.getSourcePlugin(sourceId).getTag(), (int)securedItemsCount);
        }
        // For example, secured 3 with unsecured 2 gives the advice_secure text with ${N} set to 3;
        // the unsecured count is not inserted.
        if(securedItemsCount > 0 && unsecuredItems > 0){
            message = localization.getLanguage("thisDevice_body_source_advice_secure");
            message = StringUtil.replaceAll(message, "${N}", String.valueOf(securedItemsCount));
        }

        return message;
    }
        
    public void onPause() {

    }

    public void onResume(Screen screen) {

    }

    public void onDestroy() {
       
    }
    
    public void loadDataFromDb()
    {
        // pictures, videos and music
        int sourcesIds[] = new int[]{
                SourcePluginManager.PICTURES_ID,
                SourcePluginManager.VIDEOS_ID,
                SourcePluginManager.MUSIC_ID
        };

        // Each source goes through updateLabel, so each one recounts both secured and unsecured
        // items.
        for (int sourceId : sourcesIds) {
            updateLabel(sourceId);
        }
    }
   
    /**
     * Update UI element for this device source
     * 
     * @param sourceId the id of the source to update
     */
    protected void updateLabel( int sourceId ){

        int secured = getSecuredItems(sourceId);
        int unsecured = getUnsecuredItems(sourceId);
        // Both counts are computed once and reused for every widget update below, keeping message,
        // counter, icon and buttons consistent with each other.
        screen.setSourceMessage(sourceId, secured, unsecured);
        
        // Update the counters
        screen.setSourceTitleCounter(sourceId, unsecured);

        // Update the source icons
        screen.setSourceIconBackground(sourceId, unsecured > 0);

        // Update the protect and share button
        screen.setSourceButtons(sourceId, secured > 0, unsecured > 0);

    }
    
}
