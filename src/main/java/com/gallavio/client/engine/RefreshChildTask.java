package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

/**
 * A <code>RefreshChildTask</code> is a refresh child task which can post the 
 * following events:
 * <br>
 * - scheduled
 * <br>
 * - started
 * <br>
 * - restarted
 * <br>
 * - completed
 * <br>
 * On each event the default message contains a reference to the task who posted it.
 * This behavior can be changed by returning different messages from these event
 * handlers: <code>createScheduledMessage()</code> etc.
 * 
 * The proper reference to system services is:
 * <br>
 * - <code>BusService</code> for sending status messages 
 */
public abstract class RefreshChildTask extends BasicTask {
    
    private static final String TAG_LOG = RefreshChildTask.class.getSimpleName();
    
	/**
	 * Subclasses supply the sync state; this class only adds event posting on top of the BasicTask
	 * lifecycle.
	 */
	public abstract void updateSourceReport(GallavioSourceReport report); 
	public abstract SyncSource getSyncSource();
	public abstract boolean isFailed();  
	public abstract boolean isFailedForceRetry();
	public abstract void cancel();  
	public abstract boolean isCancelled();
	public abstract boolean getBelongToSync();  

    @Override
    public void onTaskScheduled() {
        // The superclass handler runs first, so the event is posted after BasicTask has handled
        // the state change.
        super.onTaskScheduled();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onTaskScheduled");
        }
        generateScheduledEvent();
    }

    @Override
    public void onTaskStarted() {
        super.onTaskStarted();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onTaskStarted");
        }
        generateStartedEvent();
    }

    @Override
    public void onTaskRestarted() {
        super.onTaskRestarted();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onTaskRestarted");
        }
        generateRestartedEvent();
    }

    @Override
    public void onTaskCompleted() {
        super.onTaskCompleted();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onTaskCompleted");
        }
        generateCompletedEvent();
    }
    
    /**
     * Generate a scheduled event: the create message method is called to give
     * listeners the opportunity to change the message payload using subclasses
     * of RefreshChildTaskMessage if needed.
     */
    private void generateScheduledEvent() {
        
        // A subclass override must not return null; getMessageCode is called on the result without
        // a check.
        RefreshChildTaskMessage message = createScheduledMessage();
        
        // Do some simple validation to avoid to stop the process for incorrect messages
        if (message.getMessageCode() != RefreshChildTaskMessage.SCHEDULED) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Invalid scheduled event message code ["
                        + message.getMessageCode() + "] using default message");
            }
            message = createDefaultScheduledMessage();
        }
        // Exactly one message is sent per lifecycle event, either the override or the default.
        BusService.sendMessage(message);
    }

    /**
     * Generate a started event: the create message method is called to give
     * listeners the opportunity to change the message payload using subclasses
     * of RefreshChildTaskMessage if needed.
     */
    private void generateStartedEvent() {
        
        RefreshChildTaskMessage message = createStartedMessage();
        
        // Do some simple validation to avoid to stop the process for incorrect messages
        if (message.getMessageCode() != RefreshChildTaskMessage.STARTED) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Invalid started event message code ["
                        + message.getMessageCode() + "] using default message");
            }
            message = createDefaultStartedMessage();
        }
        BusService.sendMessage(message);
    }

    /**
     * Generate a restarted event: the create message method is called to give
     * listeners the opportunity to change the message payload using subclasses
     * of RefreshChildTaskMessage if needed.
     */
    private void generateRestartedEvent() {
        
        RefreshChildTaskMessage message = createRestartedMessage();
        
        // Do some simple validation to avoid to stop the process for incorrect messages
        if (message.getMessageCode() != RefreshChildTaskMessage.RESTARTED) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Invalid restarted event message code ["
                        + message.getMessageCode() + "] using default message");
            }
            message = createDefaultRestartedMessage();
        }
        BusService.sendMessage(message);
    }

    /**
     * Generate a completed event: the create message method is called to give
     * listeners the opportunity to change the message payload using subclasses
     * of RefreshChildTaskMessage if needed.
     */
    private void generateCompletedEvent() {
        
        RefreshChildTaskMessage message = createCompletedMessage();
        
        // Do some simple validation to avoid to stop the process for incorrect messages
        if (message.getMessageCode() != RefreshChildTaskMessage.COMPLETED) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Invalid completed event message code ["
                        + message.getMessageCode() + "] using default message");
            }
            message = createDefaultCompletedMessage();
        }
        BusService.sendMessage(message);
    }
    
    /**
     * @return a RefreshChildTaskMessage for the scheduled event.
     */
    protected RefreshChildTaskMessage createScheduledMessage() {
        // Subclasses may override to return a RefreshChildTaskMessage subclass with extra payload,
        // but the code must stay 0.
        return createDefaultScheduledMessage();
    }

    /**
     * @return a RefreshChildTaskMessage for the started event.
     */
    protected RefreshChildTaskMessage createStartedMessage() {
        return createDefaultStartedMessage();
    }

    /**
     * @return a RefreshChildTaskMessage for the restarted event.
     */
    protected RefreshChildTaskMessage createRestartedMessage() {
        return createDefaultRestartedMessage();
    }

    /**
     * @return a RefreshChildTaskMessage for the completed event.
     */
    protected RefreshChildTaskMessage createCompletedMessage() {
        return createDefaultCompletedMessage();
    }

    /**
     * @return a default RefreshChildTaskMessage for the scheduled event.
     */
    private RefreshChildTaskMessage createDefaultScheduledMessage() {
        // The message carries this task as its reference, as described in the class comment.
        return new RefreshChildTaskMessage(RefreshChildTaskMessage.SCHEDULED, this);
    }

    /**
     * @return a default RefreshChildTaskMessage for the started event.
     */
    private RefreshChildTaskMessage createDefaultStartedMessage() {
        return new RefreshChildTaskMessage(RefreshChildTaskMessage.STARTED, this);
    }

    /**
     * @return a default RefreshChildTaskMessage for the restarted event.
     */
    private RefreshChildTaskMessage createDefaultRestartedMessage() {
        return new RefreshChildTaskMessage(RefreshChildTaskMessage.RESTARTED, this);
    }

    /**
     * @return a default RefreshChildTaskMessage for the completed event.
     */
    private RefreshChildTaskMessage createDefaultCompletedMessage() {
        return new RefreshChildTaskMessage(RefreshChildTaskMessage.COMPLETED, this);
    }
}
