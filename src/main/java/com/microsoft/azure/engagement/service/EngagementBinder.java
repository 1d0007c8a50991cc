/*
 * Records analytics sessions, activities, jobs, events, errors, crashes and location reports as
 * EventMessage objects and hands them to a NetworkStateHandler. A small state machine (Initial,
 * Closed, Closing, Bound, Unbound) decides when the binder binds, waits, flushes and stops.
 * Registering an intent from Unbound, Closing or Closed calls bindAndLoad. Unregistering the last
 * intent schedules closeBinderTask, which ends any session and stops the sender, and
 * channelFlushed then asks the listener to stop the service. Most API calls pass through
 * runOnHandler, so their checks fail by logging rather than by throwing to the caller. Job ids
 * persist in the engagement.jobs preferences and the last app id in engagement.conf.
 */
package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.microsoft.azure.engagement.EngagementConfiguration;
import com.microsoft.azure.engagement.EngagementNativePushToken;
import com.microsoft.azure.engagement.IEngagementService;
import com.microsoft.azure.engagement.utils.EngagementBundleToJSON;
import com.microsoft.azure.engagement.utils.EngagementUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import junit.framework.Assert;

/**
 * Serves the IEngagementService stub calls and the ServiceBinder callbacks from one shared set of
 * session, job, location and configuration fields that every state object reads and writes.
 */
public final class EngagementBinder extends IEngagementService.Stub implements ServiceBinder
{
    /**
     * Shared by all instances. closeBinderTask is posted to and removed from it, and runOnHandler
     * posts API work to it when called off the main thread.
     */
    private static final Handler handler = AppRuntime.getHandler();

    private final Logger logger = new Logger();
    /**
     * Deduplicates info and location reports: those messages are sent only when reserve returns
     * true for the app id, the kind and the id.
     */
    private IdStore idStore;
    /**
     * Outgoing channel. The state machine starts, stops and configures it, and destroyBinder sets
     * it to null.
     */
    private NetworkStateHandler sender;
    private final String deviceId;

    /**
     * Holds lastAppId, which applyConfiguration compares to detect a change of app, plus the
     * configuration values persisted by init.
     */
    private final SharedPreferences confPrefs;
    /**
     * Maps each started job name to its job id, so endJob, sendJobEvent and sendJobError can find
     * it later. It is cleared by closeAll and when the app id changes.
     */
    private final SharedPreferences jobPrefs;

    private final Bundle defaultInfo;
    private Bundle networkInfo;
    /**
     * Rebuilt from scratch on every sendInfo call.
     */
    private Bundle infoBundle; // defaultInfo + networkInfo + application version
    /**
     * Set by bindAndLoad from the package info, or to 0 if that lookup throws. sendInfo unboxes it
     * into the info bundle.
     */
    private Integer appVersionCode;
    private String appVersionName;
    /**
     * Hash of the last info bundle built while a connection string was known. It is stamped on
     * crash, session start, job, event and error messages.
     */
    private String infoId;

    private EngagementConfiguration configuration;
    private ConnectionString connectionString;

    /**
     * True when lazy area reporting is on through either the configuration or manifest metadata.
     * It decides whether addLocationExtras uses the active or the pending location.
     */
    private boolean lazyAreaEnabled;

    /**
     * Currently registered intents, wrapped as IntentKey. The Bound state closes only once this
     * set is empty.
     */
    private final Set registeredIntents = new HashSet();
    /**
     * Evaluates to 10000 ms. bindAndLoad replaces it with the manifest value, never below 1000 ms.
     */
    private long sessionTimeout = Math.max(10 * 1000, 1000);
    /**
     * True from startIdleTimer until startActivity resumes the session or resetSession clears it.
     */
    private boolean sessionIdle = false;
    /**
     * Null whenever no session is open. startActivity creates it with newId and resetSession
     * clears it.
     */
    private String sessionId;
    /**
     * Null with no session or for the default activity. It becomes "" once idleTask has fired,
     * otherwise it holds the last reported activity name.
     */
    private String activityName;
    private Bundle activityExtras;
    private ServiceCallback listener;
    /**
     * Schedules idleTask and endSessionTask. destroyBinder sets it to null.
     */
    private WakeupScheduler binderStorage;

    /**
     * Last location given to setLocation. It is reported at once only while lazy area reporting is
     * on.
     */
    private PlaceInfo activeLocation;
    private String activeLocationId;
    /**
     * Location given to setPendingLocation. addLocationExtras reports it with the next event when
     * the active location is not used.
     */
    private PlaceInfo pendingLocation;
    private String pendingLocationId;

    /**
     * Starts in the Unbound state and registers with the sender only after every field has been
     * assigned. The state objects are field initializers, so they already exist when this body
     * runs.
     */
    public EngagementBinder(String deviceId, Bundle defaultInfo, Bundle networkInfo, NetworkStateHandler sender,
            ServiceCallback listener)
    {
        this.listener = listener;
        // currentState has no initializer, so field initialization does not overwrite this
        // assignment.
        currentState = unboundState;
        this.deviceId = deviceId;
        this.defaultInfo = defaultInfo;
        this.networkInfo = networkInfo;
        Context context = AppRuntime.getContext();
        binderStorage = new WakeupScheduler(context, "binder");
        confPrefs = context.getSharedPreferences("engagement.conf", Context.MODE_PRIVATE);
        jobPrefs = context.getSharedPreferences("engagement.jobs", Context.MODE_PRIVATE);
        idStore = new IdStore(context, "engagement.ids");
        this.sender = sender;
        sender.register(this);
    }

    /**
     * Fires one second after startIdleTimer and sends the idle event only if the session is still
     * idle, so a resume in between suppresses it. Setting activityName to "" rather than null
     * makes the next startActivity count as a change even with the same name, so the activity is
     * sent again.
     */
    private final ScheduledTask idleTask = new ScheduledTask()
    {
        @Override
        public final void run()
        {
            if (sessionIdle && sessionId != null)
            {
                activityName = "";
                activityExtras = null;
                EventMessage eventMessage = new EventMessage("idle");
                eventMessage.put("id", newId());
                eventMessage.put("sid", sessionId);
                logger.info("Session idled");
                sender.send(eventMessage);
            }
        }
    };
    /**
     * Fires sessionTimeout ms after startIdleTimer unless startActivity cancels it. The null check
     * covers a session already ended meanwhile, for example by closeBinderTask.
     */
    private final ScheduledTask endSessionTask = new ScheduledTask()
    {
        @Override
        public final void run()
        {
            if (sessionId != null)
            {
                endSession();
            }
        }
    };

    // --------------------------------------------------------------- 
    // INTENT REGISTRATION
    // --------------------------------------------------------------- 

    public final void intentRegistered(Intent intent)
    {
        String message = "Binder " + currentState + ".onIntentRegistered()";
        // The key is added before the state reacts, so the Unbound state's assertion sees exactly
        // one entry after the first registration.
        this.registeredIntents.add(new IntentKey(intent));
        // Each state handler returns the next state. Unbound, Closing and Closed all rebind here
        // through bindAndLoad.
        currentState = currentState.onIntentRegistered();
    }

    public final void intentUnregistered(Intent intent)
    {
        String message = "Binder " + currentState + ".onIntentUnregistered()";
        // Removal comes first so the Bound state can tell whether this was the last registered
        // intent.
        this.registeredIntents.remove(new IntentKey(intent));
        currentState = currentState.onIntentUnregistered();
    }

    public final boolean isLazyAreaEnabled()
    {
        return this.lazyAreaEnabled;
    }

    /**
     * Always stores the place. With lazy area reporting off it is only kept, and events fall back
     * to the pending location.
     */
    public final void setLocation(PlaceInfo place, String id)
    {
        activeLocation = place;
        activeLocationId = id;
        // with lazy area reporting, the location is reported immediately
        if (this.lazyAreaEnabled)
        {
            locationChanged(activeLocation, activeLocationId);
        }
    }

    public final void setPendingLocation(PlaceInfo place, String id)
    {
        pendingLocation = place;
        pendingLocationId = id;
    }

    /**
     * Dispatches through the current state. Of the states here, only Bound overrides
     * onLocationChanged to send a location message.
     */
    private void locationChanged(PlaceInfo place, String id)
    {
        String message = "Binder " + currentState + ".onLocationChanged()";
        currentState = currentState.onLocationChanged(place, id);
    }

    /**
     * The active location is used only with lazy area reporting on. Otherwise a pending location
     * is first offered through locationChanged and its id then attached. If neither applies, the
     * message carries no locid.
     */
    private void addLocationExtras(EventMessage em)
    {
        if (activeLocation != null && this.lazyAreaEnabled)
        {
            em.put("locid", activeLocationId);
        }
        else if (pendingLocation != null)
        {
            locationChanged(pendingLocation, pendingLocationId);
            em.put("locid", pendingLocationId);
        }
    }

    /**
     * Runs on the calling thread, not through runOnHandler. Crashes with the same type and message
     * share a crashId because it hashes their concatenation. With a null message only the type is
     * hashed.
     */
    public final void reportCrash(String exceptionType, String message, String stack)
    {
        String crashId = IdHasher.hash((message != null ? (exceptionType + message) : exceptionType));
        // Caps the stack at 4096 characters: a 5000-character stack becomes its first 4093
        // characters plus "...", exactly 4096.
        if (stack.length() > 4096)
        {
            stack = stack.substring(0, 4093) + "...";
        }
        EventMessage em = new EventMessage("crash");
        em.put("id", newId());
        em.put("infoid", infoId);
        em.put("sid", sessionId);
        em.put("crashid", crashId);
        em.putJson(stack, false);
        logger.info("Crash triggered:\n" + stack);
        sender.send(em);
        // A crash during an active session starts the idle countdown as endActivity would, so the
        // session ends after sessionTimeout unless an activity restarts it.
        if (sessionId != null && !sessionIdle)
        {
            startIdleTimer();
        }
    }

    // --------------------------------------------------------------- 
    // BINDER CLOSING
    // --------------------------------------------------------------- 
    private final Runnable closeBinderTask = new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentState == unboundState)
            {
                currentState = closingState;
                if (sessionId != null)
                {
                    endSession();
                }
                sender.stop();
            }
        }
    };

    /**
     * Closed destroys the binder directly, while Closing, Bound and Unbound first ask the listener
     * to stop the service.
     */
    public final void kill()
    {
        String message = "Binder " + currentState + ".kill()";
        currentState = currentState.onKill();
    }

    /**
     * Only stops the service and returns Closed. The onKill handlers ignore that value and use
     * destroyBinder's result instead.
     */
    private BinderState unbindService()
    {
        this.listener.stopService();
        return closedState;
    }

    /**
     * Drops the listener, sender and scheduler and cancels pending session timers. It leaves the
     * binder in the Initial state, which overrides no handler here.
     */
    private BinderState destroyBinder()
    {
        listener = null;
        sender = null;
        binderStorage = null;
        this.stopTimers();
        return initialState;
    }

    /***************************************************************************************************************************************************************** STATES *
     ******************************************************************************************************************************************************************* INITIAL STATE
     */

    private final BinderState initialState = new BaseBinderState()
    { // Initial state: nothing is running
    };

    /*
     ******************************************************************************************************************************************************************* CLOSED STATE
     */
    private final BinderState closedState = new BaseBinderState()
    {
        @Override
        public final String toString()
        {
            return "Closed";
        }

        /*
         * {{ EVENT HANDLERS
         */
        @Override
        public final BinderState onIntentRegistered()
        {
            // Rebinding after the service stopped restarts the sender and reloads version and
            // timeout data.
            return bindAndLoad();
        }

        @Override
        public final BinderState onIntentUnregistered()
        {
            // Assert.fail throws junit's AssertionFailedError, so the return below is not reached.
            Assert.fail("Cannot unregister intent when binder closed");
            return this;
        }

        @Override
        public final BinderState onKill()
        {
            return destroyBinder();
        }
    };

    /*
     ******************************************************************************************************************************************************************* CLOSING STATE
     */
    /**
     * Waiting for channel to be flushed to complete binder termination
     */
    private final BinderState closingState = new BaseBinderState()
    { // waiting for channel to be flushed to issue service stop.
        // Entered from closeBinderTask after the session ended and the sender stopped. A
        // registration arriving before the flush rebinds and restarts the sender.
        @Override
        public final String toString()
        {
            return "Closing";
        }

        /*
         * {{ EVENT HANDLERS
         */
        @Override
        public final BinderState onIntentRegistered()
        {
            // someone is using the service

            return bindAndLoad();
        }

        @Override
        public final BinderState onIntentUnregistered()
        {
            Assert.fail("Cannot unregister intent when binder closing");
            return this;
        }

        @Override
        public final BinderState onChannelFlushed()
        {
            // The flush is the signal that queued messages left, so the service can now stop and
            // the binder becomes Closed.
            return unbindService();
        }

        @Override
        public final BinderState onKill()
        {
            // The service is stopped without waiting for the flush.
            unbindService();
            return destroyBinder();
        }
    };

    /*
     ******************************************************************************************************************************************************************* BOUND STATE
     */
    private final BinderState boundState = new BaseBinderState()
    { // All services are running
        // The only state here that sends info updates on network changes and sends location
        // messages.
        @Override
        public final String toString()
        {
            return "Bound";
        }

        /*
         * {{ EVENT HANDLERS
         */

        @Override
        public final BinderState onIntentUnregistered()
        {

            BinderState state = this;
            // While other intents remain registered, the binder stays Bound.
            if (registeredIntents.isEmpty())
            {
                // The close delay is 30 s, raised to sessionTimeout when a session is open so its
                // end timer can fire first. With sessionTimeout 60000 the delay is 60000 ms; with
                // 10000 it stays 30000.
                long delay = 30 * 1000;
                if (sessionId != null)
                {
                    delay = Math.max(delay, sessionTimeout);
                }
                String message = "Binder will be closed in " + delay + "ms";

                handler.postDelayed(closeBinderTask, delay);

                // When the last intent leaves without endActivity, the idle countdown starts here
                // so the session still idles and ends.
                if (sessionId != null && !sessionIdle)
                {
                    startIdleTimer();
                }
                state = unboundState;
            }
            return state;
        }

        @Override
        public final BinderState onNetworkStateUpdated()
        {
            // sendInfo rebuilds the bundle with the new networkInfo and sends only when its hash
            // changes.
            sendInfo();
            return this;
        }

        @Override
        public final BinderState onLocationChanged(PlaceInfo place, String id)
        {
            // Sends only when the id store accepts this app id and location id.
            if (idStore.reserve(connectionString.getAppId(), "locid", id))
            {
                EventMessage eventMessage = new EventMessage("location");
                eventMessage.put("id", newId());
                eventMessage.put("locid", id);
                eventMessage.addPlace(place);
                // Skips building the log line when logging is disabled.
                if (Logger.enabled)
                {
                    StringBuilder x = new StringBuilder();
                    x.append("Location triggered:");
                    x.append(" countryCode=").append(place.getCountryCode());
                    x.append(" region=").append(place.getRegion());
                    x.append(" locality=").append(place.getLocality());
                    logger.info(x.toString());
                }
                sender.send(eventMessage);
            }
            return this;
        }

        @Override
        public final BinderState onKill()
        {
            unbindService();
            return destroyBinder();
        }
    };

    /*
     ******************************************************************************************************************************************************************* UNBOUND STATE
     */
    private final BinderState unboundState = new BaseBinderState()
    { // waiting for the binder to be closed or bound again

        @Override
        public final String toString()
        {
            // Entered at construction and after the last intent unregisters from Bound. A pending
            // closeBinderTask moves it to Closing.
            return "Unbound";
        }

        /*
         * {{ EVENT HANDLERS
         */

        @Override
        public final BinderState onIntentRegistered()
        {
            // acquire channel

            Assert.assertEquals(1, registeredIntents.size());
            // Cancels the pending close, so the rebind is not followed by a shutdown.
            handler.removeCallbacks(closeBinderTask);
            return bindAndLoad();
        }

        @Override
        public final BinderState onIntentUnregistered()
        {
            Assert.fail("Cannot unregister intent when binder unbound.");
            return this;
        }

        @Override
        public final BinderState onKill()
        {
            unbindService();
            return destroyBinder();
        }
    };

    /**
     * Switches to Bound and starts the sender before loading anything, so the result is Bound even
     * when loading stops early. It then reads version info, session timeout and burst threshold,
     * and loads configuration only if init or an earlier load has not set it.
     */
    private BinderState bindAndLoad()
    {
        currentState = boundState;
        // start channel
        sender.start();
        Context context = AppRuntime.getContext();
        Bundle metaData = EngagementUtils.getMetaData(context);
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = Integer.valueOf(info.versionCode);
            appVersionName = info.versionName;
        }
        catch (Exception e)
        {
            // On a failed package lookup the version code becomes 0, and the timeout, burst
            // threshold and configuration steps are skipped for this bind.
            appVersionCode = Integer.valueOf(0);
            return this.currentState;
        }
        // Negative values fall back to 10000 ms and the result is floored at 1000 ms. So 500 gives
        // 1000, -1 gives 10000 and 0 gives 1000.
        long timeout = metaData.getInt("engagement:sessionTimeout", 10 * 1000);
        if (timeout < 0)
        {
            sessionTimeout = 10 * 1000;
        }
        else
        {
            sessionTimeout = timeout;
        }
        sessionTimeout = Math.max(1000, sessionTimeout);

        // Missing metadata gives 0, which is passed to the sender as is.
        long burstThreshold = metaData.getInt("engagement:burstThreshold", 0);
        sender.setBurstThreshold(burstThreshold);

        if (configuration == null)
        {
            EngagementConfiguration conf = ConfigLoader.load();
            ConnectionString cs = new ConnectionString(conf.getConnectionString());
            // An invalid loaded connection string leaves configuration null, so the next bind
            // tries loading again.
            if (isValidConnection(cs))
            {
                String message = "Binder.reload(" + connectionString + ")";
                configuration = conf;
                connectionString = cs;
                applyConfiguration();
            }
        }
        return this.currentState;
    }

    private void sendStartSession()
    {
        // Carries infoid and sid but no message id, unlike most events here.
        EventMessage em = new EventMessage("startSession");
        em.put("infoid", infoId);
        em.put("sid", sessionId);
        sender.send(em);
    }

    private void sendActivityStart()
    {
        // Uses the stored activityName and activityExtras. Extras failing sendExtras validation
        // throw before anything is sent.
        EventMessage em = new EventMessage("activity");
        em.put("id", newId());
        em.put("sid", sessionId);
        em.put("name", activityName);
        sendExtras("startActivity", em, activityExtras);
        sender.send(em);
    }

    /**
     * Ends current session
     */
    private void endSession()
    {
        // sid is read here before resetSession clears it, so the message must be built first.
        EventMessage em = new EventMessage("endSession");
        em.put("sid", sessionId);
        addLocationExtras(em);
        logger.info("Session ended");
        sender.send(em);
        resetSession();
    }

    private void resetSession()
    {
        // Clears session state without sending anything. applyConfiguration calls it directly to
        // drop an idle session when the app id changes.
        LocationTracker.getInstance().onSessionEnd();
        sessionId = null;
        activityName = null;
        activityExtras = null;
        sessionIdle = false;
    }

    private void sendEndJob(String jobId)
    {
        // Shared by endJob and closeAll, and attaches location extras like other events.
        EventMessage em = new EventMessage("endJob");
        em.put("jobid", jobId);
        addLocationExtras(em);
        sender.send(em);
    }

    private void stopTimers()
    {
        // Each timer is cancelled only if still pending.
        if (idleTask.isPending())
        {
            idleTask.cancel();
        }
        if (endSessionTask.isPending())
        {
            endSessionTask.cancel();
        }
    }

    /**
     * Runs the task inline on the main thread; otherwise posts it to the shared handler and
     * returns at once. Any RuntimeException from the task, including the API methods'
     * IllegalArgumentException and IllegalStateException, is logged with its message and not
     * rethrown.
     */
    private void runOnHandler(final Runnable task)
    {
        try
        {
            if (Thread.currentThread() == AppRuntime.getMainThread())
            {
                task.run();
            }
            else
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        try
                        {
                            task.run();
                        }
                        catch (RuntimeException e)
                        {
                            logger.error(e.getMessage());
                        }
                    }
                });
            }
        }
        catch (RuntimeException e)
        {
            logger.error(e.getMessage());
        }
    }

    /**
     * Expects configuration, connectionString and listener to be set; called from init and
     * bindAndLoad. Lazy area reporting turns on when either the configuration or the manifest flag
     * enables it.
     */
    private void applyConfiguration()
    {
        boolean lazyAreaLocationReport = false;
        Bundle metaData = EngagementUtils.getMetaData(AppRuntime.getContext());
        if (configuration.isLazyAreaLocationReport() || metaData.getBoolean("engagement:locationReport:lazyArea", false))
        {
            lazyAreaLocationReport = true;
        }
        // if lazyArea was not enabled, and we now enable it,
        // send current location
        if (!lazyAreaEnabled && lazyAreaLocationReport && activeLocation != null)
        {
            locationChanged(activeLocation, activeLocationId);
        }
        lazyAreaEnabled = lazyAreaLocationReport;
        // The sender, listener and location tracker all receive the new connection string before
        // info is sent with it.
        sender.configure(connectionString);
        listener.onConfigChanged(connectionString);
        LocationTracker.getInstance().configure(configuration, connectionString);
        // A connection string now exists, so sendInfo can set infoId and send the info message.
        sendInfo();
        // With lazy area reporting on, the active location is offered again. The id store decides
        // whether it is actually sent.
        if (this.lazyAreaEnabled && activeLocationId != null)
        {
            locationChanged(activeLocation, activeLocationId);
        }
        String appId = connectionString.getAppId();
        String lastAppId = confPrefs.getString("lastAppId", null);
        // Only a changed app id triggers this. The first run, with no stored id, does not.
        if (lastAppId != null && !lastAppId.equals(appId))
        {
            // An idle session is dropped silently. An active one is announced again to the new app
            // with its startSession and current activity. Stored jobs are discarded either way.
            if (sessionIdle)
            {
                stopTimers();
                resetSession();
            }
            else if (sessionId != null)
            {
                sendStartSession();
                if (activityName != null)
                {
                    sendActivityStart();
                }
            }
            jobPrefs.edit().clear().commit();
        }
        // Written every time, so the next configuration compares against this app id.
        confPrefs.edit().putString("lastAppId", appId).commit();
    }

    private static boolean isValidConnection(ConnectionString connectionString)
    {
        // Endpoint, app id and SDK key must all be non-empty.
        return !TextUtils.isEmpty(connectionString.getEndpoint()) && !TextUtils.isEmpty(connectionString.getAppId())
                && !TextUtils.isEmpty(connectionString.getSdkKey());
    }

    /**
     * The info id is a hash of the bundle's values concatenated in key iteration order, so changed
     * device, network or version values give a different string to hash. Nothing is sent without a
     * connection string, and then only when the hash differs from infoId and the id store accepts
     * it.
     */
    private void sendInfo()
    {
        infoBundle = new Bundle(defaultInfo);
        infoBundle.putAll(networkInfo);
        infoBundle.putInt("applicationVersionCode", appVersionCode);
        infoBundle.putString("applicationVersionName", appVersionName);
        StringBuilder sb = new StringBuilder();
        for (String key : infoBundle.keySet())
        {
            sb.append(infoBundle.get(key));
        }
        String hash = IdHasher.hash(sb.toString());
        if (connectionString != null && !hash.equals(infoId))
        {
            // infoId is updated even if the store rejects the id, so later events carry the
            // current hash.
            infoId = hash;
            if (idStore.reserve(this.connectionString.getAppId(), "infoid", hash))
            {
                EventMessage em = new EventMessage("info");
                em.put("id", newId());
                em.put("infoid", hash);
                em.putJson(EngagementBundleToJSON.toString(infoBundle), false);
                sender.send(em);
            }
        }
    }

    private static String newId()
    {
        // A random UUID with its dashes removed, 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * A null name passes only when not required. A non-null name must have 1 to 64 characters, so
     * "" and a 65-character name both throw with the caller's key in the message.
     */
    private static void checkName(String name, String key, boolean required)
    {
        if (name == null)
        {
            if (required)
            {
                throw new IllegalArgumentException(key + ": name cannot be null");
            }
        }
        else
        {
            int len = name.length();
            if (len == 0)
            {
                throw new IllegalArgumentException(key + ": name cannot be empty");
            }
            else if (len > 64)
            {
                throw new IllegalArgumentException(key + ": name cannot exceed 64 characters");
            }
        }
    }

    /**
     * Every key must start with an ASCII letter followed only by letters, digits or underscores:
     * "score_2" passes, while "2score" and "my-key" throw. A null bundle passes.
     */
    private static void checkKeys(String key, Bundle extras)
    {
        if (extras != null)
        {
            Set allKeys = extras.keySet();
            for (Iterator it = allKeys.iterator(); it.hasNext();)
            {
                String k = (String) it.next();
                if (!k.matches("^[a-zA-Z][a-zA-Z_0-9]*$"))
                {
                    throw new IllegalArgumentException(key + ": invalid key '" + k + "', keys must match '^[a-zA-Z][a-zA-Z_0-9]*$'");
                }
            }
        }
    }

    /**
     * Keys are checked before the JSON length. Either failure throws before putJson, so the caller
     * never sends the message. Extras whose JSON is up to 1024 characters are accepted.
     */
    private static void sendExtras(String key, EventMessage em, Bundle extras)
    {
        checkKeys(key, extras);
        if (extras != null)
        {
            String json = EngagementBundleToJSON.toString(extras);
            if (json.length() > 1024)
            {
                throw new IllegalArgumentException("extras are limited to 1024 characters.");
            }
            em.putJson(json, true);
        }
    }

    /*
     * {{ EngagementService implementation
     */

    @Override
    public final void startActivity(final String name, final Bundle extras)
    {
        // Resumes an idle session, opens one if none exists, and sends an activity message only
        // when the name or extras differ from the current ones.
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                // A null name stands for the default activity and is allowed.
                checkName(name, "startActivity", false);
                if (sessionIdle)
                {
                    logger.debug("Session resumed");
                    if (idleTask.isPending())
                    {
                        idleTask.cancel();
                    }
                    // Cancelling both timers keeps the session open and suppresses an idle event
                    // that has not fired yet.
                    endSessionTask.cancel();

                    sessionIdle = false;
                }
                // A session ended by endSessionTask, closeBinderTask or closeAll leaves sessionId
                // null, so this call starts a new one.
                if (sessionId == null)
                {
                    // open a new session on a new activity
                    sessionId = newId();
                    sendStartSession();
                    if (name == null)
                    {
                        logger.info("Session started (default activity)");
                    }
                    else
                    {
                        logger.info("Session started");
                    }
                    LocationTracker.getInstance().onSessionStart();
                }
                // Compared through String.valueOf, so null becomes "null". startActivity(null,
                // null) in a fresh session sends startSession but no activity message, since
                // activityName is also null, and a name literally "null" compares equal to no
                // name. Calling startActivity("Main", null) twice sends the activity once.
                String oldExtras = activityExtras == null ? null : EngagementBundleToJSON.toString(activityExtras);
                String newExtras = extras == null ? null : EngagementBundleToJSON.toString(extras);
                if (!String.valueOf(name).equals(String.valueOf(activityName)) || !String.valueOf(newExtras).equals(String.valueOf(oldExtras)))
                {
                    activityName = name;
                    activityExtras = extras;
                    sendActivityStart();
                    logger.info("Activity '" + (name == null ? "default" : name) + "' started");
                }
            }
        });
    }

    @Override
    public final void endActivity()
    {
        // Ends nothing directly; it starts the idle countdown, so the session idles after 1 s and
        // ends after sessionTimeout. Both failures below throw inside the task and are only logged
        // by runOnHandler.
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                // check that session is started and not idled.

                if (sessionId == null)
                {
                    throw new IllegalStateException("Cannot end activity, no activity started");
                }
                else if (sessionIdle)
                {
                    throw new IllegalStateException(
                            "Activity already ended (session is idle), this is not an error if you see this when leaving a tab activity.");
                }
                else
                {
                    startIdleTimer();
                }
            }
        });
    }

    /**
     * sessionTimeout is always at least 1000 ms, so the end timer is never due before the idle
     * event. With the default 10000, the idle event comes at 1 s and the end at 10 s.
     */
    private void startIdleTimer()
    { // schedule the idle event and the endSession timer
        String message = "Ending session in " + sessionTimeout + " ms";
        binderStorage.schedule(endSessionTask, sessionTimeout);
        sessionIdle = true;
        binderStorage.schedule(idleTask, 1000);
        logger.debug("Session will be idle in 1000 ms");
        logger.debug("Session will be ended in " + sessionTimeout + " ms");
    }

    @Override
    public final void startJob(final String name, final Bundle extras)
    {
        // Every call creates a new job id. Starting a name already in use overwrites its stored
        // id, so later job events and endJob refer to the newest one.
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                checkName(name, "startJob", true);
                String jobId = newId();
                EventMessage em = new EventMessage("startJob");
                em.put("infoid", infoId);
                em.put("jobid", jobId);
                em.put("name", name);
                sendExtras("startJob", em, extras);
                // Stored only after sendExtras validation, so a rejected job leaves no entry.
                jobPrefs.edit().putString(name, jobId).commit();
                logger.info("Job '" + name + "' started");
                sender.send(em);
            }
        });
    }

    @Override
    public final void endJob(final String name)
    {
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                // The entry is removed before the endJob message is sent. An unknown name throws,
                // which runOnHandler logs.
                String jobId = jobPrefs.getString(name, null);
                if (jobId == null)
                {
                    throw new IllegalArgumentException("Cannot end job '" + name + "' : not started");
                }
                jobPrefs.edit().remove(name).commit();
                logger.info("Job '" + name + "' ended");
                sendEndJob(jobId);
            }
        });
    }

    @Override
    public final void sendEvent(final String name, final Bundle extras)
    {
        // Not tied to a session or job. It carries infoid and any location extras.
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                checkName(name, "sendEvent", true);
                EventMessage em = new EventMessage("event");
                em.put("id", newId());
                em.put("infoid", infoId);
                addLocationExtras(em);
                em.put("name", name);
                sendExtras("sendEvent", em, extras);
                logger.info("Event '" + name + "' triggered");
                sender.send(em);
            }
        });
    }

    @Override
    public final void sendSessionEvent(final String name, final Bundle extras)
    {
        // An idle session still counts, because sessionId stays set until the session ends.
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                checkName(name, "sendSessionEvent", true);
                if (sessionId == null)
                {
                    throw new IllegalStateException("Cannot send session event: session not started");
                }
                EventMessage em = new EventMessage("event");
                em.put("id", newId());
                em.put("infoid", infoId);
                addLocationExtras(em);
                em.put("sid", sessionId);
                em.put("name", name);
                sendExtras("sendSessionEvent", em, extras);
                logger.info("Event '" + name + "' (for Session) triggered");
                sender.send(em);
            }
        });
    }

    @Override
    public final void sendJobEvent(final String name, final String jobName, final Bundle extras)
    {
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                checkName(name, "sendJobEvent", true);
                // The job must have been started and not yet ended. jobName is only a lookup key
                // and is not passed through checkName.
                String jobId = jobPrefs.getString(jobName, null);
                if (jobId == null)
                {
                    throw new IllegalArgumentException("Cannot send job event, no such job: '" + jobName + "'");
                }
                EventMessage em = new EventMessage("event");
                em.put("id", newId());
                em.put("infoid", infoId);
                addLocationExtras(em);
                em.put("jobid", jobId);
                em.put("name", name);
                sendExtras("sendJobEvent", em, extras);
                logger.info("Event '" + name + "' (for Job '" + jobName + "') triggered");
                sender.send(em);
            }
        });
    }

    @Override
    public final void sendError(final String name, final Bundle extras)
    {
        // Same flow as sendEvent, with the message type "error".
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                checkName(name, "sendError", true);
                EventMessage em = new EventMessage("error");
                em.put("id", newId());
                em.put("infoid", infoId);
                addLocationExtras(em);
                em.put("name", name);
                sendExtras("sendError", em, extras);
                logger.info("Error '" + name + "' triggered");
                sender.send(em);
            }
        });
    }

    @Override
    public final void sendSessionError(final String name, final Bundle extras)
    {
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                // Requires an open session, like sendSessionEvent.
                checkName(name, "sendSessionError", true);
                if (sessionId == null)
                {
                    throw new IllegalStateException("Cannot send session error: session not started");
                }
                EventMessage em = new EventMessage("error");
                em.put("id", newId());
                em.put("infoid", infoId);
                addLocationExtras(em);
                em.put("sid", sessionId);
                em.put("name", name);
                sendExtras("sendSessionError", em, extras);
                logger.info("Error '" + name + "' (for Session) triggered");
                sender.send(em);
            }
        });
    }

    @Override
    public final void sendJobError(final String name, final String jobName, final Bundle extras)
    {
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                checkName(name, "sendJobError", true);
                // Looks up the job the same way as sendJobEvent.
                String jobId = jobPrefs.getString(jobName, null);
                if (jobId == null)
                {
                    throw new IllegalArgumentException("Cannot send job error, no such job: '" + jobName + "'");
                }
                EventMessage em = new EventMessage("error");
                em.put("id", newId());
                em.put("infoid", infoId);
                addLocationExtras(em);
                em.put("jobid", jobId);
                em.put("name", name);
                sendExtras("sendJobError", em, extras);
                logger.info("Error '" + name + "' (for Job '" + jobName + "') triggered");
                sender.send(em);
            }
        });
    }

    @Override
    public final String getDeviceId()
    {
        // Returns the id given at construction, on the calling thread.
        return deviceId;
    }

    @Override
    public final void sendAppInfo(final Bundle appInfo)
    {
        // The JSON length is checked before the keys, the reverse order from sendExtras. The data
        // is not tied to a name, session or job.
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                EventMessage em = new EventMessage("appInfo");
                String json = EngagementBundleToJSON.toString(appInfo);
                if (json.length() > 1024)
                {
                    throw new IllegalArgumentException("appInfo data is limited to 1024 characters.");
                }
                checkKeys("sendAppInfo", appInfo);
                em.putJson(json, false);
                logger.info("AppInfo triggered: " + json);
                sender.send(em);
            }
        });
    }

    @Override
    public final void sendReachFeedback(final String kind, final String contentId, final String status, final Bundle extras)
    {
        // kind, contentId and status are sent without checks. Extras are optional and skip the key
        // and length checks applied to event extras.
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                EventMessage em = new EventMessage("reach");
                em.put("kind", kind);
                em.put("contentid", contentId);
                em.put("status", status);
                String json = null;
                if (extras != null)
                {
                    json = EngagementBundleToJSON.toString(extras);
                    em.putJson(json, false);
                }
                logger.info("Reach feedback: kind=" + kind + " contentid=" + contentId + " status=" + status + " extras=" + json);
                sender.send(em);
            }
        });
    }

    @Override
    public final void init(final EngagementConfiguration newConfiguration)
    {
        // Rejects an incomplete connection string, then stores the configuration in memory and in
        // engagement.conf before applying it. Once it is set, bindAndLoad no longer loads
        // configuration itself.
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                ConnectionString cs = new ConnectionString(newConfiguration.getConnectionString());
                if (!isValidConnection(cs))
                {
                    throw new IllegalArgumentException("Invalid connection string, please do not alter the one you copied from portal, use it as is.");
                }
                configuration = newConfiguration;
                connectionString = cs;
                confPrefs.edit()
                        .putString("connectionString", connectionString.toString())
                        .putBoolean("engagement:locationReport:lazyArea", newConfiguration.isLazyAreaLocationReport())
                        .putBoolean("engagement:locationReport:realTime", newConfiguration.isRealtimeLocationReport())
                        .putBoolean("engagement:locationReport:realTime:fine", newConfiguration.isFineRealtimeLocationReport())
                        .putBoolean("engagement:locationReport:realTime:background", newConfiguration.isBackgroundRealtimeLocationReport()).commit();
                String message = "Binder.init(" + cs + ")";
                applyConfiguration();
            }
        });
    }

    @Override
    public final void registerNativePush(final EngagementNativePushToken token)
    {
        // Both checks throw inside the task and are logged; only a valid token reaches the sender.
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                if (TextUtils.isEmpty(token.getToken()))
                {
                    throw new IllegalArgumentException("token value must not be empty.");
                }
                if (token.getType() == null)
                {
                    throw new IllegalArgumentException("token type is invalid.");
                }
                sender.registerNativePush(token);
            }
        });
    }

    @Override
    public final void getMessage(final String id)
    {
        // Forwards a non-empty id to the sender; an empty or null id is only logged.
        runOnHandler(new Runnable()
        {
            @Override
            public final void run()
            {
                if (TextUtils.isEmpty(id))
                {
                    throw new IllegalArgumentException("id value must not be empty.");
                }
                sender.requestMessage(id);
            }
        });
    }

    @Override
    public final void channelFlushed()
    {
        // Of the states here, only Closing reacts, by stopping the service and moving to Closed.
        String message = "Binder " + currentState + ".onChannelFlushed()";
        currentState = currentState.onChannelFlushed();
    }

    public final void updateNetworkState(Bundle newNetworkInfo)
    {
        // Replaced before dispatch, so a Bound binder's sendInfo hashes the new values. Other
        // states just keep it for the next sendInfo.
        networkInfo = newNetworkInfo;
        String message = "Binder " + currentState + ".onNetworkStateUpdated()";
        currentState = currentState.onNetworkStateUpdated();
    }

    /**
     * Runs on the calling thread. It cancels the session timers before ending an open session so
     * endSessionTask cannot end it again, then sends endJob for every stored job and clears them
     * all.
     */
    public final void closeAll()
    {
        if (sessionId != null)
        {
            stopTimers();
            endSession();
        }

        Map jobs = jobPrefs.getAll();
        for (Iterator it = jobs.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            logger.info("Job " + (String) entry.getKey() + " ended");
            // Each stored value is a job id written by startJob.
            sendEndJob(entry.getValue().toString());
        }
        jobPrefs.edit().clear().commit();
    }

    // BinderState management
    private BinderState currentState;

    @Override
    protected final void finalize()
    {
        String message = "finalize() " + this;
    }

}
