package com.gallavio.client.ui;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.NotificationData;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The DisplayManager is in charge of showing the various screens to the user
 * depending on the current flow.
 */
public interface DisplayManager {

    /**
     * Value for "no limit" where a limit is expected.
     */
    public static final int NO_LIMIT = -1;

    /**
     * Keys of the options map given to showScreen and showScreenFromParent.
     */
    public static final String SOURCE_PLUGIN_ID_PARAM = "SOURCE_PLUGIN_ID_PARAM";
    public static final String PARENT_VIEW_PARAM = "PARENT_VIEW_PARAM";

    public static final String OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM = "OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM";
    public static final String SERVICE_NAME_PARAM = "SERVICE_NAME_PARAM";


    /**
     * Show a screen
     * @param screenId the id of the screen to show
     */
    void showScreen(int screenId);

    /**
     * Show a screen for a source plugin
     * @param screenId the id of the screen to show
     * @param sourcePlugin the source plugin the screen refers to
     */
    void showScreen(int screenId, SourcePlugin sourcePlugin);

    /**
     * Show a screen with param
     * @param screenId the id of the screen to show
     * @param startStartSyncOnResume true if there is to be an immediate sync on resume
     */
    void showScreen(int screenId, boolean startStartSyncOnResume);

    /**
     * Show a screen with options
     * @param screenId the id of the screen to show
     * @param options map of options
     */
    void showScreen(int screenId, Map<String, Object> options);

    /**
     * Show a screen from a parent screen. The parent screen remains in the list
     * of active screens.
     * @param screenId
     * @param parentScreen
     */
    void showScreenFromParent(int screenId, Screen parentScreen);

    /**
     * Show a screen from a parent screen. The parent screen remains in the list
     * of active screens.
     * @param screenId
     * @param sourceScreenCurrentlyWatching
     * @param parentScreen
     */
    void showScreenFromParent(
            int screenId,
            RefreshablePlugin sourceScreenCurrentlyWatching,
            Screen parentScreen
    );

    /**
     * Show a screen from a parent screen. The parent screen remains in the list
     * of active screens.
     * @param screenId
     * @param parentScreen
     * @param options a map of options for the new screen
     */
    void showScreenFromParent(int screenId, Screen parentScreen, Map<String, Object> options);

    /**
     * Show a screen with a string parameter
     * @param screenId the id of the screen to show
     * @param param a parameter for your interpretation
     * @param filesList an optional list of files (or frames in case of videos)
     */
    void showScreen(int screenId, String param, Set<String> filesList);

    /**
     * Show the item requested with the corresponding UI
     */
    void showOpenItemScreen(SourcePlugin sourcePlugin, QueryResultProvider query, int initialItemPosition);

    /**
     * Show a screen with string parameters
     * @param screenId the id of the screen to show
     * @param params parameters to be passed to the called screen
     */
    void showScreen(int screenId, Hashtable<String, String> params);

    /**
     * Retrieve the currently shown screen
     */
    Object getCurrentUiScreen();

    /**
     * Hide a screen
     * @param screen the screen to hide
     */
    void hideScreen(Screen screen);

    /**
     * Prompt a question to the user using a prompt that has an OK and a CANCEL button
     *
     * @param screen the screen the dialog is shown on
     * @param question the question to be asked
     * @param okAction the action to be performed if the user answers OK
     * @param cancelAction the action to be performed if the user not answers OK
     * @param dialogWaitTimeout the max amount of time to wait before running the cancelActions. Set it to 0 for
     *                          no timeout
     * @return the ID of the shown dialog
     */
    int askOkCancelQuestion(Screen screen,
                             String question,
                             Runnable okAction,
                             Runnable cancelAction,
                             long dialogWaitTimeout);

    /**
     * Prompt a question to the user using a prompt that has an OK and a CANCEL button. Default
     * OK and CANCEL labels are used.
     *
     * @param screen the screen the dialog is shown on
     * @param question the question to be asked
     * @param okAction the action to be performed if the user answers OK
     * @param cancelAction the action to be performed if the user not answers OK
     * @param emptyTrashTimeout the max amount of time to wait before running the cancelActions. Set it to 0 for
     *                          no timeout
     *
     * @return the ID of the shown dialog
     */
    int askEmptyTrashQuestion(Screen screen,
                                    String question,
                                    Runnable okAction,
                                    Runnable cancelAction,
                                    long emptyTrashTimeout);


    /**
     * Prompt a question to the user using a prompt that has YES or NO answers
     *
     * @param screen the screen the dialog is shown on
     * @param question the question to be asked
     * @param okAction the action to be performed if the user answers OK
     * @param notOkAction the action to be performed if the user not answers OK
     * @param dialogWaitTimeout the max amount of time to wait before running the dialogs or
     *                          notOkDialog. Set it to 0 for no timeout
     * @return the ID of the shown dialog
     */
    int askYesNoQuestion(Screen screen,
                          String question,
                          Runnable okAction,
                          Runnable notOkAction,
                          long dialogWaitTimeout);

    /**
     * Prompt a question to the user using a prompt that has YES or NO answers
     *
     * @param screen the screen the dialog is shown on
     * @param question the question to be asked
     * @param okAction the action to be performed if the user answers OK
     * @param notOkAction the action to be performed if the user not answers OK
     * @param neutralOption option to show in the centered button
     * @param dialogWaitTimeout the max amount of time to wait before running the dialogs or
     *                          notOkDialog. Set it to 0 for no timeout
     * @return the ID of the shown dialog
     */
    int askYesNoQuestion(Screen screen,
                         String question,
                         Runnable okAction,
                         Runnable notOkAction,
                         String neutralOption,
                         long dialogWaitTimeout);

    /**
     * Prompt a question to the user using a prompt that has NO or A or B answers
     * NO is the default button to be pressed
     *
     * @param screen the screen the dialog is shown on
     * @param question the question to be asked
     * @param okAction the action to be performed if the user answers A
     * @param optionAText the text of the button A
     * @param notOkAction the action to be performed if the user not answers A neither B, NO button is pressed
     * @param optionBText the text of button B
     * @param dialogWaitTimeout the max amount of time to wait before running the dialogs or
     *                          notOkDialog. Set it to 0 for no timeout
     * @return the ID of the shown dialog
     */
    int askGeneralTwoAnswersQuestion(Screen screen,
            String question,
            Runnable okAction,
            String optionAText,
            Runnable notOkAction,
            String optionBText,
            long dialogWaitTimeout);

    /**
     * Prompt a question to the user using a prompt that has NO or A or B answers
     * NO is the default button to be pressed
     *
     * @param screen the screen the dialog is shown on
     * @param question the question to be asked
     * @param okAction the action to be performed if the user answers A
     * @param optionAText the text of the button A
     * @param notOkAction the action to be performed if the user not answers A neither B, NO button is pressed
     * @param optionBText the text of button B
     * @param thirdOkAction the action to be performed if the user answers C
     * @param optionCText the text of button C
     * @param dialogWaitTimeout the max amount of time to wait before running the dialogs or
     *                          notOkDialog. Set it to 0 for no timeout
     * @return the ID of the shown dialog
     */
    int askGeneralTwoAnswersQuestion(Screen screen,
            String question,
            Runnable okAction,
            String optionAText,
            Runnable notOkAction,
            String optionBText,
            Runnable thirdOkAction,
            String optionCText,
            long dialogWaitTimeout);

    /**
     * Prompt a question to the user using a prompt that has NO or A or B  or C answers
     * NO is the default button to be pressed
     *
     * @param screen the screen the dialog is shown on
     * @param question the question to be asked
     * @param okAction the action to be performed if the user answers A
     * @param optionAText the text of the button A
     * @param notOkAction the action to be performed if the user not answers A neither B, NO button is pressed
     * @param optionBText the text of button B
     * @param thirdOkAction the action to be performed if the user answers C
     * @param optionCText the text of button C
     * @param optionDText an additional text for the dialog
     * @param dialogWaitTimeout the max amount of time to wait before running the dialogs or
     *                          notOkDialog. Set it to 0 for no timeout
     * @return the ID of the shown dialog
     */
    int askGeneralTwoAnswersQuestion(Screen screen,
            String question,
            Runnable okAction,
            String optionAText,
            Runnable notOkAction,
            String optionBText,
            Runnable thirdOkAction,
            String optionCText,
            String optionDText,
            long dialogWaitTimeout);

    /**
     * Prompt a question to the user using a prompt that has NO or A or B answers
     * NO is the default button to be pressed
     *
     * @param screen the screen the dialog is shown on
     * @param question the question to be asked
     * @param okAction the action to be performed if the user answers A
     * @param optionAText the text of the button A
     * @param notOkAction the action to be performed if the user not answers A neither B, NO button is pressed
     * @param optionBText the text of the buttonB
     * @param additionalText an additional text for the dialog
     * @param dialogWaitTimeout the max amount of time to wait before running the dialogs or
     *                          notOkDialog. Set it to 0 for no timeout
     * @return the ID of the shown dialog
     */
    int askGeneralTwoAnswersQuestion(Screen screen,
                                     String question, Runnable okAction,
                                     String optionAText,
                                     Runnable notOkAction,
                                     String optionBText,
                                     String additionalText,
                                     long dialogWaitTimeout);

    /**
     * Show a message to the user based on the current display manager type.
     * @param message the message to be shown to the user
     */
    void showMessage(Screen screen, String message);

    /**
     * Show a snackbar message to the user based on the current display manager type.
     * @param message the message to be shown to the user
     */
    void showSnackBar(Screen screen, String message);

    /**
     * Show a snackbar message to the user based on the current display manager type.
     * @param message the message to be shown to the user
     * @param actionText the text of the action button
     * @param action runnable to run if the action button is clicked
     */
    void showSnackBar(Screen screen, String message, String actionText, Runnable action);

    /**
     * Show a dialog with the message passed at a parameter.
     * @param message the message to show in the dialog
     * @param okLabel the label of the button that closes it (null for the default)
     * @return an ID identifying the shown dialog
     */
    int showOkDialog(Screen screen, String message, String okLabel);

    /**
     * Show a dialog with the message passed at a parameter.
     * @param message the message to show in the dialog
     * @param okLabel the label of the button that closes it (null for the default)
     * @param performOnShow a Runnable that must be performed when the dialog is shown
     * @param cancellable the dialog is cancellable
     * @return an ID identifying the shown dialog
     */
    int showOkDialog(Screen screen, String message, String okLabel, Runnable performOnShow,
                     boolean cancellable);


    /**
     * Show a progress dialog with the message passed at a parameter.
     * @param message the message to show
     * @return an ID identifying the shown dialog
     */
    int showProgressDialog(Screen screen, String message);

    /**
     * Show a progress dialog with the message passed at a parameter.
     * @param message the message to show
     * @param cancelAction an action corresponding to the cancellable of the operation. The dialog
     *                     will be allowed to be shown in the top of everything. If an action is
     *                     an empty action, the dialog will show the message but won't have any
     *                     cancel action available.
     * @return an ID identifying the shown dialog
     */
    int showProgressDialog(Screen screen, String message, Runnable cancelAction);

    /**
     * Hide a progress dialog.
     * @param dialogID the ID of the Dialog to hide
     */
    void dismissProgressDialog(Screen screen, int dialogID);

    /**
     * Hide a selection dialog.
     * @param dialogID the ID of the Dialog to hide
     */
    void dismissSelectionDialog(Screen screen, int dialogID);

    /**
     * Loads a url to be displayed inside a Webview in the app
     *
     * @param url
     */
    void loadBrowser(Screen screen, String url);

    /**
     * Notify the user with an alarm pop up.
     *
     * @param id notification object containing id and data to be shown
     */
    void showNotification(NotificationData id);

    /**
     * Hide notification on the notification tray.
     *
     * @param id the id of the notification controller
     */
    void hideNotification(int id);

    /**
     * Enables the notifications on this Display Manager. Enabling the notifications will show them
     * whenever the commands querying them needs to do it.
     */
    void enableNotifications();

    /**
     * Disables the notifications on this Display Manager. After this call, a notification won't be
     * shown by this Display Manager
     */
    void disableNotifications();

    /**
     * Keeps the last received message and then reset it to null. This method allows to atomically
     * read the last message.
     * @return the last received message or null.
     */
    String readAndResetLastMessage();

    /**
     * Shares the given item ids from this source through the platform share mechanism.
     */
    void nativeShare(Vector<Long> items, SourcePlugin source, Controller controller);

    /* ANALYTICS: BEGIN */
    void reportToMonitor(String event);
    void reportToMonitor(String event, HashMap<String, String> params);
    /* ANALYTICS: END */

    boolean isAppInBackground();

    /**
     * Tells if the app is in foreground, at least one of its Activities is active.
     * @return true if at least one Activity is active.
     */
    boolean isInForeground();

    /**
     * Returns false when there is no connection, after showing connectError on the given screen.
     */
    boolean isConnectionAvailableOrDisplayMessage(Screen view, String connectError);

    /**
     * Returns an id for the shown selection dialog, to be used with dismissSelectionDialog.
     */
    int promptSelection(Screen view, String dialogTitle,
                           DialogOption[] options, int flags);

    int promptSelection(Screen view, String dialogTitle,
                           DialogOption currentSelection,
                           DialogOption[] options, int flags);

    /**
     * The userData given to the dialog is passed back in every callback.
     */
    public interface MultipleSelectionClickListener {
        abstract void onNegativeButtonClick(Object userData);
        abstract void onPositiveButtonClick(Object userData);
        abstract void onSelectionClick(Object userData, int which, boolean isChecked);
    }

    /**
     * checked holds the starting state of each entry in items, so both arrays need the same
     * length.
     */
    int promptMultiChoiceSelection(Screen view, String dialogTitle, String positiveButtonLabel,
                                   String negativeButtonLabel, String[] items, boolean checked[],
                                   MultipleSelectionClickListener listener);

    void showCrouton(CroutonContent croutonContent);
    /**
     * Hides only the croutons of the given category; croutons of other categories stay.
     */
    void hideAllCroutons(CroutonContent.CroutonCategory category);
    void hideAllCroutons();
    void hideCrouton(CroutonContent croutonContent);
    /**
     * showLastCrouton and hideLastCrouton act on the crouton shown most recently.
     */
    void showLastCrouton();
    void hideLastCrouton();

    //Whenever we are initially importing items,
    // remove them from the cached list on the controller
    void clearInitialImportItemsList(Controller controller);
}
