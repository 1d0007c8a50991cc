package com.gallavio.client.controller;

import com.gallavio.client.configuration.BalloonsStatus;
import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.GallavioSourceReport;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.Poller;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyView;
import com.gallavio.client.ui.AllSourcesSummaryWidget;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LabelPickerResultReceiver;
import com.gallavio.client.ui.MainScreen;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.RefreshablePluginView;
import com.gallavio.client.ui.view.SourceView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class MainScreenController implements ScreenController, BusMessageHandler {

	private static final String TAG_LOG = MainScreenController.class
			.getSimpleName();

	/**
	 * A magic ID to check if the all sources summary is displayed
	 */
	public static final int BUTTONID_ALLSOURCESSUMMARY = -123456;


	protected int RETRY_POLL_TIME = 1;

	/**
	 * The list of sources that raised a local storage full error during this
	 * synchronization.
	 */
	private final Vector<RefreshablePlugin> localStorageFullSources = new Vector<RefreshablePlugin>();

	/**
	 * The list of sources that raised a server quota full error during this
	 * synchronization.
	 */
	private final Vector<RefreshablePlugin> serverQuotaFullSources = new Vector<RefreshablePlugin>();

	private Poller retryPoller = null;

	/**
	 * These values are set during a refresh to help control the display of
	 * dialogs.
	 */
	protected boolean dontDisplayStorageLimitWarning = false;
	protected boolean dontDisplayServerQuotaWarning = false;


	protected boolean showCrouton = true;

	private Widget balloonHelpWidget;

	protected Vector<Widget> tabs = new Vector<Widget>();

	protected Widget currentTab = null;

	private boolean childScreenShown = false;
	private int balloonId = -1;

	/**
	 * This is the id of the first introduction balloon. If it was displayed
	 * and then dismissed then the id should be found in the BallonsStatus
	 * object.
	 */
	public static final int FIRST_USAGE_BALLOON_ID = 0;

	/*
	 * Instance of the main screen
	 */
	protected MainScreen mainScreen;

	/**
	 * Access to the persistent configuration.
	 */
	protected final Configuration configuration;

	/**
	 * A reference to the displayManager.
	 */
	protected final DisplayManager displayManager;

	/**
	 * A reference to the created source plugins manager.
	 */
	protected final SourcePluginManager sourcePluginManager;

	/**
	 * A reference to the localization manager.
	 */
	protected final Localization localization;

	/**
	 * A reference to the customization of the application.
	 */
	protected final Customization customization;

	/**
	 * A reference to the NotificationController.
	 */
	protected final NotificationController notificationController;

	/**
	 * A reference to the controller. It is used as a service locator.
	 */
	protected final Controller controller;

	/**
	 * Used to check the status of the network connection.
	 */
	protected NetworkStatus networkStatus;

	/**
	 * This is the object used to trigger sync.
	 */
	private final RefreshTrigger refreshTrigger;

	/**
	 * This keeps track of the first time some ballons are displayed. The
	 * persistence is delegated to the Configuration object, so caution
	 * must be used to use only ids not re-used with the same class.
	 */
	private final BalloonsStatus balloonsStatus;


	public MainScreenController(Controller controller, MainScreen homeScreen,
			NetworkStatus networkStatus) {
		mainScreen = homeScreen;

		// Make quick references for the high use fields to avoid too
		// many method calls
		this.configuration = controller.getConfiguration();
		this.displayManager = controller.getDisplayManager();
		this.sourcePluginManager = controller.getSourcePluginManager();
		this.localization = controller.getLocalization();
		this.customization = controller.getCustomization();
		this.notificationController = controller.getNotificationController();

		this.controller = controller;

		this.networkStatus = networkStatus;

		// Get a reference to the refresh trigger
		refreshTrigger = controller.getRefreshTrigger();
		refreshTrigger.setNotificationScreen(homeScreen);

		// Initialize the balloon status info
		balloonsStatus = new BalloonsStatus(this.getClass());

		// Register to a few message from the bus
		BusService.registerMessageHandler(RefreshMessage.class, this);
		BusService.registerMessageHandler(NotificationMessage.class, this);
		BusService.registerMessageHandler(DownloadTaskMessage.class, this);
		BusService.registerMessageHandler(UploadTaskMessage.class, this);

	}

	public void setBalloonsHelpWidget(Widget newBalloonHelpWidget) {
		this.balloonHelpWidget = newBalloonHelpWidget;
	}

	/**
	 * Called when the main screen is initialised.
	 * @param firstStartOfScreen when true we are initializing the screen for
	 * the first time. When false this is called again after the screen was
	 * destroyed an re-created, for example during a screen rotation.
	 */
	public void initScreen(boolean firstStartOfScreen) {

		// At the first start of the screen open the page for all the sources
		if (firstStartOfScreen) {

			// Tab state is reset only on a real first start. On re-creation, such as a rotation,
			// the existing tabs and current tab are kept.
			currentTab = null;
			tabs = new Vector<Widget>();

			// if ask email feature is currently enabled, check on the server
			// if the user already has a email set.
			if (configuration.getEmailRequestPostUpgradePending() && customization.isEmailRequestScreenEnabled()) {
				if (Log.isLoggable(Log.INFO)) {
					Log.info(TAG_LOG,"Need to check if user set email on server");
				}
				TaskExecutor taskExecutor = controller.getNetworkTaskExecutor();
				CheckRemoteEmailTask checkTask = new CheckRemoteEmailTask();
				// The email check is scheduled only if an equal task is not already queued. Every
				// CheckRemoteEmailTask has the same id, so a rotation or restart cannot queue a
				// duplicate.
				if (taskExecutor.findTask(checkTask) == null) {
					taskExecutor.scheduleTaskWithPriority(checkTask, 0, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
				}
			}

			showFacebookVideosPopupIfNeeded();
		}


		mainScreen.setPendingError(configuration.getPendingErrorNotifications());

		// Open the all sources tab only the first time the screen started.
		// After that we are returning from the same application.
		if (firstStartOfScreen) {
			showDetailedSourceScreen(BUTTONID_ALLSOURCESSUMMARY);
		} else if(currentTab instanceof FullSourceView) {
			FullSourceView chronoView = (FullSourceView)currentTab;
			try {
				FullSourceViewController chronoViewController = chronoView.getController();
				chronoViewController.selectedItemsChanged();
			} catch(Exception e) {
				Log.error(TAG_LOG,"Controller of the fullsourceview is null, this error MUST to be fixed!!! related to actionbar");
			}
		}

		// If we are playing music start the screen showing the player
		showOpenTrackScreenIfPlayerOngoing();

		// Set up the operations state text
		updateOperationsState();

		showServiceCroutonWarningIfNeeded();

		updateModifiedAndDeletedItems();
	}
	
	private void updateModifiedAndDeletedItems(){
		// This runs on its own thread because scanning for modified and deleted items and saving
		// the configuration may be slow.
		Thread thread = new Thread(new Runnable(){

			public void run() {
				// if first install, no need update possible modifications
				if(configuration.getLastItemModificationDate() == 0){
					
					configuration.setLastItemModificationDate(System.currentTimeMillis());
					configuration.save();
				}else{
				
					MediaContentResolver mediaContentResolver = controller.getContentResolver();
					mediaContentResolver.getModifiedAndDeletedItems(controller.getSourcePluginManager(),controller);
					configuration.setLastItemModificationDate(System.currentTimeMillis());
					configuration.save();
				}
				
			}
			
		});
		thread.start();

	}

	private void showFacebookVideosPopupIfNeeded() {
		final Service facebookService = ServicesUtils.getFacebookService(controller);

		if (facebookService == null || !facebookService.getIsAuthorized()) {
			return;
		}

		Vector<String> importedSources = facebookService.getImportedSources();
		// The popup shows only when exactly one media type, the pictures one, is imported from the
		// service, meaning videos are not imported yet.
		if (importedSources == null || importedSources.size() != 1 || !importedSources.contains(getPicturesMediaType())) {
			return;
		}

		String message = localization.getLanguage("facebook_videoimport_invitation_text");
		message = StringUtil.replaceAll(message, "${APP_NAME}", localization.getLanguage("app_name"));

		String continueText = localization.getLanguage("facebook_videoimport_invitation_continue_button");
		String cancelText = localization.getLanguage("facebook_videoimport_invitation_cancel_button");

		displayManager.askGeneralTwoAnswersQuestion(mainScreen, message,
				new Runnable() {
			public void run() {
				if (displayManager.isConnectionAvailableOrDisplayMessage(mainScreen, localization.getLanguage("no_connection_toast"))) {
					ServiceAuthenticatorScreenController authController = controller.getServiceAuthenticatorScreenController();
					authController.authenticateService(facebookService, new ServiceAuthenticatorScreenController.RefreshExternalServicesAndClose(facebookService, controller, authController));	
				}
			}
		},
		continueText,
		null,
		cancelText,
		0);
	}


	private String getPicturesMediaType() {
		// 16 is the pictures source
		return sourcePluginManager.getSourcePlugin(SourcePluginManager.PICTURES_ID).getSyncSource().getConfig().getRemoteUri();
	}

	private void showServiceCroutonWarningIfNeeded() {
		Vector<Service> cloudServices = ServicesUtils.getCloudServices(controller);
		// One permanent crouton is shown for each cloud service with a connection error and import
		// enabled. Tapping it asks whether to reconnect and hides that crouton.
		for (final Service cloudService : cloudServices) {
			if (ServicesUtils.getServiceHasConnectionErrorAndImportEnabled(cloudService)) {
				String text = localization.getLanguage("service_connection_error_crouton_text");
				text = StringUtil.replaceAll(text, "${SERVICE_NAME}", cloudService.getDisplayName());
				
				final CroutonContent croutonContent = new CroutonContent(
						text, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
				croutonContent.setImage(CroutonContent.DEFAULT_IMAGE);
				croutonContent.setPermanent(true);
				
				croutonContent.setOnClick(new Runnable() {
					public void run() {
						Runnable reconnectAction = new Runnable() {
							public void run() {
								ServiceSettingsScreenController sssc = new ServiceSettingsScreenController(null, cloudService, controller);
								sssc.reconnectOptionSelected();
							}
						};
						String text = localization.getLanguage("service_connection_error_dialog_text_message");
						text = StringUtil.replaceAll(text, "${SERVICE_NAME}", cloudService.getDisplayName());
						text = StringUtil.replaceAll(text, "${APP_NAME}", localization.getLanguage("app_name"));

						String reconnectText = localization.getLanguage("service_connection_error_dialog_button_text_reconnect");
						String cancelText = localization.getLanguage("service_connection_error_dialog_button_text_cancel");

						displayManager.askGeneralTwoAnswersQuestion(mainScreen, text, reconnectAction, reconnectText, null,
								cancelText, 0);

						displayManager.hideCrouton(croutonContent);
					}
				});

				displayManager.showCrouton(croutonContent);							
			}
		}
	}
	
	public void releaseWifi() {
	}

	public boolean getChildScreenShown(){
		return this.childScreenShown;
	}

	private void showOpenTrackScreenIfPlayerOngoing() {
		// Check if we are playing music. In this case show the
		// open track detail screen.
		SourcePlugin musicSource = sourcePluginManager.getSourcePlugin(SourcePluginManager.MUSIC_ID);
		// A missing music plugin simply skips the check.
		if (musicSource != null) {
			ItemPlayer musicPlayer = musicSource.getItemPlayer();
			// The player screen opens if playback is pending or play was requested, so starting
			// the app during playback returns to the player.
			if (musicPlayer != null && musicPlayer.getPlayback() != null && (musicPlayer.getPlayback().getPlaybackMode() == Playback.PlaybackMode.PENDING || musicPlayer.isPlayRequested() ) ) {
				displayManager.showScreen(Controller.OPEN_ITEM_SCREEN_ID, musicSource);
			}
		}
	}

	public MainScreen getMainScreen() {
		return this.mainScreen;
	}

	/**
	 * Called when the back button is pressed.
	 */
	public void backPressed() {

		// Check if we are closing the main screen
		if (isAllSourcesSummaryViewFocused()) {
			// Check if we are closing the ballon help, if that is the
			// case close that instead of exiting
			if (mainScreen != null && mainScreen.isBalloonHelpVisible()) {
				mainScreen.hideBalloonHelp(true);
			} else {
				closeAllTabsAndMainScreen();
			}
		} else if (currentTab != null && currentTab instanceof ThumbnailsGridView) {
			// If the view did not handle the back press return to the all sources summary
			if (!((ThumbnailsGridView)currentTab).onBackPressed()) {
				showDetailedSourceScreen(BUTTONID_ALLSOURCESSUMMARY);
				mainScreen.reportSessionToMonitor();
			}
		}
	}

	/**
	 * Called when the back button is pressed. This will close all the open
	 * tabs and close the main screen.
	 */
	private void closeAllTabsAndMainScreen() {
		// Give chance to all the tabs to close
		closeAllTabs();

		closeMainScreen();
	}

	/**
	 *  Closes the main screen
	 */
	protected void closeMainScreen() {
		if (mainScreen != null) {
			mainScreen.close();
		}
	}

	/**
	 * Called when the back button is pressed. This will close all the open
	 * tabs.
	 */
	private void closeAllTabs() {
		if (getTabs() != null) {
			for (Widget tab: getTabs()) {
				closeTab(tab);
			}
		}
	}

    /**
     * When search button or field is pressed we forward it to the
     * current view if it is a thumbnails grid.
     */
    public void searchPressed() {
        if(currentTab != null && currentTab instanceof ThumbnailsGridView) {
            ((ThumbnailsGridView)currentTab).searchPressed();
        }
    }

	public LabelPickerResultReceiver getLabelPickerResultReceiver() {
		LabelPickerResultReceiver defaultLabelPickerResultReceiver = null;

		if (currentTab instanceof FullSourceView) {
			FullSourceView fullView = (FullSourceView) currentTab;
			FullSourceViewController fullViewController = fullView.getController();
			if (fullViewController != null) {
				return fullViewController.getLabelPickerResultReceiver();
			}
		}

		return defaultLabelPickerResultReceiver;
	}

	public SaveToResultReceiver getSaveToResultReceiver() {
		SaveToResultReceiver defaultSaveToResultReceiver = null;

		if (currentTab instanceof FullSourceView) {
			FullSourceView fullView = (FullSourceView) currentTab;
			FullSourceViewController fullViewController = fullView.getController();
			if (fullViewController != null) {
				return fullViewController.getSaveToResultReceiver();
			}
		}

		return defaultSaveToResultReceiver;
	}

	private String getFirstSyncBalloonMsg(boolean remoteItemsAlreadyUploaded) {
		String msg;
		if (remoteItemsAlreadyUploaded) {
			msg = localization.getLanguage("balloon_media_introduction_remote_items");
		} else {
			msg = localization.getLanguage("balloon_media_introduction_local_items");
		}
		return msg;
	}

	public void showBalloonHelp(){
		boolean firstBalloonDisplayed = false;
		// If the balloon status cannot be read, the balloon is treated as never shown, so the
		// introduction may be shown again.
		try {
			firstBalloonDisplayed = getBallonStatus().getDisplayed(FIRST_USAGE_BALLOON_ID);
		} catch (Exception e) {
			// ignore, the balloon is treated as not displayed
		}
		// Check if we should display an intro balloon or not
		if (!firstBalloonDisplayed) {
			String bubbleMsg = null;
			// The message depends on whether a new account has been created
			if (!configuration.getNewAccountCreated()) {
				bubbleMsg = getFirstSyncBalloonMsg(true);
			} else {
				bubbleMsg = getFirstSyncBalloonMsg(false);
			}
			// Check if autoupload is disabled, in this case we need to warn the user
			// that items need to be manually uploaded
			if (!configuration.isAutomaticImportItemsIntoDigitalLife() && customization.isPIMOnlyAvailable()) {
				showManualUploadBalloon(FIRST_USAGE_BALLOON_ID);
			} else if (balloonHelpWidget != null && bubbleMsg != null) {
				showBalloonHelp(
						this.balloonHelpWidget,
						bubbleMsg,
						FIRST_USAGE_BALLOON_ID);
			}
		}
		
	}
	private void showBalloonHelp(int actionId, String help, int balloonId) {
		if (mainScreen != null) {
			// show the help
			mainScreen.showBalloonHelp(actionId, help);

			this.balloonId = balloonId;
		}
	}

	private void showBalloonHelp(Widget widget, String help, int balloonId) {
		if (mainScreen != null) {
			// show the help
			mainScreen.showBalloonHelp(widget, help);
			
			this.balloonId = balloonId;
		}
	}

	/**
	 * Called by the MainScreen when a balloon help is dismissed.
	 */
	public void balloonHelpDismissed() {
		// Save that this balloon help was shown so that it is not shown
		// again unless the user reset the user interface
		if (balloonsStatus != null && balloonId != -1) {
			try {
				// Save the status of the balloon we were just showing
				balloonsStatus.setDisplayed(balloonId, true);
			} catch (Exception e) {
				// some errrors are occurring during flush...cannot do nothing about it
				return;
			} finally {
				// The id is cleared even when saving fails, so a failed save is not retried on a
				// later dismissal.
				balloonId = -1;
			}
		}
	}

	public BalloonsStatus getBallonStatus() {
		return balloonsStatus;
	}

	public void resetBallonStatus() {
		try {
			balloonsStatus.resetBallonStatus(FIRST_USAGE_BALLOON_ID);
			balloonId = -1;
		} catch (Exception e) {
		}
	}

	public void showManualUploadBalloon(int balloonId) {
		// 3 is the upload button
		showBalloonHelp(3,localization.getLanguage("balloon_media_introduction_autoupload_disabled"),balloonId);
	}

	/**
	 * Get the list of ids of the sources for which the manual upload is
	 * supported. The list is filled only when the all sources summary is
	 * focused.
	 * @return the ids of the sources supporting selective upload
	 */
	public Vector<Integer> getSelectiveUploadDropdownOptions() {
		Vector<Integer> options = new Vector<Integer>();

		// Decide what to based on what tab is currently being shown
		if(isAllSourcesSummaryViewFocused()) {
			// Check all the sources, if they support selective upload then
			// include them in the drop down
			Enumeration<SourcePlugin> sources = sourcePluginManager.getEnabledAndWorkingSources();
			while(sources.hasMoreElements()) {
				SourcePlugin sourcePlugin = sources.nextElement();
				if (sourcePlugin.getSupportsSelectiveUpload()) {
					options.addElement(sourcePlugin.getId());
				}
			}

		}
		return options;
	}

	public void showSelectiveUpload(int sourcePluginId) {
		SourcePlugin sourcePlugin = sourcePluginManager.getSourcePlugin(sourcePluginId);
		displayManager.showScreen(Controller.SELECTIVE_UPLOAD_SCREEN_ID, sourcePlugin);
		childScreenShown = true;
	}

	/**
	 * Called to display a local storage full warning. It is called after all
	 * the sources have been refreshed and only if at least one had a local
	 * storage full error.
	 *
	 * @param localStorageFullSources The list of the sources that suffered from
	 *                                the error.
	 */
	protected void displayStorageLimitWarning(Vector localStorageFullSources) {
		// The client-full notification is sent even when the dialog is suppressed or the screen is
		// in the background. Only the dialog depends on the foreground state and the suppression
		// flag.
		logSyncSourceErrors(localStorageFullSources);
		if (isInForeground() && !dontDisplayStorageLimitWarning) {
			String message = localization.getLanguage("message_storage_limit");
			controller.getDialogController().showOkDialog(mainScreen, message);
			showCrouton = false;
		}
		// Issue a client full notification
		controller.notifyClientFull();
	}

	/**
	 * Called to display a server quota full warning. It is called after all
	 * the sources have been refreshed and only if at least one had a server
	 * quota full error.
	 * @param serverQuotaFullSources The list of the sources that suffered from
	 *                               the error.
	 */
	protected void displayServerQuotaWarning(Vector serverQuotaFullSources) {
		logSyncSourceErrors(serverQuotaFullSources);
		// No dialog is shown if any refreshed plugin already had a quota-full status before this
		// refresh. prepareRefresh sets this flag so the same warning is not repeated on every
		// refresh.
		if (isInForeground() && !dontDisplayServerQuotaWarning) {
			showDialog();
			showCrouton = false;
		}
	}

	private void showDialog() {
		if (configuration.getSubscriptionsEnabled()&& controller.getCustomization().isSubscriptionButtonAvailable()) {
			String msg = localization.getLanguage("dialog_server_full_subscriptions_enabled");
			final String upgradeOption = localization.getLanguage("dialog_server_full_upgrade_option");
			final String dialogCancel = localization.getLanguage("dialog_cancel");

			// The cancel option, id 1, is also passed as the default selection.
			final DialogOption[] options = new DialogOption[]{
					new DialogOption(displayManager, mainScreen, upgradeOption, 0) {
						public void onClick() {
							try {
								if (customization.isExternalUpgradeLinkUrl()) {
									displayManager.showScreen(17);
								} else {
									displayManager.showScreen(18, "updatePlan", null);
								}

							} catch (Exception ex) {
								Log.error(TAG_LOG, "Cannot show screen", ex);
							}
						}
					},
					new DialogOption(displayManager, mainScreen, dialogCancel, 1) {
						public void onClick() {
						}
					}
			};
			options[1].setDark(true);
			displayManager.promptSelection(mainScreen, msg, options, 1);
		} else {
			String msg = localization.getLanguage("dialog_server_full");
			displayManager.showOkDialog(mainScreen, msg, localization.getLanguage("dialog_ok"));
		}
	}

	/**
	 * Called when the refresh button is pressed.
	 */
	public void startRefresh() {
		if(Log.isLoggable(Log.TRACE)) { Log.trace(TAG_LOG, "refresh pressed"); }
		if (!networkStatus.isConnected()) {
			displayManager.showMessage(mainScreen, localization.getLanguage("no_connection_toast"));
			return;
		}

		if (isSynchronizing()) {
			// If a refresh is in progress don't start this one
			return;
		}

		if (isAllSourcesSummaryViewFocused()) {
			refreshAllPlugins("manual");
		} else if (currentTab instanceof RefreshablePluginView) {
			RefreshablePluginView refreshableView = (RefreshablePluginView) currentTab;
			RefreshablePlugin refreshablePlugin = refreshableView.getRefreshablePlugin();
			refreshPlugin("manual", refreshablePlugin);
		}
	}

	/**
	 * Show the notification screen. Called when the user taps on the
	 * notification button.
	 */
	public void showNotificationScreen() {
		if(Log.isLoggable(Log.TRACE)) { Log.trace(TAG_LOG, "notification pressed"); }
		displayManager.showScreen(Controller.NOTIFICATION_SCREEN_ID);
		childScreenShown = true;
	}

	public void showThisDeviceScreen() {
		if(Log.isLoggable(Log.TRACE)) { Log.trace(TAG_LOG, "showThisDeviceScreen"); }
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("THIS_DEVICE", "FROM_SIDEMENU");
		displayManager.showScreen(Controller.THIS_DEVICE_SCREEN_ID, map);
		childScreenShown = true;
	}

	public void showMyConnectionsScreen() {
		if(Log.isLoggable(Log.TRACE)) { Log.trace(TAG_LOG, "showMyConnectionsScreen"); }
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("MY_CONNECTIONS", "FROM_SIDEMENU");
		displayManager.showScreen(Controller.MY_CONNECTIONS_SCREEN_ID, map);
		childScreenShown = true;
	}

	public void refreshAllPlugins(String syncType) {
		Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>();

		Enumeration<RefreshablePlugin> refreshablePluginsE = sourcePluginManager.getRefreshablePlugins();
		while (refreshablePluginsE.hasMoreElements()) {
			RefreshablePlugin refreshablePlugin = refreshablePluginsE.nextElement();
			refreshablePlugins.addElement(refreshablePlugin);
		}

		refreshAllPlugins(syncType, refreshablePlugins, false, 0, 0L, false);
	}

	public void refreshPlugin(String syncType, RefreshablePlugin refreshablePlugin) {
		if(Log.isLoggable(Log.TRACE)) { Log.trace(TAG_LOG, "refreshPlugin"); }
		Vector<RefreshablePlugin> refreshablePlugins = new Vector<RefreshablePlugin>();
		refreshablePlugins.addElement(refreshablePlugin);
		refreshAllPlugins(syncType, refreshablePlugins, false, 0, 0L, false);
	}
	
	public void refreshAllPlugins(String syncType, Vector<RefreshablePlugin> refreshablePlugins, boolean reset,
			int direction, long delay, boolean fromOutside) {
		if(Log.isLoggable(Log.TRACE)) { Log.trace(TAG_LOG, "refreshAllPlugins "+refreshablePlugins.size()); }

		// This can be extended by the subclasses
		prepareRefresh(syncType, refreshablePlugins, reset, direction, delay, fromOutside);

		// Trigger the actual refresh
		fireRefresh(syncType, refreshablePlugins, false, 0);
	}

	protected void fireRefresh(String syncType, Vector<RefreshablePlugin> refreshablePlugins, boolean reset,
			int direction) {

		// Trigger the actual refresh (if needed)

		refreshTrigger.start(syncType, refreshablePlugins);

	}

	/**
	 * Commands to do before the refresh operation is kicked off. Caution,
	 * this can be called when nothing happens because no plugints have been
	 * found that are actually to be sync'd or because the plugins are not
	 * enabled for sync.
	 */
	public void prepareRefresh(String syncType, Vector<RefreshablePlugin> refreshablePlugins, boolean reset,
			int direction, long delay, boolean fromOutside) {
		// Before refreshing check if there is something to show and reset
		// the relevant variables. In particular:
		dontDisplayStorageLimitWarning = false;
		dontDisplayServerQuotaWarning = false;

		for (int i=0;i<refreshablePlugins.size();++i) {
			RefreshablePlugin refreshablePlugin = refreshablePlugins.elementAt(i);
			switch (refreshablePlugin.getConfig().getLastSyncStatus()) {
				case 153: // server quota full
					dontDisplayServerQuotaWarning = true;
					break;
				case 154: // storage limit
					dontDisplayStorageLimitWarning = true;
					break;
			}
		}
	}

	/**
	 * Asks the user if he really want to exit the application
	 */
	public void exit() {
		displayManager.askYesNoQuestion(mainScreen, "Are you sure you want to exit?", new ExitAction(), null, 0);
	}

	/**
	 * Show the settings screen. Called when the user selects settings
	 */
	public void showSettingsScreen() {

		displayManager.showScreen(Controller.SETTINGS_SCREEN_ID);
		childScreenShown = true;
	}


	/**
	 * Show the help screen. Called when the user selects help
	 */
	public void showHelpScreen() {
		if(StringUtil.isNotNullNorEmpty(customization.getHelpFromUrl())){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("PARAM_URL", customization.getHelpFromUrl());
			params.put("PARAM_CALLBACK", customization.getHelpCallback());
			params.put("PARAM_TITLE", localization.getLanguage("helpscreen_title"));
			displayManager.showScreen(Controller.WEB_VIEW_SCREEN_ID, params);
			childScreenShown = true;
		}
	}

	/**
	 * Show the about screen. Called when the user selects about
	 */
	public void showAboutScreen() {

		displayManager.showScreen(Controller.ABOUT_SCREEN_ID);
		childScreenShown = true;
	}

	/**
	 * Show the account settings screen.
	 */
	public void showAccountSettingsScreen() {

		displayManager.showScreen(Controller.ACCOUNT_SETTINGS_SCREEN_ID);
		childScreenShown = true;
	}

	public boolean isInForeground() {
		return mainScreen != null;
	}

	// ----------------------------- Methods of ScreenController ---
	//
	/**
	 * Called when the home screen screen is sent to background.
	 * Pauses the controller of the active tabs.
	 */
	public void onPause() {
		for (Widget tab: getTabs()) {
			tab.pause();
		}

		// Disassociate the notification screen from the refresh trigger
		refreshTrigger.setNotificationScreen(null);

	}

	/**
	 * Sets the homescreen when screen is redisplayed.
	 * Resumes the controller of the active tabs
	 */
	public void onResume(Screen screen) {
		// The screen is stored before the tabs resume and before the refresh trigger gets it back,
		// so anything triggered below sees the current screen.
		setMainScreen((MainScreen)screen);
		for (Widget tab: getTabs()) {
			tab.resume();
		}

		// Reassociate the notification screen with the refresh trigger
		refreshTrigger.setNotificationScreen(screen);

		if(mainScreen != null){
			mainScreen.setPendingError(configuration.getPendingErrorNotifications());
		}

		// An automatic "push" refresh runs on resume only when coming back from the background,
		// not when returning from a child screen this controller opened. It also requires sync
		// mode 0 and no refresh already running.
		if (!childScreenShown) {
			// force refresh when back from background
			// if there is no ongoing child screen and not syncing
			// already in progress

			if (configuration.getSyncMode() == 0){
				if(!isSynchronizing()) {
					refreshAllPlugins("push");
				}
			}
		}
		// This is cleared on every resume, so the next resume without a child screen counts as a
		// return from the background.
		childScreenShown = false;

		// Restore the last crouton
		displayManager.showLastCrouton();

		// Hide the pending notifications
		notificationController.hideNotification(NotificationController.NOTIFICATION_ID_UPLOADED);
		notificationController.hideNotification(NotificationController.NOTIFICATION_ID_FAMILY_WALL);
		notificationController.hideNotification(NotificationController.NOTIFICATION_ID_INVALID_CREDENTIALS);
		notificationController.hideNotification(18);
		notificationController.hideNotification(NotificationController.NOTIFICATION_ID_THIS_DEVICE_UNPROTECTED_ITEMS);
		notificationController.hideNotification(NotificationController.NOTIFICATION_ID_MY_CONNECTIONS);

		// Now make sure that the notifications are enabled
		notificationController.enableNotifications();
	}

	public void setMainScreen(MainScreen screen) {
		mainScreen = screen;
	}

	public void setChildShown() {
		childScreenShown = true;
	}

	/**
	 *  Called when the MainScreen is destroyed
	 */
	public void onDestroy() {
		// The screen is cleared first, so background threads that check mainScreen for null stop
		// touching the destroyed screen.
		setMainScreen(null);

		for (Widget tab: getTabs()) {
			tab.destroy();
		}

		// A fresh vector is used instead of clearing, so anyone still holding the old list from
		// getTabs does not see it change under them.
		tabs = new Vector<Widget>();
		currentTab = null;

		// Remove this screen from the list of notification screens
		refreshTrigger.setNotificationScreen(null);

		// Unhook from the listeners we registered
		BusService.unregisterMessageHandler(RefreshMessage.class, this);
		BusService.unregisterMessageHandler(NotificationMessage.class, this);
		BusService.unregisterMessageHandler(DownloadTaskMessage.class, this);
		BusService.unregisterMessageHandler(UploadTaskMessage.class, this);
	}

	/**
	 * Close the tab passed. The method must be overrided by the platform
	 * classes.
	 */
	protected abstract void closeTab(Widget widget);

	/**
	 * Adds the widget to the vector of open tabs. If already there it is
	 * not added.
	 * @param widget The widget to add.
	 */
	protected void newWidgetCreated(Widget widget) {
		// The contains check keeps the tab list free of duplicates, so pause, resume and destroy
		// reach each tab only once.
		if (!getTabs().contains(widget)) {
			getTabs().add(widget);
		}
	}



	// --------------------------------------------- Private methods ----------

	/**
	 * Logs sync source error. It assumes that the sync status of the source
	 * passed to this method is in the error state.
	 * @param storageLimitOrserverQuotaFullSources the list of sources that are in error
	 */
	protected void logSyncSourceErrors(Vector storageLimitOrserverQuotaFullSources) {
		for(int i = 0; i < storageLimitOrserverQuotaFullSources.size(); ++i) {
			SourcePlugin sourcePlugin = (SourcePlugin)storageLimitOrserverQuotaFullSources.elementAt(i);

			switch (sourcePlugin.getConfig().getLastSyncStatus()) {
				case 153: // server quota full
					Log.error(TAG_LOG, "Server quota full for source " + sourcePlugin.getLabel());
					break;
				case 154: // storage limit
					Log.error(TAG_LOG, "Storage limit reached for source " + sourcePlugin.getLabel());
					break;
			}
		}
	}

	/**
	 * Show the detailed screen for a source with a given id or all the sources
	 * if BUTTONID_ALLSOURCESSUMMARY is passed as id.
	 * @param sourceId
	 */
	public void showDetailedSourceScreen(int sourceId) {
		showDetailedSourceScreen(sourceId, false);


	}

	public void showDetailedSourceScreen(int sourceId, boolean silent) {
		
		Widget w = showWidget(sourceId);

		if(w instanceof FullSourceView) {
			FullSourceViewController fsvController = ((FullSourceView)w).getController();
			if (fsvController != null) {
				fsvController.cancelFilter();
			}
			((FullSourceView)w).reportSessionToMonitor();
		}


		// Assumes mainScreen is not null, because it is called after a widget was shown on it.
		mainScreen.hideBalloonHelp(false);
	}

	/**
	 * Actually show the tab associeted to the widgetId passed.
	 * @param widgetId the id of the widget to show.
	 */
	protected Widget showWidget(int widgetId) {


		// currentTab is assigned before updateActionBar, which decides the title from the new tab.
		// If no plugin matches the id, such as BUTTONID_ALLSOURCESSUMMARY, the app name becomes
		// the title.
		currentTab = showWidgetPlatform(widgetId);

		// Update the UI
		SourcePlugin sourcePlugin = sourcePluginManager.getSourcePlugin(widgetId);
		updateActionBar(sourcePlugin);

		return currentTab;
	}

	/**
	 * Show the widget associated with the widgetId. This specific methods are
	 * defined by the plaform classes because they are platform dependant.
	 */
	protected abstract Widget showWidgetPlatform(int widgetId);

	public abstract void updateActionBar();

	// ----------------- Getters ----------------------------------------------
	public Widget getCurrentTab() {
		return currentTab;
	}

	public Vector<Widget> getTabs() {
		return tabs;
	}
	
	// -------------------------------------------- Utility methods -----------
	protected void updateActionBar(SourcePlugin sourcePlugin) {
		if(currentTab instanceof ThumbnailsGridView) {
			
			// A grid view with a controller sets its own title, and the generic label or app name
			// title is skipped.
			ThumbnailsGridViewController thumbnailsGridViewController = ((ThumbnailsGridView)currentTab).getController();
			if (thumbnailsGridViewController != null) {
				thumbnailsGridViewController.updateActionBarTitle();
				return;
			}
		}

		String title;
		if (sourcePlugin != null && StringUtil.isNotNullNorEmpty(sourcePlugin.getLabel())) {
			title = sourcePlugin.getLabel();
		} else {
			title = localization.getLanguage("app_name");
		}

		// update the title of the main screen
		mainScreen.setTitle(title);
	}

	/**
	 * Tests if a refresh is in progress and returns true in that case.
	 * @return true if a refresh is in progress, false otherwise.
	 */
	public boolean isSynchronizing() {
		// A null refresh trigger is treated as "not synchronizing" instead of failing.
		return refreshTrigger != null ? refreshTrigger.isRefreshInProgress() : false;
	}

	/**
	 * Unlike isSynchronizing, this assumes refreshTrigger is not null.
	 */
	public boolean isRefreshCancelling() {
		return refreshTrigger.isRefreshCancelling();
	}

	public void receiveMessage(BusMessage message) {
		if(Log.isLoggable(Log.TRACE)) { Log.trace(TAG_LOG, "receiveMessage "+message); }
		// refresh messages handlers
		if (message instanceof RefreshMessage) {

			RefreshMessage refreshMessage = (RefreshMessage)message;

			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Received RefreshMessage "+refreshMessage.getCode());
			}

			switch(refreshMessage.getCode()) {
				case RefreshMessage.SOURCE_START: // source started
					sourceStarted(refreshMessage.getRefreshablePlugin());
					break;
				// The source configuration is saved before the report is processed. A null report
				// is tolerated and only logged.
				case RefreshMessage.SOURCE_SUCCESS: // source ended
					sourceEnded(refreshMessage.getRefreshablePlugin());
					processClosedReport(refreshMessage.getReport());
					break;
				case RefreshMessage.SOURCE_FAILURE: // source failed
					sourceFailed(refreshMessage.getRefreshablePlugin());
					processClosedReport(refreshMessage.getReport());
					break;
				case RefreshMessage.START: // refresh of all sources started
					// A refresh of all sources starts a new round, so the error lists from the
					// previous round are cleared before sources report failures into them.
					localStorageFullSources.removeAllElements();
					serverQuotaFullSources.removeAllElements();
					executeRefreshStartTasks();
					break;
				case RefreshMessage.END: // refresh of all sources ended
					executeRefreshEndTasks();
					break;
			}
		} else if (message instanceof NotificationMessage) {

			NotificationMessage notificationMessage = (NotificationMessage)message;
			Notification notification = notificationMessage.getNotification();
			
			// Any non-zero severity counts as an error. It marks the pending-error icon, persists
			// the flag, and resets the rate-prompt launch counter so the user is not asked to rate
			// right after an error.
			if (notification.getSeverity() != 0) {
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG_LOG, "Received a notification error, change action bar icon");
				}
				if (mainScreen != null) {
					mainScreen.setPendingError(true);
				}
				configuration.setPendingErrorNotifications(true);
				configuration.setInvitationToRateNumberOfLaunchesSinceLastPrompt(0);
				configuration.save();

				// showCrouton is set to false when an end-of-sync warning dialog was just shown,
				// so the next error notification skips its crouton. It is set back to true right
				// after, so only one crouton is suppressed.
				if (showCrouton) {
					CroutonContent croutonContent = notification.toCroutonContent(localization);
					displayManager.showCrouton(croutonContent);
				}

				showCrouton = true;
			} else if (notification.getSeverity() == 0) {
				// Unlike the error branch, this does not check mainScreen for null, so it assumes
				// the screen is alive.
				mainScreen.showInvitationToRate();
			}
		} else 
			if ((message instanceof DownloadTaskMessage && ((DownloadTaskMessage)message).getRefreshChildTask() instanceof ItemDownloadToGalleryTask) 
				|| message instanceof UploadTaskMessage) {
				updateOperationsState();
		}
	}


	/**
	 * Checks if there are any active downloads/uploads occurring.
	 */
	public boolean isAnyOperationOccurring() {

		// Create a controller and ask it if any operation is occurring
		OperationsController operationsController = new OperationsController(getController());
		return operationsController.isAnyOperationsSchedule();
	}

	/**
	 * Update the operations state to none (Done Uploading...)
	 */
	public void updateOperationsStateSetNone() {
		updateOperationsState(OperationsController.OPERATIONS_STATE_NONE, null);
	}

	/**
	 * Re-evaluates the state of the uploads/downloads and trigger an update
	 * of the text at the bottom of the home screen if needed.
	 */
	public void updateOperationsState() {
		updateOperationsState(false);
	}

	/**
	 * Without force, the check runs only while the operation view is visible. The evaluation runs
	 * on a new thread because OperationsController queries could block the caller, usually the UI
	 * or bus thread.
	 */
	public void updateOperationsState(final boolean force) {
		// Check is visible by default
		if (mainScreen != null && (mainScreen.isOperationViewVisible() || force)) {
			// Do the check on a separate thread so this completes ASAP
			Thread t = new Thread(new Runnable() {
				public void run() {
					// Taken on the worker thread so that overlapping calls started by quick bursts
					// of upload or download messages evaluate and publish their states one after
					// another rather than interleaved.
					synchronized (OPERATIONS_CONTROLLER_SEMAPHORE) {

						// If there is no mainScreen, let's get out of here
						if (mainScreen == null) {
							return;
						}

						// 0 none, 1 both, 2 upload, 3 download
						int state = OperationsController.OPERATIONS_STATE_NONE;
						// Create a controller and use it to find the operating state
						OperationsController operationsController = new OperationsController(getController());

						// The order matters: "both" is tested first, because a pending download
						// and a pending upload would each satisfy the single checks below.
						// Download is tested before upload, so state 3 wins when only the single
						// checks succeed.
						if (operationsController.isBothOperationsSchedule()) {
							state = OperationsController.OPERATIONS_STATE_BOTH;
						} else if (operationsController.isDownloadSchedule()) {
							state = OperationsController.OPERATIONS_STATE_DOWNLOAD;
						} else if (operationsController.isUploadSchedule(null)) {
							state = OperationsController.OPERATIONS_STATE_UPLOAD;
						}
						updateOperationsState(state, operationsController);
					}
				}
			});
			t.start();
		}
	}

	private class OperationsTimerTask extends TimerTask {

		private OperationsController operationsController;

		public OperationsTimerTask(OperationsController operationsController) {
			this.operationsController = operationsController;
		}

		@Override
		public void run() {
			// While both kinds are still scheduled, the task flips between 3 and 2. Any value
			// other than 3, including the initial 1, gives 3 first.
			if (operationsController.isBothOperationsSchedule()) {
				// Alternate between download and upload
				if (lastOperationState == OperationsController.OPERATIONS_STATE_DOWNLOAD) {
					lastOperationState = OperationsController.OPERATIONS_STATE_UPLOAD;
				} else {
					lastOperationState = OperationsController.OPERATIONS_STATE_DOWNLOAD;
				}
			} else {
				if (operationsController.isUploadSchedule(null)) {
					lastOperationState = OperationsController.OPERATIONS_STATE_UPLOAD;
				} else if (operationsController.isDownloadSchedule()) {
					lastOperationState = OperationsController.OPERATIONS_STATE_DOWNLOAD;
				} else {
					lastOperationState = OperationsController.OPERATIONS_STATE_NONE;
				}

				// Once the two kinds no longer coexist, the alternation is stopped. The matching
				// single state (or 0) is still published below, and the timer task reference is
				// cleared so that a future state 1 starts a new timer.
				if (changeOperationDisplayed != null) {
					changeOperationDisplayed.cancel();
				}

				if (operationsTimerTask != null) {
					operationsTimerTask.cancel();
					operationsTimerTask = null;
				}
			}

			updateOperationsState(lastOperationState, operationsController);
		}
	}

	private Timer changeOperationDisplayed;
	private OperationsTimerTask operationsTimerTask;
	private int lastOperationState = OperationsController.OPERATIONS_STATE_NONE;
	/**
	 * A single static lock shared by every instance, so only one background evaluation of the
	 * operations state runs at a time across controllers.
	 */
	private static final Object OPERATIONS_CONTROLLER_SEMAPHORE = new Object();

	/**
	 * Update the state of the bottom text with information about the
	 * current upload/download operations.
	 *
	 * @param state 0 for none, 1 for both, 2 for upload, 3 for download,
	 * depending on the operations occurring.
	 *
	 * @param operationsController an OperationsController instance
	 */
	public void updateOperationsState(int state, OperationsController operationsController) {

		// Get information of download operations occurring
		String itemsMissing = null;
		String direction = null;
		boolean hasOperationStopped = false;

		BandwidthSaverStatus bwsStatus = controller.getBandwidthSaverController();

		// For state 0, or when the requested kind is no longer scheduled, itemsMissing and
		// direction stay null. The screen is then updated with nulls, which clears the operations
		// text.
		if (state != OperationsController.OPERATIONS_STATE_NONE) {
			if (state == OperationsController.OPERATIONS_STATE_BOTH) {
				// Both operations scheduled, alternate them periodically
				if (operationsTimerTask == null) {
					lastOperationState = OperationsController.OPERATIONS_STATE_BOTH;
					operationsTimerTask = new OperationsTimerTask(operationsController);
					changeOperationDisplayed = new Timer();
					// The first switch comes after 3000 ms and then every 3000 ms. The text shown
					// alternates download, upload, download, and so on while both kinds of
					// operation stay scheduled.
					changeOperationDisplayed.schedule(operationsTimerTask, OperationsController.OPERATIONS_REFRESH_TIMER, OperationsController.OPERATIONS_REFRESH_TIMER);
				}
				// State 1 itself never updates the screen. The timer task later calls back here
				// with state 2 or 3, which produce the actual text.
				return;
			}
			if (state == OperationsController.OPERATIONS_STATE_DOWNLOAD) {
				if (operationsController.isDownloadSchedule()) {
					itemsMissing = operationsController.getDownloadItemsMissingText(networkStatus);

					// An operation is reported as stopped only when the network rule forbids it
					// and no transfer of that kind has started yet. A transfer already running
					// keeps the normal "download" text even if the connection changes.
					if (!isOperationAllowed(networkStatus) && !operationsController.isDownloadOccurring()) {
						// An operation to download is scheduled, it can't
						// occur because there is no connection available and
						// no operation has started.
						hasOperationStopped = true;
						// Bandwidth saver status 0 means any connection is enough, so the message
						// speaks of the internet. Any other status requires WiFi, matching
						// isOperationAllowed.
						if (bwsStatus.getBandwidthSaverStatus() == BandwidthSaverStatus.BANDWIDTH_SAVER_OFF) {
							direction = localization.getLanguage("operations_direction_download_no_connection_internet");
						} else {
							direction = localization.getLanguage("operations_direction_download_no_connection_wifi");
						}
					} else {
						hasOperationStopped = false;
						direction = localization.getLanguage("operations_direction_download");
					}
				}
			} else if (state == OperationsController.OPERATIONS_STATE_UPLOAD) {
				if (operationsController.isUploadSchedule(null)) {
					itemsMissing = operationsController.getUploadItemsMissingText(networkStatus, null);
					// An operation to upload is scheduled, it can't
					// occur because there is no connection available and
					// no operation has started.
					if (!isOperationAllowed(networkStatus) && !operationsController.isUploadsOccurring()) {
						hasOperationStopped = true;
						if (bwsStatus.getBandwidthSaverStatus() == BandwidthSaverStatus.BANDWIDTH_SAVER_OFF) {
							direction = localization.getLanguage("operations_direction_upload_no_connection_internet");
						} else {
							direction = localization.getLanguage("operations_direction_upload_no_connection_wifi");
						}
					} else {
						hasOperationStopped = false;
						direction = localization.getLanguage("operations_direction_upload");
					}
				}
			}
		}

		if (mainScreen != null) {
			mainScreen.updateOperations(itemsMissing, direction, hasOperationStopped);
		}
	}

	/**
	 * Returns true if an operation can be performed (because we are connected
	 * to the network and the bandwidth saver settings allows it).
	 */
	private boolean isOperationAllowed(NetworkStatus networkStatus) {
		boolean allowed = true;

		// Status 0 allows any connected network. Every other status requires WiFi, so a
		// mobile-only connection makes operations not allowed.
		if (controller.getBandwidthSaverController().getBandwidthSaverStatus() == BandwidthSaverStatus.BANDWIDTH_SAVER_OFF) {
			if (!networkStatus.isConnected()) {
				allowed = false;
			}
		} else {
			if (!networkStatus.isWiFiConnected()) {
				allowed = false;
			}
		}
		return allowed;
	}

	private void processClosedReport(GallavioSourceReport report) {
		if (report != null) {
			if(Log.isLoggable(Log.INFO)) {
				Log.info(TAG_LOG, report.toString());
			}

			// Check to see if there was a failure because the local storage
			// is full, in this case issue the client full event
			if (report.isDeviceFull()) {
				controller.notifyClientFull();
			}
		} else {
			if(Log.isLoggable(Log.INFO)) {
				Log.info(TAG_LOG, "No report available, probably the source did not start");
			}
		}
	}

	public boolean runOnSeparateThread() {
		return false;
	}

	/**
	 * Called at the end of the a refresh of all the data (all sources). It
	 * triggers the display of the warnings that are meant to be presented
	 * at the end of the sync.
	 * Subclasses can override this method to get notification when the
	 * complete refresh ends.
	 */
	protected void displayEndOfSyncWarnings() {
		// Both warnings can show at the end of the same refresh. Each one fires only if at least
		// one source failed with the matching status during this round.
		if(localStorageFullSources != null && localStorageFullSources.size() > 0) {
			// show the storage limit warning
			if(Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Notifying storage limit warning");
			}
			displayStorageLimitWarning(localStorageFullSources);
		}

		if(serverQuotaFullSources != null && serverQuotaFullSources.size() > 0) {
			// show the server quota full warning
			if(Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Notifying server quota warning");
			}
			displayServerQuotaWarning(serverQuotaFullSources);
		}
	}

	protected void checkSourcesForStorageOrQuotaFullErrors(RefreshablePlugin refreshablePlugin, int syncStatus) {
		// Dispatch based on what sort of error it is
		if (syncStatus == 153) {
			serverQuotaFullSources.addElement(refreshablePlugin);
		} else if (syncStatus == 154) {
			localStorageFullSources.addElement(refreshablePlugin);
		}
	}

	/**
	 * Cancel the currently running sync
	 */
	public void cancelSync() {
		if(Log.isLoggable(Log.INFO)) {
			Log.info(TAG_LOG, "User cancelled the sync");
		}

		controller.getRefreshTrigger().cancelSync();
	}

	/**
	 * This method is called when a refresh is scheduled
	 */
	protected void executeRefreshStartTasks() {
		clearErrors();
	}

	/**
	 * This method is called when a refresh completes. The subclasses should
	 * call this method if they override it to make sure the refresh operations
	 * complete successfully.
	 */
	protected void executeRefreshEndTasks() {
		displayEndOfSyncWarnings();
	}

	/**
	 * Called at the end of a refresh.
	 *
	 * @param sources The list of sources. For group plugins, this list
	 * includes also single sources
	 * @param hasFatalError true if something fatal happened
	 */
	protected void endSync(Vector sources, boolean hasFatalError){
		if(Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG_LOG,"endSync reached");
		}

		// Disable retries
		if (retryPoller != null) {
			retryPoller.disable();
			retryPoller = null;
		}

	}


	protected void sourceStarted(RefreshablePlugin refreshablePlugin) {
		if(Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG,"sourceStarted "+refreshablePlugin.getTag());
		}
		mainScreen.updateSyncInProgressIndicator();
	}

	protected void sourceEnded(RefreshablePlugin refreshablePlugin) {
		if(Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG,"sourceEnded "+refreshablePlugin.getTag());
		}
		saveSourceConfig(refreshablePlugin);
		mainScreen.updateSyncInProgressIndicator();
	}

	protected void sourceFailed(RefreshablePlugin refreshablePlugin) {
		if(Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG,"sourceFailed");
		}

		final int syncStatus = refreshablePlugin.getConfig().getLastSyncStatus();

		checkSourcesForStorageOrQuotaFullErrors(refreshablePlugin, syncStatus);

		// These statuses deliberately produce no user-facing message. They still go through the
		// quota and storage check above and update the indicator below.
		if (syncStatus == 143 ||
				syncStatus == 144 ||
				syncStatus == 131){

			//Do nothing here


		} else if (syncStatus == 157) {
			// payment required

			showPaymentRequiredMessage();

		} else if (syncStatus == 155) {
			// sync not allowed

			String msg = localization.getLanguage("dialog_sync_not_allowed");
			msg = StringUtil.replaceAll(msg, "${SOURCE}", refreshablePlugin.getLabel());
			Runnable yesAction = new OpenDataPlanPageAction();
			displayManager.askYesNoQuestion(mainScreen, msg, yesAction, null, -1);

		}

		else if(syncStatus == 130){
			// A status of 130 is turned into an invalid-credentials bus message with code 403,
			// leaving the handling to whoever listens for it.
			InvalidCredentialsMessage um = new InvalidCredentialsMessage(HttpConnectionAdapter.HTTP_FORBIDDEN);
			Bus.getInstance().sendMessage(um);

		}
		mainScreen.updateSyncInProgressIndicator();
	}

	// Error Messages Processing methods
	//---------------------------------------------------------------------------------

	public String getRemoteUri(SourcePlugin sourcePlugin) {
		SourceConfig sourceConfig = sourcePlugin.getSyncSource().getConfig();
		return sourceConfig.getRemoteUri();
	}

	public Controller getController() {
		return controller;
	}

	public boolean isUploadEnabled() {
		boolean result = true;
		// On the summary, upload is enabled if at least one working source supports selective
		// upload and is enabled. Any other tab type than a full source view disables it.
		if (isAllSourcesSummaryViewFocused()) {
			result = false;
			Enumeration<SourcePlugin> sources = sourcePluginManager.getEnabledAndWorkingSources();
			while(sources.hasMoreElements()) {
				SourcePlugin sourcePlugin = sources.nextElement();
				if (sourcePlugin.getSupportsSelectiveUpload()) {
					if (sourcePlugin.getConfig().getEnabled()) {
						result = true;
						break;
					}
				}
			}
		} else if (currentTab instanceof FullSourceView) {
			FullSourceView scv = (FullSourceView) currentTab;
			if (scv.getSourcePlugin().getSupportsSelectiveUpload() &&
					scv.getSourcePlugin().getConfig().getEnabled()) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	public boolean isRefreshEnabled() {
		boolean result = true;
		// On the summary, refresh is enabled if any working source is enabled. A family view mixes
		// sources, so refresh is always offered there.
		if (isAllSourcesSummaryViewFocused()) {
			result = false;
			Enumeration<SourcePlugin> sources = sourcePluginManager.getEnabledAndWorkingSources();
			while(sources.hasMoreElements()) {

				// If there is at least one enabled source enable the button,
				// otherwise disable it
				SourcePlugin sourcePlugin = sources.nextElement();
				if (sourcePlugin.getConfig().getEnabled()) {
					result = true;
					break;
				}
			}
		} else if (currentTab instanceof SourceView) {
			SourceView scv = (SourceView) currentTab;
			result = scv.getSourcePlugin().getConfig().getEnabled();
		} else if (currentTab instanceof FamilyView) {
			// in FamilyView we are mixing sources show refresh always
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public void clearErrors() {
	}

	private void saveSourceConfig(RefreshablePlugin refreshablePlugin) {
		refreshablePlugin.getConfig().saveSourceSyncConfig();
		refreshablePlugin.getConfig().commit();
	}

	protected void showPaymentRequiredMessage() {
	}

	public boolean isAllSourcesSummaryViewFocused() {

		return currentTab instanceof AllSourcesSummaryWidget;
	}

	protected boolean isFullSourceViewFocused() {
		return currentTab instanceof FullSourceView;
	}

	public void closeSlidingMenu(){
		if(mainScreen != null){
			mainScreen.hideDrawer();
		}
	}

	public void specialTest() {
		Log.info(TAG_LOG, "Special test launched");
	}

	private class CheckRemoteEmailTask extends BasicTask {

		public void run() {
			ProfileHelper pHelper = new ProfileHelper(controller, configuration);
			try {
				ProfileHelper.Profile profile = pHelper.getUserProfileWithoutCall();
				// A null profile leaves both pending flags untouched, so the check runs again at
				// the next first start. An exception does the same.
				if (profile != null) {
					boolean emailRequestRequired;
					if (StringUtil.isNullOrEmpty(profile.useremail)) {
						if(Log.isLoggable(Log.INFO)) {
							Log.info(TAG_LOG,"User email is not set, will ask at next application start");
						}
						emailRequestRequired = true;
					} else {
						if(Log.isLoggable(Log.INFO)) {
							Log.info(TAG_LOG,"User email is set, no need to ask at next application start");
						}
						configuration.setEmail(profile.useremail);
						emailRequestRequired = false;
					}
					// The post-upgrade check is cleared only after a profile was obtained. Then
					// emailRequestPending records whether the email screen is still needed.
					configuration.setEmailRequestPostUpgradePending(false);
					configuration.setEmailRequestPending(emailRequestRequired);
					configuration.save();
				}
			} catch (Exception e) {
				Log.info(TAG_LOG, "Cannot get user profile, will retry later", e);
			}
		}

		public String getId() {
			return "CheckRemoteEmailTask";
		}

	}

	private class ExitAction implements Runnable {

		public ExitAction() {
		}

		public void run() {
			if(Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "Exiting application");
			}
		}
	}

	protected class OpenDataPlanPageAction implements Runnable {

		public void run() {
			String url = customization.getDataPlanUrl();
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Open browser on data plan url " + url);
			}
			displayManager.loadBrowser(mainScreen, url);
		}
	}

	public static class ActionBarIds {
		public static final int SETTINGS = 1;
		public static final int HISTORY = 2;
		public static final int UPLOADITEM = 3;
		public static final int START_REFRESH = 4;
		public static final int MULTISELECT = 5;
		public static final int LABELS = 6;
	}

}
