/*
 * Runs WakeupTask instances after a delay, using elapsed-realtime wakeup alarms that broadcast to
 * a receiver registered for each schedule call. Each call uses the receiver's toString as the
 * action, registers the receiver and sets the alarm. It then gives the task the alarm manager,
 * pending intent and receiver. When the alarm fires, a task still marked scheduled runs, under a
 * 5-second partial wake lock if WAKE_LOCK was granted. It is then marked unscheduled and its
 * receiver is unregistered.
 */
package com.microsoft.azure.engagement.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;

public final class WakeupScheduler
{
    private final Context context;
    private final String name;
    private final AlarmManager alarmManager;
    private final boolean hasWakeLock;
    private PowerManager.WakeLock wakeLock;

    public WakeupScheduler(final Context context, final String name)
    {
        // The application context is used for registering receivers and alarms, so they are not
        // tied to the caller's own context.
        this.context = context.getApplicationContext();
        this.name = name;
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        hasWakeLock = (this.context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED);
        if(hasWakeLock)
        {
            final PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "engagement");
            // With reference counting, each timed acquire is released by its own 5-second timeout.
            wakeLock.setReferenceCounted(true);
        }
    }
    
    public final void schedule(final WakeupTask task, final long delay)
    {
        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // The check lets a task that was marked unscheduled before the alarm fires be
                // skipped without running.
                if(task.isScheduled())
                {
                    if(hasWakeLock) wakeLock.acquire(5000L);
                    task.run();
                    task.setScheduled(false);
                    try
                    {
                        WakeupScheduler.this.context.unregisterReceiver(this);
                    }
                    catch(final RuntimeException e)
                    {
                    }
                }
            }
        };
        final String intentAction = receiver.toString();
        context.registerReceiver(receiver, new IntentFilter(intentAction));
        final Intent alarmIntent = new Intent(intentAction);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same action and request
        // code before this one is created.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The delay is in milliseconds on the elapsed-realtime clock, which keeps counting during
        // sleep and ignores wall-clock changes. A delay of 60000 fires one minute from now and
        // wakes the device if needed.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        task.setContext(context);
        task.setAlarmManager(alarmManager);
        task.setPendingIntent(pendingIntent);
        task.setReceiver(receiver);
        // The task is marked scheduled last, after the alarm and the task's references are set up.
        task.setScheduled(true);
    }
    
    @Override
    protected void finalize()
    {
        final String message = "finalize() " + this + " (" + name + ")";
    }
}
