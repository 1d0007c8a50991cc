package com.microsoft.azure.engagement.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Stand-in for the analytics SDK's alarm task (the SDK is not served by any package registry): a
 * task that WakeupScheduler runs when its alarm fires. It holds the alarm parts the scheduler
 * gives it, so that it can cancel the alarm itself.
 */
public abstract class WakeupTask implements Runnable
{
    private Context context;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private BroadcastReceiver receiver;
    private boolean scheduled;

    public boolean isScheduled()
    {
        return scheduled;
    }

    public void setScheduled(final boolean scheduled)
    {
        this.scheduled = scheduled;
    }

    public void setContext(final Context context)
    {
        this.context = context;
    }

    public void setAlarmManager(final AlarmManager alarmManager)
    {
        this.alarmManager = alarmManager;
    }

    public void setPendingIntent(final PendingIntent pendingIntent)
    {
        this.pendingIntent = pendingIntent;
    }

    public void setReceiver(final BroadcastReceiver receiver)
    {
        this.receiver = receiver;
    }

    /**
     * Cancels the alarm and its receiver; a task that was never scheduled is left as it is.
     */
    public void cancel()
    {
        scheduled = false;
        if(alarmManager != null && pendingIntent != null)
        {
            alarmManager.cancel(pendingIntent);
        }
        if(context != null && receiver != null)
        {
            try
            {
                context.unregisterReceiver(receiver);
            }
            catch(final RuntimeException e)
            {
                // already unregistered
            }
        }
        pendingIntent = null;
        receiver = null;
    }
}
