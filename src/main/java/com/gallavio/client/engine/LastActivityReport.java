package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is responsible to create an object composed by last activity data
 * period, completion status and the activity object which contains what has 
 * been done during the period.
 */
public class LastActivityReport {
	
    private static final String TAG_LOG = LastActivityReport.class.getSimpleName();
    
    /**
     * Sentinel for "not yet set" times; activityCompleted compares startNanoTime against it to
     * detect that activityStarted was never called.
     */
    public static final long UNDEFINED_TIME = -1L;

	private long startTime = UNDEFINED_TIME;
	private long endTime = UNDEFINED_TIME;
	/**
	 * Sent as-is in the "status" field of the request; nothing in this class computes or changes
	 * it except setStatus.
	 */
	private String status = "200"; //NOTE: Status is currently not computed. We send constant "200" value.
	private String deviceID; // NOTE: deviceID is the mobile device id
	private long startNanoTime = UNDEFINED_TIME;
	private long endNanoTime = UNDEFINED_TIME;
	private Vector<SyncActivity> syncActivities = new Vector<SyncActivity>();
	private SapiHandler sapiHandler;
	private Configuration configuration;

	public LastActivityReport(Controller controller) {
        
        this.configuration = controller.getConfiguration();
        // Read once at construction; if it is null or empty, activityCompleted skips both the time
        // computation and the upload.
        this.deviceID = controller.getConfiguration().getDeviceId();
	}
	
	
	public String getDeviceID() {
		return deviceID;
	}
	
	
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	
	/**
	 * Returns the activity period start time
	 * @return long
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Set the activity period start time
	 * @param startTime
	 */
	private void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * Returns the activity period end time
	 * @return long
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Set the activity period end time
	 * @param endTime
	 */
	private void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Return the request status
	 * @return String
	 */
	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	/**
	 * Returns the vector of all activities collected from the processed
	 * sync reports.
	 * @return
	 */
	public Vector<SyncActivity> getSyncActivities() {
		return syncActivities;
	}


	public void setSyncActivities(Vector<SyncActivity> syncActivities) {
		this.syncActivities = syncActivities;
	}
	
	
	/**
	 * Add one activity to the list of activities
	 * @param activity
	 */
	public void addSyncActivity(SyncActivity activity) {
		this.syncActivities.add(activity);
	}

	
	/**
	 * Called when an activity starts. Keeps track of the time when the 
	 * activity started to be able to build the report.
	 */
	public void activityStarted() {
	    if (Log.isLoggable(Log.TRACE)) {
	        Log.trace(TAG_LOG, "activityStarted");
	    }
	    // Clear out any previous activities
	    syncActivities = new Vector<SyncActivity>();
	    // Start the chronometer
	    startNanoTime = System.nanoTime();
	}

	
	/**
	 * Called when an activity was finished. It will propagate the info of the 
	 * ended activity to the server. 
	 */
	public void activityCompleted() {
	    if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "activityCompleted");
        }
	    // startNanoTime is never reset after a report is sent, so a second activityCompleted
	    // without a new activityStarted measures from the old start and resends the same
	    // activities.
	    if (startNanoTime == UNDEFINED_TIME) {
	        if (Log.isLoggable(Log.DEBUG)) {
	            Log.debug(TAG_LOG, "activity never started");
	            // and thus, just ignore
	        }
	    } else {
	        if (Log.isLoggable(Log.DEBUG)) {
	            Log.debug(TAG_LOG, "Send sync activities report to server for statistics");
	        }
	        // Check that we have a deviceID value
	        if (StringUtil.isNotNullNorEmpty(deviceID)) {
	            // Times must be computed before the request is built, because
	            // createLastActivityRequest reads the startTime and endTime fields.
	            computeStartEndTime();
	            sendActivityReport();
	        }
	    }
	}
	

	/**
	 * Compute the actual start and end times.
	 * If we do not have a valid clock delta time compute the times based on
	 * the local device clock. 
	 */
    private void computeStartEndTime() {
	    
	    // The elapsed time comes from the monotonic clock, but the end time comes from the wall
	    // clock; start is derived backwards so the period length is not affected by wall clock
	    // changes.
	    endNanoTime = System.nanoTime();
        long delta = nanosToMillis(endNanoTime - startNanoTime);
        // This should never happen but avoid negative values
        if (delta < 0) {
            delta = 0;
        }

        // Use local clock to compute end time (the current time)
        long endTime = System.currentTimeMillis();

        // Ask the SapiHandler to check if we are able to determine the delta
        // clock on the client side and apply it to our calculated end time.
        long deltaTime = SapiHandler.getDeltaTime();
        
        // Integer.MAX_VALUE is the value meaning "no delta known"; any other value, including 0 or
        // negative, is added to the local end time.
        if (deltaTime != Integer.MAX_VALUE) {
            // We can compute a correct value for the delta time between out
            // clock and the server clock.
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Applying delta time: " + deltaTime);
            }
            endTime = endTime + deltaTime;
        } 
        // Example: end wall time 1,000,000 ms, server delta +500 ms, elapsed 2,500,000,000 ns
        // (2,500 ms): endTime = 1,000,500 and startTime = 998,000.
        long startTime = endTime - delta;
        setStartTime(startTime);
        setEndTime(endTime);
    }   
	
	
	/**
	 * Auxiliary method to convert nanoseconds (System.nanoTime() returns the
	 * value according to that unity) to milliseconds (that will be the 
	 * universal time representation)
	 * 
	 * @param nanos
	 * @return
	 */
	private long nanosToMillis(long nanos) {
	    // Integer division truncates toward zero, so durations under one millisecond become 0;
	    // e.g. 2,999,999 ns gives 2 ms.
	    return nanos / 1000000L;
	}
	

    /**
	 * Extract the report information from the sync source.
	 * 
	 * @param report
	 *            GallavioSourceReport
	 */
	public void processSyncReport(GallavioSourceReport report) {

	    if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "processSyncReport");
        }
		SyncReport syncReport = report.getMetadataReport();
		// A source without a metadata report adds no activity at all.
		if (syncReport == null) {
		    if (Log.isLoggable(Log.DEBUG)) {
	            Log.debug(TAG_LOG, "No report to process");
	        }
			return;
		}
		int itemsSentAdd = syncReport.getSentAddNumber();
		int itemsReceivedAdd = syncReport.getReceivedAddNumber();
		int itemsSentDelete = syncReport.getSentDeleteNumber();
		int itemsReceivedDelete = syncReport.getReceivedDeleteNumber();
		int itemsSentReplace = syncReport.getSentReplaceNumber();
		int itemsReceivedReplace = syncReport.getReceivedReplaceNumber();

		// A pair of counts is recorded only when at least one side is positive, so the report
		// lists no zero entries; replace counts are reported under the type "update".
		if (itemsSentAdd > 0 || itemsReceivedAdd > 0) {
			addActivityToReport("add", itemsSentAdd,
					itemsReceivedAdd, syncReport);
		}
		
		if (itemsSentDelete > 0 || itemsReceivedDelete > 0) {
			addActivityToReport("delete",
					itemsSentDelete, itemsReceivedDelete, syncReport);
		}
		
		if (itemsSentReplace > 0 || itemsReceivedReplace > 0) {
			addActivityToReport("update",
					itemsSentReplace, itemsReceivedReplace, syncReport);
		}

	}

	
	/**
	 * Construct a new SyncActivity from the params and add it to the vector
	 * containing all activities after the sync has ended.
	 * 
	 * @param type
	 * @param sent
	 * @param received
	 * @param syncReport
	 */
	private void addActivityToReport(String type, int sent, int received,
			SyncReport syncReport) {
		SyncActivity activity = new SyncActivity(type,
				syncReport.getRemoteUri(), sent, received);
		// Appends even if an identical activity is already present; processing the same report
		// twice counts it twice.
		syncActivities.add(activity);
	}

	private void sendActivityReport() {
        // Every failure, including JSON building and the network call, is caught and only logged,
        // so activityCompleted never throws because of the upload.
        try {
            // If the SAPI handler wasn't created yet, do it now
            if (sapiHandler == null) {
                // Created lazily with the configuration captured at construction; setSapiHandler
                // can inject a different handler beforehand.
                setSapiHandler(new SapiHandler(configuration, configuration.getCredentialsProvider()));
            }
            // Send the report.
            JSONObject activityRequest = createLastActivityRequest();
            
            // Posts to the "activity"/"save" endpoint with no extra path or query parameters; the
            // response is only logged.
            JSONObject response = sapiHandler.query("activity", 
                    "save", null, null, activityRequest, "POST");
            if (Log.isLoggable(Log.TRACE)) {
                // If query returns null this line throws, which the catch below turns into an
                // error log.
                Log.trace(TAG_LOG, "Last activity response is: " + response.toString());
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to send activity report", ex);
        }
    }


	/**
	 * Returns the sapiHandler to be used to send the report
	 * @return
	 */
    public SapiHandler getSapiHandler() {
        return sapiHandler;
    }

    /**
     * Set the sapiHandler
     * @param sapiHandler
     */
    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

	/**
	 * Creates a JSONObject representing the last activity request
	 * @return the JSONObject representing the last activity request
	 * @throws JSONException
	 */
	private JSONObject createLastActivityRequest() throws JSONException {

		// Create the request JSON object
		JSONObject request = new JSONObject();
		
		// Create the data JSON object
		JSONObject data = new JSONObject();

		// Create the activities JSON object
		JSONArray activitiesInfoArray = new JSONArray();

		// Now add all needed infos
		data.put("deviceid", deviceID);
		// These are the values from the last computeStartEndTime call, or UNDEFINED_TIME if none
		// has run.
		data.put("starttime", startTime);	
		data.put("endtime", endTime);
		data.put("status", status);

		Enumeration<SyncActivity> activityElems = syncActivities.elements();
		while (activityElems.hasMoreElements()) {
			SyncActivity activity = activityElems.nextElement();
			// Create a JSONObject representing a single activity
			JSONObject activityInfo = new JSONObject();
			activityInfo.put("activitytype", activity.getActivityType());
			activityInfo.put("source", activity.getSource());
			activityInfo.put("sent", activity.getSent());
			activityInfo.put("received", activity.getReceived());
			// Add this JSONObject to the JSONObjects array
			activitiesInfoArray.put(activityInfo);
		}
		// Add the activitiesInfoArray to data
		data.put("activities", activitiesInfoArray);
		// Add the data to the request
		request.put("data", data);
		if (Log.isLoggable(Log.TRACE)) {
		    Log.trace(TAG_LOG, "Last activity request is: " + request.toString());
		}
		// Return the created request
		return request;
	}
	
	
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("########## START LastActivity Report ############");
        sb.append("\r\ndeviceid:").append(deviceID);
        sb.append("\r\nstarttime:").append(startTime);
        sb.append("\r\nendtime:").append(endTime);
        sb.append("\r\nstatus:").append(status);
        sb.append("\r\n## Activities ##");
        Enumeration<SyncActivity> activityElems = syncActivities.elements();
        while (activityElems.hasMoreElements()) {
            SyncActivity activity = activityElems.nextElement();
            sb.append("\r\n## START Activity ##");
            sb.append("\r\nactivitytype:").append(activity.getActivityType());
            sb.append("\r\nsource:").append(activity.getSource());
            sb.append("\r\nsent:").append(activity.getSent());
            sb.append("\r\nreceived:").append(activity.getReceived());
            sb.append("\r\n## END Activity ##\r\n");
        }
        sb.append("########## END LastActivity Report ############");
        return sb.toString();
    }

}
