/*
 * Turns the core's display requests into Android UI. Screen ids become activity intents, questions
 * and selections become dialogs, messages become toasts, snackbars or a crouton bar, and
 * notification data becomes tray notifications. BasicActivity's resume, pause and destroy
 * callbacks keep the current activity and the resumed count up to date. Dialog calls return an id
 * at once while the dialog is built later on mainHandler; dismiss and timeout runs then find it in
 * the dialogs map by that id. All mutable fields are guarded by the class lock.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidNativeSharePreparationTask;
import com.gallavio.android.controller.AndroidQueryResultProvider;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.NotificationData;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.controller.TaskListener;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The Android DisplayManager: starts the activity of each screen id, shows dialogs, toasts,
 * snackbars, the crouton bar and the tray notifications. It is created freely (with the app
 * context), so the state it keeps (the activity on screen, the open dialogs, the croutons) is
 * shared by all its instances. Every UI change is made on the main thread; the dialog methods
 * can be called from any thread and return the id of the dialog at once.
 */
public class AndroidDisplayManager implements DisplayManager {

    private static final String TAG_LOG = AndroidDisplayManager.class.getSimpleName();

    /** Intent extra of showScreen(int, boolean). */
    public static final String START_SYNC_ON_RESUME_PARAM = "START_SYNC_ON_RESUME_PARAM";
    /** Intent extras of showScreen(int, String, Set). */
    public static final String STRING_PARAM = "STRING_PARAM";
    public static final String FILES_LIST_PARAM = "FILES_LIST_PARAM";
    /** Intent extra of showOpenItemScreen: the position of the first item shown. */
    public static final String OPEN_ITEM_INITIAL_POSITION_PARAM = "OPEN_ITEM_INITIAL_POSITION_PARAM";
    /** Key of the web view screen (28) options. */
    public static final String URL_PARAM = "PARAM_URL";

    /**
     * Id of the one channel all tray notifications use from Android O on.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "gallavio";
    /**
     * Milliseconds a non-permanent crouton stays before hideCrouton removes it.
     */
    private static final long CROUTON_DURATION = 4000;

    /** The activity of each screen id. */
    private static final Map<Integer, Class<? extends Activity>> SCREEN_ACTIVITIES =
            new HashMap<Integer, Class<? extends Activity>>();
    static {
        // A screen id missing from this map makes startScreen log an error and show nothing; if a
        // key is put twice, the later class wins.
        SCREEN_ACTIVITIES.put(Controller.SPLASH_SCREEN_ID, AndroidSplashScreen.class);
        SCREEN_ACTIVITIES.put(Controller.LOGIN_SCREEN_ID, AndroidLoginScreen.class);
        SCREEN_ACTIVITIES.put(Controller.INTRO_SCREEN_ID, AndroidIntroScreen.class);
        SCREEN_ACTIVITIES.put(Controller.WELCOME_SCREEN_ID, AndroidWelcomeScreen.class);
        SCREEN_ACTIVITIES.put(Controller.HOME_SCREEN_ID, AndroidMainScreen.class);
        SCREEN_ACTIVITIES.put(Controller.SELECTIVE_UPLOAD_SCREEN_ID, AndroidSelectiveUploadScreen.class);
        SCREEN_ACTIVITIES.put(Controller.SAVE_TO_SCREEN_ID, AndroidSaveToScreen.class);
        SCREEN_ACTIVITIES.put(Controller.SEND_ITEM_SCREEN_ID, AndroidSendItemScreen.class);
        SCREEN_ACTIVITIES.put(Controller.LABEL_PICKER_SCREEN_ID, AndroidLabelPickerScreen.class);
        SCREEN_ACTIVITIES.put(Controller.RECEIVE_SHARE_SCREEN_ID, AndroidReceiveShare.class);
        SCREEN_ACTIVITIES.put(Controller.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, AndroidPickItemsFromSource.class);
        SCREEN_ACTIVITIES.put(Controller.TRACK_PLAYBACK_QUESTION_SCREEN_ID, TrackPlaybackQuestion.class);
        SCREEN_ACTIVITIES.put(Controller.SIGNUP_SCREEN_ID, AndroidSignupScreen.class);
        SCREEN_ACTIVITIES.put(Controller.SETTINGS_SCREEN_ID, AndroidSyncSettingsScreen.class);
        SCREEN_ACTIVITIES.put(Controller.ABOUT_SCREEN_ID, AndroidAboutScreen.class);
        SCREEN_ACTIVITIES.put(Controller.NOTIFICATION_SCREEN_ID, AndroidNotificationScreen.class);
        SCREEN_ACTIVITIES.put(Controller.SERVICE_AUTHENTICATOR_SCREEN_ID, AndroidFacebookLoginScreen.class);
        SCREEN_ACTIVITIES.put(Controller.ACCOUNT_SETTINGS_SCREEN_ID, AndroidAccountSettingsScreen.class);
        SCREEN_ACTIVITIES.put(Controller.DEBUG_TOOL_ID, AndroidDebugToolScreen.class);
        SCREEN_ACTIVITIES.put(Controller.THIS_DEVICE_SCREEN_ID, AndroidThisDeviceScreen.class);
        SCREEN_ACTIVITIES.put(Controller.ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID,
                com.gallavio.android.fragments.AndroidEditPictureAccountScreen.class);
        SCREEN_ACTIVITIES.put(Controller.INTRODUCE_YOURSELF_SCREEN_ID, IntroduceYourselfEditProfileActivity.class);
        SCREEN_ACTIVITIES.put(Controller.BASIC_EDIT_PROFILE_SCREEN_ID, SimpleEditProfileActivity.class);
        SCREEN_ACTIVITIES.put(Controller.WEBVIEW_ERROR_SCREEN_ID, com.gallavio.androidsync.WebviewGenericError.class);
        SCREEN_ACTIVITIES.put(Controller.MY_CONNECTIONS_SCREEN_ID, AndroidMyConnectionsScreen.class);
        SCREEN_ACTIVITIES.put(Controller.SERVICE_SETTINGS_SCREEN_ID, AndroidServiceSettingsScreen.class);
        SCREEN_ACTIVITIES.put(Controller.SERVICE_VIEW_CONNECTION_SCREEN_ID, AndroidServiceViewConnectionScreen.class);
        SCREEN_ACTIVITIES.put(Controller.SHOW_FAMILY_MEMBERS_SCREEN_ID, AndroidFamilyMembersScreen.class);
        SCREEN_ACTIVITIES.put(Controller.INVITE_FAMILY_MEMBERS_SCREEN_ID, AndroidFamilyInviteScreen.class);
        SCREEN_ACTIVITIES.put(Controller.EMAIL_REQUEST_SCREEN_ID, AndroidEmailRequestScreen.class);
        SCREEN_ACTIVITIES.put(Controller.EXIT_FROM_OLD_CLIENT_SCREEN_ID, AndroidExitFromOldClientScreen.class);
        SCREEN_ACTIVITIES.put(Controller.OAUTH2_SCREEN_ID, AndroidOAuth2Screen.class);
        SCREEN_ACTIVITIES.put(Controller.TERMS_OF_SERVICE_SCREEN_ID, AndroidTermsOfServiceScreen.class);
        SCREEN_ACTIVITIES.put(Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID, AndroidChooseSubscriptionScreen.class);
        SCREEN_ACTIVITIES.put(Controller.SETUP_SCREEN_ID, AndroidSetupScreen.class);
        SCREEN_ACTIVITIES.put(Controller.WEB_VIEW_SCREEN_ID, AndroidWebViewScreen.class);
    }

    /**
     * Handler on the main looper; every view, dialog and startActivity call goes through it, so
     * callers on worker threads never touch the UI directly.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The activity on screen (the last one resumed, until it is destroyed). */
    private static Activity currentActivity;
    /**
     * Resumes minus pauses, never below 0, and read by isInForeground. Example: two resumes and
     * one pause leave 1, so the app counts as in the foreground.
     */
    private static int resumedActivities = 0;

    /**
     * Open dialogs by id. An entry is added on the main thread when its dialog is shown and
     * removed on close or when the owner activity is destroyed.
     */
    private static final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();
    /**
     * Ids are handed out as 1, 2, 3 and so on for the process, so two dialogs never share an id.
     */
    private static int lastDialogId = 0;

    /**
     * Croutons in show order; only the last one is drawn.
     */
    private static final LinkedList<CroutonContent> croutons = new LinkedList<CroutonContent>();
    /**
     * Hides the bar without dropping the queue; showLastCrouton and showCrouton clear it.
     */
    private static boolean lastCroutonHidden = false;

    /**
     * Static, so disabling through one instance disables notifications for all of them. Only
     * showNotification checks it; hideNotification still cancels.
     */
    private static boolean notificationsEnabled = true;
    /**
     * Text of the last toast, kept for readAndResetLastMessage.
     */
    private static String lastMessage;

    private final Context appContext;

    public AndroidDisplayManager(Context appContext) {
        // The application context is taken again, so an activity passed in by a caller is never
        // held.
        this.appContext = appContext.getApplicationContext();
    }

    //------------------------------------------------------------------ activity tracking

    /** Called by BasicActivity.onResume: the activity is now on screen. */
    public static synchronized void activityResumed(Activity activity) {
        // The newest resumed activity becomes the target of dialogs, snackbars and the crouton
        // bar.
        currentActivity = activity;
        resumedActivities++;
        // Posted, so it runs after the current onResume call has returned; a queued crouton thus
        // follows the user onto the new screen.
        mainHandler.post(new Runnable() {
            public void run() {
                renderCrouton();
            }
        });
    }

    /** Called by BasicActivity.onPause. */
    public static synchronized void activityPaused(Activity activity) {
        // The guard keeps the count from going below 0 when a pause arrives without a matching
        // resume.
        if (resumedActivities > 0) {
            resumedActivities--;
        }
    }

    /** Called by BasicActivity.onDestroy: its dialogs go with it. */
    public static synchronized void activityDestroyed(Activity activity) {
        // Dialogs owned by the dying activity are only dropped from the map, not dismissed;
        // closeDialog then returns false for their ids.
        for (Iterator<Map.Entry<Integer, Dialog>> it = dialogs.entrySet().iterator(); it.hasNext();) {
            Dialog d = it.next().getValue();
            if (d.getOwnerActivity() == activity) {
                it.remove();
            }
        }
        // Cleared only if this activity is still the current one, so a later resumed activity
        // stays current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    private static synchronized Activity getCurrentActivity() {
        return currentActivity;
    }

    //------------------------------------------------------------------ screens

    public void showScreen(int screenId) {
        // Every showScreen overload builds a Bundle of extras and goes through startScreen with no
        // parent, so the activity starts in a new task.
        startScreen(screenId, null, new Bundle());
    }

    public void showScreen(int screenId, SourcePlugin sourcePlugin) {
        Bundle extras = new Bundle();
        // Only the plugin's id travels in the intent.
        extras.putInt(SOURCE_PLUGIN_ID_PARAM, sourcePlugin.getId());
        startScreen(screenId, null, extras);
    }

    public void showScreen(int screenId, boolean startStartSyncOnResume) {
        Bundle extras = new Bundle();
        extras.putBoolean(START_SYNC_ON_RESUME_PARAM, startStartSyncOnResume);
        startScreen(screenId, null, extras);
    }

    public void showScreen(int screenId, Map<String, Object> options) {
        startScreen(screenId, null, toBundle(options));
    }

    /**
     * Shows a screen with the given intent extras (e.g. "layout" for the settings screen).
     */
    public void showScreen(int screenId, Bundle extras) {
        // A null bundle is replaced with an empty one, since putExtras later reads it.
        startScreen(screenId, null, extras != null ? extras : new Bundle());
    }

    public void showScreen(int screenId, String param, Set<String> filesList) {
        Bundle extras = new Bundle();
        extras.putString(STRING_PARAM, param);
        // The set is copied into an ArrayList, the list type Bundle can carry; a null set leaves
        // the key absent.
        if (filesList != null) {
            extras.putStringArrayList(FILES_LIST_PARAM, new ArrayList<String>(filesList));
        }
        startScreen(screenId, null, extras);
    }

    public void showScreen(int screenId, Hashtable<String, String> params) {
        Bundle extras = new Bundle();
        if (params != null) {
            // Each entry becomes a string extra under its own key.
            for (Map.Entry<String, String> e : params.entrySet()) {
                extras.putString(e.getKey(), e.getValue());
            }
        }
        startScreen(screenId, null, extras);
    }

    public void showScreenFromParent(int screenId, Screen parentScreen) {
        startScreen(screenId, parentScreen, new Bundle());
    }

    public void showScreenFromParent(int screenId, RefreshablePlugin sourceScreenCurrentlyWatching,
            Screen parentScreen) {
        Bundle extras = new Bundle();
        // With no plugin being watched, the extra is left out.
        if (sourceScreenCurrentlyWatching != null) {
            extras.putInt(SOURCE_PLUGIN_ID_PARAM, sourceScreenCurrentlyWatching.getId());
        }
        startScreen(screenId, parentScreen, extras);
    }

    public void showScreenFromParent(int screenId, Screen parentScreen, Map<String, Object> options) {
        startScreen(screenId, parentScreen, toBundle(options));
    }

    public void showOpenItemScreen(SourcePlugin sourcePlugin, QueryResultProvider query,
            int initialItemPosition) {
        if (sourcePlugin == null) {
            // An item of the family hub: the viewer of its media type shows it
            SourcePluginManager plugins = Controller.getInstance().getSourcePluginManager();
            // The query's current item id is looked up in the family plugin's metadata table, and
            // the media type found picks the source plugin.
            sourcePlugin = plugins.getSource(FamilyItemsMetadata.getItemMediaType(query.getItemId(),
                    plugins.getFamilyPlugin().getMetadataTable()));
        }
        Class<?> screenClass = sourcePlugin.getOpenItemScreenController().getOpenItemScreenClass();
        Bundle extras = new Bundle();
        extras.putInt(SOURCE_PLUGIN_ID_PARAM, sourcePlugin.getId());
        // Only an AndroidQueryResultProvider can be passed here; any other QueryResultProvider
        // makes this cast throw ClassCastException.
        extras.putParcelable(OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM, (AndroidQueryResultProvider) query);
        extras.putInt(OPEN_ITEM_INITIAL_POSITION_PARAM, initialItemPosition);
        // Open-item screens are not in SCREEN_ACTIVITIES. The plugin's controller names the class,
        // and with no parent it starts in a new task.
        startActivity(screenClass, null, extras);
    }

    public Object getCurrentUiScreen() {
        return getCurrentActivity();
    }

    public void hideScreen(Screen screen) {
        // Falls back to the activity on screen when the screen has none of its own; finish is
        // posted to the main thread.
        final Activity activity = getActivity(screen);
        if (activity != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    private void startScreen(int screenId, Screen parentScreen, Bundle extras) {
        Class<? extends Activity> screenClass = SCREEN_ACTIVITIES.get(screenId);
        if (screenClass == null) {
            Log.error(TAG_LOG, "No activity for screen " + screenId);
            return;
        }
        startActivity(screenClass, parentScreen, extras);
    }

    /**
     * Starts the activity from the parent screen if any, else from the app context in a new task.
     */
    private void startActivity(Class<?> screenClass, Screen parentScreen, Bundle extras) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Showing " + screenClass.getSimpleName());
        }
        // A parent screen without an activity resolves to the current activity through
        // getActivity, so the new screen still starts from whatever is on screen.
        Activity parent = parentScreen != null ? getActivity(parentScreen) : null;
        final Context from = parent != null ? parent : appContext;
        final Intent intent = new Intent(from, screenClass);
        intent.putExtras(extras);
        // An application context can start an activity only with FLAG_ACTIVITY_NEW_TASK; starting
        // from the parent activity keeps the new screen in its task.
        if (parent == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Posted, so callers off the main thread can show screens; the intent and its extras are
        // fixed before posting.
        mainHandler.post(new Runnable() {
            public void run() {
                from.startActivity(intent);
            }
        });
    }

    private Bundle toBundle(Map<String, Object> options) {
        Bundle extras = new Bundle();
        if (options == null) {
            return extras;
        }
        for (Map.Entry<String, Object> e : options.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            // Null values are skipped, so the key is absent on the receiving side.
            if (value == null) {
                continue;
            } else if (value instanceof String) {
                extras.putString(key, (String) value);
            } else if (value instanceof Integer) {
                extras.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                extras.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                extras.putBoolean(key, (Boolean) value);
            } else if (value instanceof String[]) {
                extras.putStringArray(key, (String[]) value);
            } else if (value instanceof Bundle) {
                extras.putBundle(key, (Bundle) value);
            } else if (value instanceof Parcelable) {
                extras.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Serializable) {
                extras.putSerializable(key, (Serializable) value);
            } else {
                // Other types are dropped with an error, and the remaining options still go
                // through.
                Log.error(TAG_LOG, "Cannot pass option " + key + " of type " + value.getClass().getName());
            }
        }
        return extras;
    }

    /** The activity of the screen, or the one on screen when the screen has none. */
    private Activity getActivity(Screen screen) {
        // Only a screen whose UI object is an Activity is used as is. Null or non-activity screens
        // fall back to the current activity, which may itself be null.
        if (screen != null && screen.getUiScreen() instanceof Activity) {
            return (Activity) screen.getUiScreen();
        }
        return getCurrentActivity();
    }

    //------------------------------------------------------------------ dialogs

    private Localization getLocalization() {
        // Looked up through AppInitializer on each call, so it always gives the process's single
        // localization.
        return AppInitializer.i(appContext).getLocalization();
    }

    /** Builds a dialog for the given screen on the main thread and shows it. */
    private interface DialogFactory {
        Dialog create(Activity activity, int dialogId);
    }

    private int showDialog(Screen screen, final DialogFactory factory) {
        final Activity activity = getActivity(screen);
        final int dialogId;
        synchronized (AndroidDisplayManager.class) {
            // The id is taken before the dialog exists, so the caller gets a handle at once. A
            // dismiss posted later runs after the show, because both go through mainHandler in
            // order.
            dialogId = ++lastDialogId;
        }
        // With no activity the id is still returned, but no dialog will exist for it, so
        // dismissing it does nothing.
        if (activity == null) {
            Log.error(TAG_LOG, "No screen to show dialog " + dialogId + " on");
            return dialogId;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                // A finishing activity gets no dialog, and the id never enters the map.
                if (activity.isFinishing()) {
                    return;
                }
                Dialog dialog = factory.create(activity, dialogId);
                // The owner is set so that activityDestroyed can find the dialog and drop it along
                // with its activity.
                dialog.setOwnerActivity(activity);
                synchronized (AndroidDisplayManager.class) {
                    // Put in the map before show, so a close queued behind this runnable finds it.
                    dialogs.put(dialogId, dialog);
                }
                dialog.show();
            }
        });
        return dialogId;
    }

    private void dismissDialog(final int dialogId) {
        mainHandler.post(new Runnable() {
            public void run() {
                closeDialog(dialogId);
            }
        });
    }

    /**
     * Takes the dialog out of those shown and closes it; false when it was no longer showing.
     */
    private boolean closeDialog(int dialogId) {
        Dialog dialog;
        synchronized (AndroidDisplayManager.class) {
            // Removed from the map either way, and true only if the dialog was still showing. A
            // dialog closed by its own button stays in the map but no longer shows, so a later
            // close returns false.
            dialog = dialogs.remove(dialogId);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Adapts a Runnable to a button listener; with a null action the button only closes the
     * dialog.
     */
    private static DialogInterface.OnClickListener run(final Runnable action) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
            }
        };
    }

    /**
     * A question with up to three answers. With a timeout, the dialog closes by itself after it
     * and the timeout action runs.
     */
    private int askQuestion(Screen screen, final String title, final String question,
            final String positiveText, final Runnable positiveAction,
            final String negativeText, final Runnable negativeAction,
            final String neutralText, final Runnable neutralAction,
            final Runnable timeoutAction, final long timeout) {
        final int dialogId = showDialog(screen, new DialogFactory() {
            public Dialog create(Activity activity, int id) {
                // Not cancelable, so back and outside taps do nothing; the dialog ends only
                // through a button or the timeout.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(question)
                        .setCancelable(false)
                        .setPositiveButton(positiveText, run(positiveAction))
                        .setNegativeButton(negativeText, run(negativeAction));
                if (title != null) {
                    builder.setTitle(title);
                }
                if (neutralText != null) {
                    builder.setNeutralButton(neutralText, run(neutralAction));
                }
                return builder.create();
            }
        });
        // A timeout of 0 or less sets no timer. Example: a timeout of 30000 posts a check 30 s
        // later; if the user has already answered, closeDialog returns false and the timeout
        // action is skipped.
        if (timeout > 0) {
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (closeDialog(dialogId) && timeoutAction != null) {
                        timeoutAction.run();
                    }
                }
            }, timeout);
        }
        return dialogId;
    }

    public int askOkCancelQuestion(Screen screen, String question, Runnable okAction,
            Runnable cancelAction, long dialogWaitTimeout) {
        Localization l = getLocalization();
        // The cancel action also serves as the timeout action, so waiting out the dialog counts as
        // Cancel.
        return askQuestion(screen, null, question, l.getLanguage("dialog_ok"), okAction,
                l.getLanguage("dialog_cancel"), cancelAction, null, null, cancelAction, dialogWaitTimeout);
    }

    public int askEmptyTrashQuestion(Screen screen, String question, Runnable okAction,
            Runnable cancelAction, long emptyTrashTimeout) {
        // The same dialog as askOkCancelQuestion, with the trash timeout as its wait.
        return askOkCancelQuestion(screen, question, okAction, cancelAction, emptyTrashTimeout);
    }

    public int askYesNoQuestion(Screen screen, String question, Runnable okAction,
            Runnable notOkAction, long dialogWaitTimeout) {
        Localization l = getLocalization();
        // Timing out runs the No action.
        return askQuestion(screen, null, question, l.getLanguage("dialog_yes"), okAction,
                l.getLanguage("dialog_no"), notOkAction, null, null, notOkAction, dialogWaitTimeout);
    }

    public int askYesNoQuestion(Screen screen, String question, Runnable okAction,
            Runnable notOkAction, String neutralOption, long dialogWaitTimeout) {
        Localization l = getLocalization();
        // The neutral button gets no action, so it only closes the dialog.
        return askQuestion(screen, null, question, l.getLanguage("dialog_yes"), okAction,
                l.getLanguage("dialog_no"), notOkAction, neutralOption, null, notOkAction,
                dialogWaitTimeout);
    }

    public int askGeneralTwoAnswersQuestion(Screen screen, String question, Runnable okAction,
            String optionAText, Runnable notOkAction, String optionBText, long dialogWaitTimeout) {
        // Option A is the positive button and option B the negative one; timing out runs the B
        // action.
        return askQuestion(screen, null, question, optionAText, okAction, optionBText, notOkAction,
                null, null, notOkAction, dialogWaitTimeout);
    }

    public int askGeneralTwoAnswersQuestion(Screen screen, String question, Runnable okAction,
            String optionAText, Runnable notOkAction, String optionBText, Runnable thirdOkAction,
            String optionCText, long dialogWaitTimeout) {
        // Option C is the neutral button with its own action; the timeout still runs the B action.
        return askQuestion(screen, null, question, optionAText, okAction, optionBText, notOkAction,
                optionCText, thirdOkAction, notOkAction, dialogWaitTimeout);
    }

    public int askGeneralTwoAnswersQuestion(Screen screen, String question, Runnable okAction,
            String optionAText, Runnable notOkAction, String optionBText, Runnable thirdOkAction,
            String optionCText, String optionDText, long dialogWaitTimeout) {
        // optionDText becomes the dialog's title, not a fourth button.
        return askQuestion(screen, optionDText, question, optionAText, okAction, optionBText,
                notOkAction, optionCText, thirdOkAction, notOkAction, dialogWaitTimeout);
    }

    public int askGeneralTwoAnswersQuestion(Screen screen, String question, Runnable okAction,
            String optionAText, Runnable notOkAction, String optionBText, String additionalText,
            long dialogWaitTimeout) {
        // additionalText is shown as the dialog's title.
        return askQuestion(screen, additionalText, question, optionAText, okAction, optionBText,
                notOkAction, null, null, notOkAction, dialogWaitTimeout);
    }

    public int showOkDialog(Screen screen, String message, String okLabel) {
        // Cancelable, with no action on show.
        return showOkDialog(screen, message, okLabel, null, true);
    }

    public int showOkDialog(Screen screen, final String message, String okLabel,
            final Runnable performOnShow, final boolean cancellable) {
        // A null label falls back to the localized OK.
        final String ok = okLabel != null ? okLabel : getLocalization().getLanguage("dialog_ok");
        return showDialog(screen, new DialogFactory() {
            public Dialog create(Activity activity, int id) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(cancellable)
                        .setPositiveButton(ok, null)
                        .create();
                if (performOnShow != null) {
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        public void onShow(DialogInterface d) {
                            performOnShow.run();
                        }
                    });
                }
                return dialog;
            }
        });
    }

    public int showProgressDialog(Screen screen, String message) {
        return showProgressDialog(screen, message, null);
    }

    public int showProgressDialog(Screen screen, final String message, final Runnable cancelAction) {
        // The label is localized on the caller's thread, before the factory runs on the main
        // thread.
        final String cancel = getLocalization().getLanguage("dialog_cancel");
        return showDialog(screen, new DialogFactory() {
            public Dialog create(Activity activity, int id) {
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(message);
                // A spinner with no progress value that cannot be cancelled; it stays until
                // dismissProgressDialog, or until its Cancel button when a cancel action is given.
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                if (cancelAction != null) {
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, run(cancelAction));
                }
                return dialog;
            }
        });
    }

    public void dismissProgressDialog(Screen screen, int dialogID) {
        // The screen is ignored; the id alone finds the dialog.
        dismissDialog(dialogID);
    }

    public void dismissSelectionDialog(Screen screen, int dialogID) {
        dismissDialog(dialogID);
    }

    public int promptSelection(Screen view, String dialogTitle, DialogOption[] options, int flags) {
        return promptSelection(view, dialogTitle, null, options, flags);
    }

    public int promptSelection(Screen view, final String dialogTitle,
            final DialogOption currentSelection, final DialogOption[] options, int flags) {
        final String[] labels = new String[options.length];
        // -1 marks no option. currentSelection is compared by reference, so an equal but distinct
        // DialogOption is not marked.
        int checked = -1;
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].getLabel();
            if (options[i] == currentSelection) {
                checked = i;
            }
        }
        final int checkedItem = checked;
        return showDialog(view, new DialogFactory() {
            public Dialog create(Activity activity, int id) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed first, then the chosen option's own onClick runs.
                        dialog.dismiss();
                        options[which].onClick();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(dialogTitle);
                // With a current selection the list shows radio buttons with that option checked;
                // without one it is a plain list.
                if (currentSelection != null) {
                    builder.setSingleChoiceItems(labels, checkedItem, listener);
                } else {
                    builder.setItems(labels, listener);
                }
                return builder.create();
            }
        });
    }

    public int promptMultiChoiceSelection(Screen view, final String dialogTitle,
            final String positiveButtonLabel, final String negativeButtonLabel,
            final String[] items, final boolean[] checked,
            final MultipleSelectionClickListener listener) {
        return showDialog(view, new DialogFactory() {
            public Dialog create(Activity activity, final int id) {
                return new AlertDialog.Builder(activity)
                        .setTitle(dialogTitle)
                        .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                listener.onSelectionClick(id, which, isChecked);
                            }
                        })
                        .setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onPositiveButtonClick(id);
                            }
                        })
                        .setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onNegativeButtonClick(id);
                            }
                        })
                        .create();
            }
        });
    }

    //------------------------------------------------------------------ messages

    public void showMessage(Screen screen, final String message) {
        synchronized (AndroidDisplayManager.class) {
            // Stored before the toast is posted, so readAndResetLastMessage sees the text even
            // before the toast appears.
            lastMessage = message;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                // A toast on the application context needs no activity on screen.
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showSnackBar(Screen screen, String message) {
        showSnackBar(screen, message, null, null);
    }

    public void showSnackBar(Screen screen, final String message, final String actionText,
            final Runnable action) {
        final Activity activity = getActivity(screen);
        // With no activity to attach to, the snackbar falls back to a toast.
        if (activity == null) {
            showMessage(screen, message);
            return;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                // android.R.id.content is the root content frame that every activity has.
                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                        message, Snackbar.LENGTH_LONG);
                // The action shows only when both its text and its runnable are given.
                if (actionText != null && action != null) {
                    snackbar.setAction(actionText, new View.OnClickListener() {
                        public void onClick(View v) {
                            action.run();
                        }
                    });
                }
                snackbar.show();
            }
        });
    }

    public String readAndResetLastMessage() {
        synchronized (AndroidDisplayManager.class) {
            String message = lastMessage;
            // Reset under the lock, so each message is returned at most once.
            lastMessage = null;
            return message;
        }
    }

    public void loadBrowser(Screen screen, String url) {
        Map<String, Object> options = new HashMap<String, Object>();
        // The URL travels as the PARAM_URL string extra of the web view screen.
        options.put(URL_PARAM, url);
        showScreenFromParent(Controller.WEB_VIEW_SCREEN_ID, screen, options);
    }

    public boolean isConnectionAvailableOrDisplayMessage(Screen view, String connectError) {
        // The network status is checked afresh on each call; when offline, the given error is
        // toasted and false returned.
        if (new AndroidNetworkStatus().isConnected()) {
            return true;
        }
        showMessage(view, connectError);
        return false;
    }

    //------------------------------------------------------------------ tray notifications

    public void showNotification(NotificationData data) {
        if (!notificationsEnabled) {
            return;
        }
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist from Android O on; creating an existing channel again does not reset the
        // user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getLocalization().getLanguage("app_name"), NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
            builder = new Notification.Builder(appContext, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(appContext);
        }
        // Tapping the notification opens the splash screen, with the notification's extras as
        // intent extras.
        Intent intent = new Intent(appContext, AndroidSplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (data.getExtras() != null) {
            intent.putExtras(toBundle(data.getExtras()));
        }
        // The notification id is also the request code, so each id has its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id, and the
        // mutability flag is required on recent Android releases.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, data.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Icon 0 means none was given, so the default notify icon is used.
        builder.setSmallIcon(data.getIconResource() != 0 ? data.getIconResource() : R.drawable.common_ic_notify)
                .setTicker(data.getTicker())
                .setContentTitle(data.getTitle())
                .setContentText(data.getMessage())
                .setContentIntent(contentIntent)
                .setOngoing(data.isPersistent())
                .setAutoCancel(!data.isPersistent());
        // A later notify with the same id replaces this notification, and hideNotification cancels
        // it by that id.
        nm.notify(data.getId(), builder.build());
    }

    public void hideNotification(int id) {
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    public void enableNotifications() {
        notificationsEnabled = true;
    }

    public void disableNotifications() {
        notificationsEnabled = false;
    }

    //------------------------------------------------------------------ share, analytics, state

    /**
     * Prepares the share link (and, for one item, its preview) on the network executor, then
     * offers the system share chooser.
     */
    public void nativeShare(Vector<Long> items, SourcePlugin source, Controller controller) {
        final AndroidNativeSharePreparationTask task =
                new AndroidNativeSharePreparationTask(items, source, controller);
        // The listener is set before scheduling, since the executor may start the task at once.
        task.initComponents(new TaskListener() {
            public void onTaskStarted() {
            }

            public void onTaskCompleted(Result result) {
                // Only SUCCESS opens the chooser; any other result shows nothing.
                if (result == Result.SUCCESS) {
                    startShareChooser(task.getUrl(), task.getItemUri());
                }
            }

            public void onTaskFailed() {
                String message = task.getErrorSmallMessage();
                // A failure without a short message is silent.
                if (message != null) {
                    showMessage(null, message);
                }
            }
        });
        controller.getNetworkTaskExecutor().scheduleTask(task);
    }

    private void startShareChooser(String url, Uri itemUri) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, url);
        // With a preview URI the intent sends the image and the link text; without one it sends
        // only the link as plain text.
        if (itemUri != null) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, itemUri);
        } else {
            send.setType("text/plain");
        }
        final Intent chooser = Intent.createChooser(send, null);
        // Started from the application context, so the chooser needs a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainHandler.post(new Runnable() {
            public void run() {
                appContext.startActivity(chooser);
            }
        });
    }

    public void reportToMonitor(String event) {
        reportToMonitor(event, null);
    }

    public void reportToMonitor(String event, HashMap<String, String> params) {
        // With no monitor in the build, the event is dropped.
        Monitor monitor = AppInitializer.i(appContext).getMonitor();
        if (monitor == null) {
            return;
        }
        Bundle bundle = null;
        if (params != null) {
            // Params become string extras; null params send a null bundle.
            bundle = new Bundle();
            for (Map.Entry<String, String> e : params.entrySet()) {
                bundle.putString(e.getKey(), e.getValue());
            }
        }
        monitor.sendEvent(appContext, event, bundle);
    }

    public boolean isAppInBackground() {
        return !isInForeground();
    }

    public boolean isInForeground() {
        synchronized (AndroidDisplayManager.class) {
            // True while at least one activity is between onResume and onPause.
            return resumedActivities > 0;
        }
    }

    /**
     * The initial import lists are kept by the media plugins; none is set up yet, so there is
     * nothing to clear.
     */
    public void clearInitialImportItemsList(Controller controller) {
    }

    //------------------------------------------------------------------ croutons

    public void showCrouton(final CroutonContent croutonContent) {
        synchronized (AndroidDisplayManager.class) {
            // Removing first moves a re-shown crouton to the end instead of listing it twice; any
            // show also undoes hideLastCrouton.
            croutons.remove(croutonContent);
            croutons.addLast(croutonContent);
            lastCroutonHidden = false;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                renderCrouton();
            }
        });
        // Each show posts its own removal timer. A crouton shown again within CROUTON_DURATION is
        // still removed when the first timer fires.
        if (!croutonContent.isPermanent()) {
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    hideCrouton(croutonContent);
                }
            }, CROUTON_DURATION);
        }
    }

    public void hideAllCroutons(CroutonContent.CroutonCategory category) {
        synchronized (AndroidDisplayManager.class) {
            for (Iterator<CroutonContent> it = croutons.iterator(); it.hasNext();) {
                // Only croutons of that category go; the bar then shows the newest one left.
                if (it.next().getCategory() == category) {
                    it.remove();
                }
            }
        }
        postRenderCrouton();
    }

    public void hideAllCroutons() {
        synchronized (AndroidDisplayManager.class) {
            croutons.clear();
        }
        postRenderCrouton();
    }

    public void hideCrouton(CroutonContent croutonContent) {
        synchronized (AndroidDisplayManager.class) {
            croutons.remove(croutonContent);
        }
        postRenderCrouton();
    }

    public void showLastCrouton() {
        synchronized (AndroidDisplayManager.class) {
            // Undoes hideLastCrouton; the queue itself was kept.
            lastCroutonHidden = false;
        }
        postRenderCrouton();
    }

    public void hideLastCrouton() {
        synchronized (AndroidDisplayManager.class) {
            // Hides the bar but keeps the queue, so showLastCrouton or the next showCrouton brings
            // it back.
            lastCroutonHidden = true;
        }
        postRenderCrouton();
    }

    private void postRenderCrouton() {
        mainHandler.post(new Runnable() {
            public void run() {
                renderCrouton();
            }
        });
    }

    /**
     * Shows the most recent crouton as a bar on top of the activity on screen, or removes the bar
     * when there is none to show. Main thread only.
     */
    private static void renderCrouton() {
        Activity activity;
        CroutonContent crouton;
        synchronized (AndroidDisplayManager.class) {
            // Both values are read together under the lock, then the views are changed outside it,
            // on the main thread.
            activity = currentActivity;
            crouton = (croutons.isEmpty() || lastCroutonHidden) ? null : croutons.getLast();
        }
        if (activity == null) {
            // With no activity on screen nothing is drawn; activityResumed renders again later.
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // The old bar is found by its tag and removed first, so the content frame never holds more
        // than one bar.
        View old = content.findViewWithTag(CROUTON_TAG);
        if (old != null) {
            content.removeView(old);
        }
        if (crouton == null) {
            return;
        }
        final CroutonContent shown = crouton;
        TextView bar = new TextView(activity);
        bar.setTag(CROUTON_TAG);
        bar.setText(crouton.getText());
        bar.setGravity(Gravity.CENTER);
        // 8 dp of padding converted to pixels. Example: a density of 2.0 gives 16 px.
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        bar.setPadding(padding, padding, padding, padding);
        int background = crouton.getBackgroundColor() != CroutonContent.DEFAULT_COLOR
                ? crouton.getBackgroundColor() : Color.DKGRAY;
        // The crouton's alpha replaces the color's own alpha byte. Example: background 0xFF404040
        // with alpha 0x80 gives 0x80404040.
        bar.setBackgroundColor((background & 0x00ffffff) | (crouton.getAlphaOnBackground() << 24));
        bar.setTextColor(crouton.getForegroundColor() != CroutonContent.DEFAULT_COLOR
                ? crouton.getForegroundColor() : Color.WHITE);
        // Only an image whose content is an Integer is drawn, as a drawable resource id to the
        // left of the text.
        if (crouton.getImage() != null && crouton.getImage().getContent() instanceof Integer) {
            bar.setCompoundDrawablesWithIntrinsicBounds((Integer) crouton.getImage().getContent(), 0, 0, 0);
        }
        bar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click goes to the crouton captured when the bar was drawn, not to whichever
                // crouton is newest at click time.
                shown.onClick();
            }
        });
        // Added last to the content frame with TOP gravity, so the bar is drawn over the
        // activity's views along the top edge.
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * Tag that marks the bar, so the next render can find and replace it.
     */
    private static final String CROUTON_TAG = "crouton";
}
