package com.microsoft.azure.engagement.service;

/**
 * Stand-in for the analytics SDK's session timer task (the SDK is not served by any package
 * registry): a wakeup task that tells whether it is still waiting to run.
 */
public abstract class ScheduledTask extends WakeupTask
{
    public boolean isPending()
    {
        return isScheduled();
    }
}
