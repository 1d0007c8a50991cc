package com.gallavio.platform.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Timer handler implementation for Android. This implementation uses
 * a PendingIntent object to trigger the Intent.
 *
 */
public class AggressiveTimerHandler extends AndroidTimerHandler {
    
    //
    // Intent Action used for the pending intents
    //
    public static final String ACTION = "com.gallavio.android.TIMER";

    /**
     * Extra key under which the request code is stored, so timerElapsed can find the action again.
     */
    private static final String ACTION_ID = "ACTION_ID";
    
    public static final int AUTO_SYNC_PENDING_INTENT_ID    = 0;
    public static final int DISPLAY_MANAGER_PENDING_INTENT_ID = 1;
    
    // This map maintains the relation between the id of the pending intents
    // and the action to execute
    private HashMap<Integer, Runnable> intentActionMap;

    // This map maintains the relation between the action and its pending intent
    private HashMap<Runnable, PendingIntent> actionPendingIntentMap;

    /**
     * Next request code; it starts at 1000 and rises by one per setTimer call, so every alarm gets
     * its own PendingIntent and none replaces another.
     */
    private int id;
    private static AggressiveTimerHandler instance;

    private AggressiveTimerHandler() {
        intentActionMap = new HashMap<Integer, Runnable>();
        actionPendingIntentMap = new HashMap<Runnable, PendingIntent>();
        id = 1000;
    }
    
    /**
     * Lazy singleton; synchronized so two threads can't each create an instance.
     */
    public static synchronized AggressiveTimerHandler getInstance() {
        if (instance == null) {
            instance = new AggressiveTimerHandler();
        }
        
        return instance;
    }
    
    /**
     * Triggers the given action at the specified time.
     *
     * @param time the time when the action must be issued
     * @param action The Runnable object to be executed
     */
    @Override
    public synchronized void setTimer(long time, Runnable action) {
        
        // Uses the inherited context, which must be set before the first timer is scheduled.
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(ACTION);
        intent.putExtra(ACTION_ID, id);

        // The request code equals the extra, so the same id both tells the PendingIntents apart
        // and maps the broadcast back to its action.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        intentActionMap.put(id, action);
        // Keyed by the Runnable itself, so scheduling the same object twice leaves only the latest
        // PendingIntent here, and cancelTimer stops only that one.
        actionPendingIntentMap.put(action, pi);

        am.set(AlarmManager.RTC_WAKEUP, time, pi);

        // Advanced only after the maps are filled, so the id stored and the id registered always
        // match.
        id++;
    }
    
    /**
     * Cancels the given Runnable's execution.
     * 
     * @param action The action to cancel. This is the same object passed in the
     * setTimer method.
     */
    @Override
    public synchronized void cancelTimer(Runnable action) {

        // Null means this action was never scheduled or has already fired.
        PendingIntent pi = actionPendingIntentMap.get(action);
        if(pi != null) {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            actionPendingIntentMap.remove(action);
        }
        // If the timer has already expired the pending intent has been already
        // removed, so we need to make sure that the action has been removed
        // from the list
        cleanAction(action);
    }

    /**
     * Resets the handler.
     */
    @Override
    public void reset() {
        // The alarms already set stay with AlarmManager; when one fires, its id is no longer
        // mapped and timerElapsed ignores it.
        intentActionMap.clear();
        actionPendingIntentMap.clear();
    }
    
    /**
     * Removes the action from the intentActionMap. This method must be called
     * only from within a method that synchronizes the access to the hash table.
     * @param action the Runnable action to be cleaned
     */
    private void cleanAction(Runnable action) {
        Integer id = null;
        Runnable act = null;
        // Linear scan that compares by reference, and it stops at the first match; one Runnable
        // scheduled more than once keeps its other entries.
        for (Iterator<Integer> i=intentActionMap.keySet().iterator();i.hasNext();) {
            id = i.next();
            act = intentActionMap.get(id);
            if (act == action) {
                intentActionMap.remove(id);
                break;
            }
        }
    }

    /**
     * Method called by the BroadcastReceiver when a pending intent expires
     * @param intent The intent that has expired
     */
    public synchronized void timerElapsed(Intent intent) {
        // -1 means the extra is missing; ids start at 1000, so this never clashes with a real id.
        int actionId = intent.getIntExtra(ACTION_ID, -1);
        if (actionId != -1) {
            Runnable task = intentActionMap.get(actionId);
            if (task != null) {
                // Mappings are removed before the task starts, so the task may reschedule itself
                // safely.
                cleanAction(task);
                actionPendingIntentMap.remove(task); // Clean only the pending intent, the action has been removed already
                // Runs on a new thread so the receiver and this lock aren't held while the task
                // works.
                Thread t = new Thread(task);
                t.start();
            }
        }
    }
    /**
     * Returns the size of the id to action map
     */
    public int getIntentActionMapSize() {
        return intentActionMap.size();
    }

    public int getActionPendingIntentMapSize() {
        return actionPendingIntentMap.size();
    }
}
