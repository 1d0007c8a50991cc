/*
 * Warns a NOQUOTA user whose subscription is canceled and has a deletion date how many whole days
 * remain. checkStatus does this in the background with a dialog, while
 * nativeNotificationStatusShallBeShown separately decides whether a native notification is due,
 * which showNativeNotification then displays. Roles and subscription data come from the
 * overridable factories getRoleHandler and getSubscriptionHandler. Flags on the shared
 * Configuration record what has already been shown.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.RoleHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.UserRole;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Handle the grace period status of the account, if any.
 * If the user is in the NOQUOTA role and the subscription has been canceled,
 * we check the deletion date, we calculate the number of days remaining and
 * warn the user about them, with a dialog once per session and with a native
 * notification every PERIOD days.
 */
public class GracePeriodHandler {

    private static final String TAG_LOG = GracePeriodHandler.class.getSimpleName();

    // we attempt to show the native notification every "PERIOD" days
    private static final int PERIOD = 7;

    protected Controller controller;
    protected Configuration configuration;
    protected Localization localization;

    public GracePeriodHandler(Controller controller){
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
    }

    /**
     * Returns at once and starts a new thread on every call. If getCurrentSubscriptionInfo returns
     * null, the call on it throws, and the catch only logs it.
     */
    public void checkStatus(final Screen screen){
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                if(isNoquota()){
                    try {
                        SubscriptionInfo currentPlan = getCurrentSubscriptionInfo();
                        String deleteDate = currentPlan.getDeleteDate();
                        if(currentPlan.hasStatus("canceled") && !StringUtil.isNullOrEmpty(deleteDate)){
                            dialogWarningForAccountInGracePeriod(deleteDate, screen);
                        }
                    }catch (Exception e) {
                        Log.error(TAG_LOG, "error checking subscription info ", e);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * A new RoleHandler is built on every call; a subclass can override this to supply another
     * one.
     */
    protected RoleHandler getRoleHandler() {
        return new RoleHandler(configuration);
    }

    private void dialogWarningForAccountInGracePeriod(String delete, final Screen screen) {
        try {
            Calendar deletionDate = DateUtil.parseDateTime(delete);
            Calendar nowDate = Calendar.getInstance();
            long nowUTCinMillis =  nowDate.getTimeInMillis();

            // toDays truncates toward zero. Example: a deletion 36 hours away gives 129,600,000
            // ms, which is 1 day; a deletion 12 hours past also gives 0.
            Long diff = deletionDate.getTimeInMillis() - nowUTCinMillis;
            long days = TimeUnit.MILLISECONDS.toDays(diff);

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "deletionDate: " + deletionDate.getTime() + ". nowDate: " + nowDate.getTime() +
                        "\ndiff between dates in millisecond: " + diff +
                        "\ndate in days granularity rounded down: " + days);
            }

            // show the popup only once per session
            if(!configuration.isGracePeriodPopUpAlreadyShownInThisSession()){
                showGracePeriodMessage(screen, days);
                configuration.setGracePeriodPopUpAlreadyShownInSession(true);
            }

            // Configuration is saved on every pass through this method, including when the popup
            // flag was already set and no dialog was shown.
            configuration.save();

        } catch (Exception ex){
            Log.error(TAG_LOG, "Failed to retrieve subscription plan", ex);
        }
    }

    /**
     * The localized text's ${N} placeholder is replaced with the remaining day count, and the
     * dialog offers a single OK button.
     */
    private void showGracePeriodMessage(Screen screen, long remainingDays){
        Log.debug(TAG_LOG, "showing grace period message");
        String msg = localization.getLanguage("grace_period_message_upon_access");
        msg = StringUtil.replaceAll(msg, "${N}", Long.toString(remainingDays));
        controller.getDisplayManager().showOkDialog(screen, msg,
                localization.getLanguage("dialog_ok"), null, false);
    }

    /**
     * Returns true only on days when the remaining day count is a multiple of PERIOD, and only on
     * the first call that day, because the flag is set here. Example: with 14 days left, 14 % 7 =
     * 0, so the first call returns true and later calls return false. With 13 days left the flag
     * is cleared. A null subscription always yields false. The flag is changed here but
     * Configuration is not saved.
     */
    public boolean nativeNotificationStatusShallBeShown(){

        boolean shouldShowNativeNotification = false;

        SubscriptionInfo currentSubscription = getCurrentSubscriptionInfo();
        if(currentSubscription != null){
            if(!isNoquota() || !currentSubscription.hasStatus("canceled")){
                if(Log.isLoggable(Log.DEBUG)){
                    Log.debug(TAG_LOG, "not in grace perdiod, no need to show native notification");
                }
            } else {
                // The day count truncates like the dialog's. Example: 21.5 days away gives 21,
                // remainder 0, so the notification is due.
                Long deleteDateAsMillis = DateUtil.parseDateTime(currentSubscription.getDeleteDate()).getTimeInMillis();
                long days = getDaysUntil(deleteDateAsMillis);
                long numberOfDaysRemainingModuloPERIOD = days % PERIOD;

                if(numberOfDaysRemainingModuloPERIOD == 0 && !configuration.isGracePeriodNativeSystemNotificationAlreadyShown()){
                    //we are in the grace period, we have not shown the notification today but we should
                    Log.debug(TAG_LOG, "we are in grace perdiod, we have not shown notification today but we should, returning true");
                    shouldShowNativeNotification = true;
                    configuration.setGracePeriodNativeSystemNotificationAlreadyShown(true);
                }
                else {
                    // Clearing the flag only on days that are not due re-arms the notification for
                    // the next multiple of PERIOD.
                    if(numberOfDaysRemainingModuloPERIOD != 0){
                        Log.debug(TAG_LOG, "we are in grace period, but today we should not show the notification.");
                        configuration.setGracePeriodNativeSystemNotificationAlreadyShown(false);
                    }
                    Log.debug(TAG_LOG, "not showing the native notification");
                }
            }
        }

        return shouldShowNativeNotification;
    }

    /**
     * Any failure is logged and turned into null, so callers must handle a missing subscription.
     */
    protected SubscriptionInfo getCurrentSubscriptionInfo(){
        SubscriptionInfo currentSubscriptionInfo;

        try {
            currentSubscriptionInfo = getSubscriptionHandler().getCurrentSubscriptionInfo();
            Log.debug(TAG_LOG, "got current subscription: " + currentSubscriptionInfo);
        } catch (Exception e) {
            Log.error(TAG_LOG, "unable to get current subscription", e);
            currentSubscriptionInfo = null;
        }

        return currentSubscriptionInfo;
    }

    /**
     * The result is whole days from now to the given millisecond time, truncated toward zero, and
     * negative once the time is more than a day past.
     */
    private long getDaysUntil(long date){
        Calendar nowDate = Calendar.getInstance();
        long nowUTCinMillis =  nowDate.getTimeInMillis();

        Long diff = date - nowUTCinMillis;
        long diffInDays = TimeUnit.MILLISECONDS.toDays(diff);
        return diffInDays;
    }

    public void showNativeNotification(){
        controller.getNotificationController().showNotificationAccountInGracePeriod();
    }

    /**
     * A new SubscriptionHandler is built from the configuration on every call; a subclass can
     * override this.
     */
    protected SubscriptionHandler getSubscriptionHandler(){
        SubscriptionHandler sh = new SubscriptionHandler(configuration);
        return sh;
    }

    /**
     * A failure while reading roles counts as not NOQUOTA, which makes both checks do nothing.
     */
    private boolean isNoquota() {
        boolean isNoquota = false;
        try {
            isNoquota = getRoleHandler().getRoles().contains(UserRole.NOQUOTA);
        } catch (Exception e) {
            Log.error(TAG_LOG, "unable to get user roles", e);
        }

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "checking if user is in noquota: " + isNoquota);
        }

        return isNoquota;
    }
}
