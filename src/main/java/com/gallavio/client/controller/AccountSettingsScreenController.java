/*
 * Backs the account settings screen: fills its profile and trash views, validates and sends
 * profile edits, and confirms logout, exit, unsubscribe and trash emptying through DisplayManager
 * dialogs. Server work runs on short-lived inner Thread subclasses that report back through screen
 * callbacks, passing -1 or null on failure rather than throwing. Emptying the trash takes two
 * steps: emptyTrash sums the counts already delivered to the screen into itemsToTrash and asks the
 * user, then EmptyTrashThread deletes and reloads every count and the quota. Profile saving
 * validates on the caller's thread, then diffs screen fields against Configuration on a worker
 * thread.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;

public class AccountSettingsScreenController {

    private static final String TAG_LOG = AccountSettingsScreenController.class.getSimpleName();
    /**
     * Static, so one progress dialog id is shared by every instance; -1 means no dialog is
     * showing.
     */
    private static int pDialogId = -1;
    private static String UPDATE_PLAN = "updatePlan";
   
    
    private AccountSettingsScreen screen = null;
    private Controller controller = null;
    private Localization localization = null;
    private Configuration configuration = null;
    private DisplayManager displayManager = null;
    private ProfileHelper profileHelper = null;
    private ProfileHelper.Phones[] phones = null;
    /**
     * Running total of items the pending empty-trash request covers; emptyTrash adds to it, the
     * dialog's no action and InitTrashPictureThread reset it, and EmptyTrashThread reads it for
     * its result message.
     */
    private int itemsToTrash = 0;
    private SubscriptionHandler subscriptionHandler;
    private AccountQuotaHandler accountQuotaHandler;
    /**
     * Sent with the phone number when no active device id is configured and a new device has to be
     * registered.
     */
    private String deviceName;
    
    /**
     * Localization, configuration and display manager are taken from the controller once; the
     * handlers and ProfileHelper built here all share that Configuration.
     */
    public AccountSettingsScreenController(Controller controller, AccountSettingsScreen screen, String deviceName) {
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        this.screen = screen;
        this.subscriptionHandler = new SubscriptionHandler(configuration);
        this.accountQuotaHandler = new AccountQuotaHandler(configuration);
        this.deviceName = deviceName;
        this.profileHelper = new ProfileHelper(this.controller, configuration);
    }

    public void initQuotaSettingsTab() {
        // Passing null selects the branch that loads all four trash counts from the server.
        initQuotaSettingsTab(null);
    }

    public void initQuotaSettingsTab(String quota) {
        // PIM-only customizations have no quota view, so it is disabled and no count thread
        // starts; the cached profile picture is loaded in every branch.
        if(controller.getCustomization().isPIMOnlyAvailable()){
            screen.disableQuota();
        } else {
            // A quota string from the caller is shown directly, with no server call.
            if(quota != null) {
                screen.setQuota(null, quota, null, null, false);
            } else {
                // The four loads run concurrently and finish in no fixed order; each reports
                // through its own screen callback.
                new InitTrashPictureThread().start();
                new InitTrashVideoThread().start();
                new InitTrashAudioThread().start();
                new InitTrashFileThread().start();
            }
        }
        screen.loadCachedPictureProfile();
    }

    public void initPersonalAccountSettingsTab() {
    	// The account name is ProfileHelper's choice for this customization, while the username
    	// field shows the raw configured value.
    	screen.setAccountName(profileHelper.getRightUsername(configuration,controller.getCustomization()));
        screen.setUsername(configuration.getUsername());
        screen.setFirstName(configuration.getFirstName());
        screen.setLastName(configuration.getLastName());
        screen.setEmailAddress(configuration.getEmail());
        screen.setPhoneNumber(configuration.getPhoneNumber());
        screen.loadCachedPictureProfile();
    }    

    /**
     * Rewrites to the "+" international form: "0039123" becomes "+39123", "39123" becomes
     * "+39123", "+39123" is unchanged, and null or empty input is returned as given.
     */
    public String normalizePhoneNumber(String phoneNumber){
    	if (StringUtil.isNotNullNorEmpty(phoneNumber)){
    		if (phoneNumber.startsWith("00")){
    			 phoneNumber = "+"+phoneNumber.substring(2);
    		}else if (!phoneNumber.startsWith("+")){
    			phoneNumber = "+"+phoneNumber;
    		}
    	}
    	return phoneNumber;
    }

    public void promptLogout() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "logout");
        }

        String message = localization.getLanguage("dialog_logout");
        // The ${USER_NAME} placeholder in the localized text gets the same account name shown on
        // the personal tab.
        message = message.replace("${USER_NAME}",profileHelper.getRightUsername(configuration,controller.getCustomization()));

        Runnable yesAction = new Runnable() {
             public void run() {
                 // Logout runs first, then any cast session is disconnected and the screen is told
                 // the account changed.
                 controller.getLogoutHandler().logoutAccountSettingScreen(screen);
                 screen.disconnectCast();
                 screen.notifyAccountChange();
            }
        };

        Runnable noAction = new Runnable() {
            public void run() {
                // Nothing to do
            }
        };

        displayManager.askYesNoQuestion(screen, message, yesAction, noAction, 0);
    }

    public void promptConfirmExit() {
        String message = localization.getLanguage("account_prompt_discard_changes");

        Runnable yesAction = new Runnable() {
            public void run() {
                screen.performExit();
            }
        };

        Runnable noAction = new Runnable() {
            public void run() {
                // Nothing to do
            }
        };

        // OK leaves the screen and drops unsaved edits; Cancel keeps the user on it.
        displayManager.askOkCancelQuestion(screen, message, yesAction, noAction, 0);
    }
    
    /**
     * Arguments are the per-type counts last delivered to the screen, -1 for a type whose load
     * failed; any exception is logged, not thrown.
     */
    public void emptyTrash(int lastPicturesInTrash, int lastVideosInTrash, int lastAudioInTrash, int lastFileInTrash) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "empty trash");
        }
        try {
            if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                // Negative counts are skipped, so with 3, -1, 2 and 0 and a starting total of 0
                // the total becomes 5 and the plural text is shown with N = 5.
                if (lastPicturesInTrash > -1) {
                    itemsToTrash = itemsToTrash + lastPicturesInTrash;
                }
                if (lastVideosInTrash > -1) {
                    itemsToTrash = itemsToTrash + lastVideosInTrash;
                }
                if (lastAudioInTrash > -1) {
                    itemsToTrash = itemsToTrash + lastAudioInTrash;
                }
                if (lastFileInTrash > -1) {
                    itemsToTrash = itemsToTrash + lastFileInTrash;
                }

                // A total of exactly 1 uses the singular text; a total of zero shows the
                // empty-trash message instead of a question.
                if (itemsToTrash > 0) {
                    String message = localization.getLanguage("accountsettings_dialog_trash_question_singular");
                    if (itemsToTrash > 1) {
                        message = localization.getLanguage("accountsettings_dialog_trash_question_multiple");
                    }
                    message = StringUtil.replaceAll(message, "${N}", String.valueOf(itemsToTrash));


                    Runnable yesAction = new Runnable() {
                        public void run() {
                            // The connection is checked again because the user may answer the
                            // dialog after connectivity has changed.
                            if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                                new EmptyTrashThread().start();
                            }
                        }
                    };


                    Runnable noAction = new Runnable() {
                        public void run() {
                            // Declining clears the total so a later call starts counting from
                            // zero.
                            itemsToTrash = 0;
                        }
                    };
                    displayManager.askEmptyTrashQuestion(screen, message, yesAction, noAction, 0);
                } else {
                    String message = localization.getLanguage("accountsettings_dialog_empty_trash_message");
                    displayManager.showMessage(screen, message);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot do empty trash.", ex);
        }

    }
    
    public void chooseSubscription() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "chooseSubscription");
        }
        try {
            if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                // Opens display 18 with UPDATE_PLAN as its argument, only when a connection is
                // available.
                displayManager.showScreen(18,UPDATE_PLAN,null);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot show choose subscription screen", ex);
        }
    }
    
    public void unsubscribe() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "unsubscribe");
        }
        String message = localization.getLanguage("dialog_unsubscribe");

        Runnable yesAction = new Runnable() {
             public void run() {
                 // The server call runs on its own thread, off the thread that answered the
                 // dialog.
                 new UnsubscribeThread().start();
            }
        };

        Runnable noAction = new Runnable() {
            public void run() {
                // Nothing to do
            }
        };

        displayManager.askYesNoQuestion(screen, message, yesAction, noAction, 0);
    }

    private void showProgressDialog(Runnable onCancelAction) {
        String msg = localization.getLanguage("message_please_wait");
        // The id is kept so hideProgressDialog can dismiss this dialog later.
        pDialogId = displayManager.showProgressDialog(screen, msg, onCancelAction);
    }

    private void hideProgressDialog() {
        // Resetting to -1 after dismissal makes a second call do nothing.
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }
    
    private class InitTrashPictureThread extends Thread {

        public void run() {
            int count = -1;
            try {
                // Clearing the shared total here means every trash refresh restarts the sum that
                // emptyTrash adds to.
                itemsToTrash = 0;
                count = accountQuotaHandler.getDeletedPictureNumber();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve picture in trash", ex);
                // The return does not skip the finally block, so the screen always gets a count,
                // -1 when the fetch failed.
                return;
            } finally {
                endTrashPictureThread(count);
            }
        }

        private void endTrashPictureThread(int count) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "End loading pictures in trash: " + count);
            }
            screen.endTrashPictureThread(count);
        }
    }
    
    /**
     * Same pattern as the picture thread for videos, but it leaves itemsToTrash alone.
     */
    private class InitTrashVideoThread extends Thread {

        public void run() {
            int count = -1;
            try {
                count = accountQuotaHandler.getDeletedVideoNumber();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve videos in trash", ex);
                return;
            } finally {
                endTrashVideoThread(count);
            }
        }

        private void endTrashVideoThread(int count) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "End loading videos in trash: " + count);
            }
            screen.endTrashVideoThread(count);
        }
    }
    
     private class InitTrashAudioThread extends Thread {

        public void run() {
            int count = -1;
            try {
                count = accountQuotaHandler.getDeletedTracksNumber();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve audio in trash", ex);
                return;
            } finally {
                endTrashAudioThread(count);
            }
        }

        private void endTrashAudioThread(int count) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "End loading audio in trash: " + count);
            }
            screen.endTrashTracksThread(count);
        }
    }
    
    private class InitTrashFileThread extends Thread {

        public void run() {
            int count = -1;
            try {
                count = accountQuotaHandler.getDeletedFileNumber();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve files in trash", ex);
                return;
            } finally {
                endTrashFileThread(count);
            }
        }

        private void endTrashFileThread(int count) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "End loading files in trash: " + count);
            }
            screen.endTrashFileThread(count);
        }
    }

    /**
     * Started only after an empty-trash attempt; it brackets the quota fetch with the screen's
     * start and end loading calls.
     */
    private class InitQuotaThread extends Thread {

        public void run() {
            AccountQuota quota = null;
            try {
                startLoading();
                quota = accountQuotaHandler.getAccountQuota();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve account quota" , ex);
                return;
            } finally {
                // Runs on failure too, so endLoadingQuota receives null when the quota could not
                // be read and the loading state still ends.
                endLoading(quota);
            }
        }
        
        private void startLoading() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Start loading quota");
            }
            screen.startLoadingQuota();
        }

        private void endLoading(AccountQuota quota) {
            if (Log.isLoggable(Log.DEBUG) && quota != null) {
                Log.debug(TAG_LOG, "End loading quota: " + quota);
            }
            screen.endLoadingQuota(quota);
        }
    }

    private class InitUpdateAccountInformation extends Thread {

        public void run() {
            // Server calls and the resulting screen and configuration updates all happen on this
            // worker thread.
            startUpdateUserProfile();
        }
    }

    private class LoadProfileThread extends Thread {

        public void run() {
            screen.loadCachedPictureProfile();
            initPersonalAccountSettingsTab();
        }
    }

    private class UnsubscribeThread extends Thread {

        public void run() {
            try {
                // The progress dialog is opened from this worker thread with no cancel action.
                showProgressDialog(null);
                subscriptionHandler.unsubscribe();
                unsubscribeSucceeded();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to unsubscribe", ex);
                unsubscribeFailed(ex);
                return;
            } finally {
                // Runs after the success or failure dialog has been requested, so the progress
                // dialog closes on both paths.
                hideProgressDialog();
            }
        }

        private void unsubscribeSucceeded() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Unsubscribe succeeded");
            }
            String message = localization.getLanguage("accountsettings_msgUnsubscribeSucceeded");
            displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
        }

        private void unsubscribeFailed(Exception ex) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Unsubscribe failed");
            }
            String message = localization.getLanguage("accountsettings_msgUnsubscribeFailed");
            message = StringUtil.replaceAll(message, "${MESSAGE}", getMessageFromException(ex));
            displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
        }

        private String getMessageFromException(Exception ex) {
            // PaymentRequiredException is tested first, then IOException as a network error;
            // anything else gets the generic status text.
            return ex instanceof PaymentRequiredException ? localization.getLanguage("status_payment_required") :
                   (ex instanceof IOException ? localization.getLanguage("status_network_error") :
                   localization.getLanguage("status_generic_error"));
        }
    }

    
    private class EmptyTrashThread extends Thread {

        private boolean succeeded = false;

        /**
         * The finally block runs even if deletion fails, so the refresh of all counts and the
         * quota happens on every outcome; the item count message is shown only on success.
         */
        public void run() {
            try {
                startLoading();
                accountQuotaHandler.deleteAllSoftDeletedItems();
                succeeded = true;
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to empty trash ", ex);
                return;
            } finally {
                endLoading();
            }
        }

        private void startLoading() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Start empty trash");
            }
            screen.startLoadingQuota();
        }

        private void endLoading() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "End empty trash");
            }
            // Built before the count threads start, because InitTrashPictureThread resets
            // itemsToTrash to zero.
            String message = localization.getLanguage("accountsettings_trash_message_singular");
            if (itemsToTrash > 1) {
                message = localization.getLanguage("accountsettings_trash_message_multiple");
            }
            message = StringUtil.replaceAll(message, "${N}", String.valueOf(itemsToTrash));
            if (succeeded) {
                displayManager.showMessage(screen, message);
            }
            // Every trash count and the quota are reloaded after each attempt so the screen shows
            // what the server holds now.
            new InitTrashPictureThread().start();
            new InitTrashVideoThread().start();
            new InitTrashAudioThread().start();
            new InitTrashFileThread().start();
            new InitQuotaThread().start();
        }
    }
    
    /**
     * Try to update the user profile.
     * Perform some basic check: not empty email address, valid email address
     */
    public void updateUserProfile(){
        // Validation uses this separate ProfileHelper; the later network update uses the field
        // instance.
        ProfileHelper profileHelper = new ProfileHelper(controller, configuration);

        // Each failed check shows one message and stops; with no connection the display manager
        // shows its own notice and nothing else happens.
        if (isInternetConnectionAvailable()){
            if (screen.getEmailAddress().isEmpty()){
                String msg = localization.getLanguage("accountsettings_empty_email_address");
                displayManager.showMessage(screen, msg);
            } else if (!profileHelper.isValidEmail(screen.getEmailAddress())){
                String msg = localization.getLanguage("accountsettings_invalid_email_address");
                displayManager.showMessage(screen, msg);
            } else if (!screen.getPhoneNumber().isEmpty() && !profileHelper.isCoutryCodeValid(screen.getPhoneNumber())){
                String msg = localization.getLanguage("accountsettings_invalid_country_code");
                displayManager.showMessage(screen, msg);
            } else if (!screen.getPhoneNumber().isEmpty() && !profileHelper.isValidPhoneNumber(screen.getPhoneNumber())){
                String msg = localization.getLanguage("accountsettings_invalid_phone_number");
                displayManager.showMessage(screen, msg);
            } else {
                // All checks passed, so the update continues on a worker thread.
                new InitUpdateAccountInformation().start();
            }
        }
    }
    
    /**
     * Each field is sent only if it differs from the stored value, null meaning unchanged, so with
     * no edits updateUserProfile is still called with all nulls.
     */
    private void startUpdateUserProfile(){
        String firstName    = null;
        String lastName     = null;
        String email        = null;
        String phone        = null;
        String errorResult = null;

        if (!screen.getFirstName().equals(configuration.getFirstName())){
            firstName = screen.getFirstName();
        }

        if (!screen.getLastName().equals(configuration.getLastName())){
            lastName = screen.getLastName();
        }

        if (!screen.getEmailAddress().equals(configuration.getEmail())){
            email = screen.getEmailAddress();
        }

        if (!screen.getPhoneNumber().equals(configuration.getPhoneNumber())){
            phone = screen.getPhoneNumber();
        }

        try {
            // Check if the phone number is updated
            if (phone != null){
                // A null or empty active device id counts as missing.
                if((configuration.getActiveDeviceId() != null) && !configuration.getActiveDeviceId().isEmpty()) {
                    // We have a deviceid configured: update the phone number
                    errorResult = profileHelper.updatePhoneNumber(
                            configuration.getActiveDeviceId(),
                            phone);

                } else {
                    // We don't have a deviceid configured: add a new device
                    String deviceid = profileHelper.addDevice(deviceName,
                            phone);
                    // A null id is not stored and leaves errorResult null, so the profile update
                    // below still runs.
                    if (deviceid != null) {
                        configuration.setActiveDeviceId(deviceid);
                    }
                }
            }

            // A failed phone update skips the name and email update.
            if (errorResult == null){
                errorResult = profileHelper.updateUserProfile(firstName, lastName, email);
            }

            // Both null and empty results count as success; configuration is then updated and a
            // ProfileUpdatedMessage is published on the bus.
            if (errorResult == null || errorResult.isEmpty()){
                profileUpdated(firstName, lastName, email, phone);
                Bus.getInstance().sendMessage(new ProfileUpdatedMessage());
            } else {
                displayManager.showMessage(screen, errorResult);
            }

        } catch (SapiException e) {
            // Only SapiException is caught here; after the message the screen is told the update
            // failed.
            Log.error(TAG_LOG, "Error updating user profile", e);
            displayManager.showMessage(screen, profileHelper.updateFailed(e));
            screen.profileFailedToUpdate();
        }
    }

    /**
     * Null arguments mean unchanged, so only non-null values are written, configuration is saved
     * once, and the screen receives phone before email.
     */
    protected void profileUpdated(String firstName, String lastName, String email, String phone){
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "User profile has been updated.");
        }

        if (firstName != null){
            configuration.setFirstName(firstName);
        }
        if (lastName != null){
            configuration.setLastName(lastName);
        }
        if (email != null){
            // A changed email also clears the pending email request flag.
            configuration.setEmailRequestPending(false);
            configuration.setEmail(email);

        }
        if (phone != null){
            configuration.setPhoneNumber(phone);
        }
        configuration.save();

        screen.profileUpdated(firstName, lastName, phone, email);
    }

    /**
     * Check for any changes in the fields.
     * @return true if any field differs from the stored configuration
     */
    public boolean checkForChanges(){
        // Every field is compared without stopping at the first difference; any mismatch yields
        // true.
        boolean areChanges = false;

        // First name and last name
        if (!screen.getFirstName().equals(configuration.getFirstName())){
            areChanges = true;
        }
        if (!screen.getLastName().equals(configuration.getLastName())){
            areChanges = true;
        }

       // Email address
        if (!screen.getEmailAddress().equals(configuration.getEmail())){
            areChanges = true;
        }

        // Check if the phone number is updated
        if (!screen.getPhoneNumber().equals(configuration.getPhoneNumber())){
            areChanges = true;
        }

        return areChanges;
    }

    public void displayMessage(String message) {
        displayManager.showMessage(screen, message);
    }

    public boolean isInternetConnectionAvailable(){
        // Returns false after the display manager has shown the no-connection notice.
        return displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"));
    }

   /**
    * Published on the bus after a successful profile update.
    */
   public static class ProfileUpdatedMessage extends BusMessage {
    }

    public static class ProfileGotUpdateMessage extends BusMessage {
    }

    public void loadProfile(){
        // Runs on a new thread, so the fields fill in after this returns.
        new LoadProfileThread().start();
    }
}
