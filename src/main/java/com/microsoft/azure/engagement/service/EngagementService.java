/*
 * Gathers device and network details, a persisted device ID and location-derived place data, and
 * hands them to an EngagementBinder that is created lazily and returned to binding clients.
 * onCreate sets up managers, receivers and a 30-second timer that stops the service unless the
 * binder has been created by then. Network changes rebuild the network bundle and push it to the
 * binder. When the carrier country is empty, a country lookup may supply a pending location
 * instead. Lazy-area location fixes arrive as start intents and are reverse geocoded off the main
 * thread, and the resulting place is forwarded only when its hash changes.
 */
package com.microsoft.azure.engagement.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class EngagementService
    extends Service
    implements ServiceCallback
{
    /**
     * Holds static device facts, collected once in onCreate and passed to the binder when it is
     * created.
     */
    private Bundle deviceInfo;
    private String deviceId;
    /**
     * Set whenever onStart handles a non-null intent. onBind checks it to decide whether to also
     * start the service.
     */
    private boolean started;
    /**
     * True only when the active network reports CONNECTED. Refreshed by updateNetworkInfo.
     */
    private boolean connected;
    private ConnectivityManager connectivity;
    private TelephonyManager telephony;
    /**
     * Replaced by a new Bundle on every update rather than changed in place. This lets the network
     * receiver keep the previous instance for comparison.
     */
    private Bundle networkInfo;
    private EngagementBinder engagementCore;
    private NetworkChangeReceiver networkReceiver;
    private ShutdownReceiver shutdownReceiver;
    private Runnable stopRunnable;
    /**
     * Last network country reported by telephony. An empty value is what allows a country lookup.
     */
    private String carrierCountry;
    /**
     * Non-null while a country lookup is outstanding, which blocks starting another one.
     */
    private CountryLookup.LookupListener lookupListener;
    private CountryLookup countryLookup;
    private NetworkStateHandler networkState;
    private boolean hasWakeLockPermission;
    private WifiManager.WifiLock wifiLock;
    /**
     * Time of the newest location handled so far. Fixes that are not newer are ignored.
     */
    private long lastLocationTime;
    /**
     * Null until onConfigChanged delivers a configuration. The country lookup needs its endpoint.
     */
    private ConnectionString currentConfig;
    private LocationManager locationManager;
    /**
     * Prevents registering for location updates twice. Reset by stopLocationUpdates.
     */
    private boolean locationRequested;
    private GeocodeTask geocodeTask;
    private String geoKey;
    /**
     * Latest geocoded place and its hash, replayed to a binder that is created after they were
     * computed.
     */
    private PlaceInfo geoInfo;
    private PendingIntent locationIntent;
    /**
     * Place obtained from the country lookup. Once it is set, requestCountryLookup starts no
     * further lookups, and a binder created later receives it as a pending location.
     */
    private PlaceInfo lookupGeoInfo;
    private String lookupGeoKey;
    
    @Override
    public void onCreate()
    {
        AppRuntime.setContext(getApplicationContext());
        
        // Read device info
        deviceInfo = new Bundle();
        deviceInfo.putString("firmwareVersion", Build.VERSION.RELEASE);
        deviceInfo.putInt("androidAPILevel", Build.VERSION.SDK_INT);
        deviceInfo.putString("firmwareName", Build.ID);
        deviceInfo.putString("phoneModel", Build.MODEL);
        deviceInfo.putString("phoneManufacturer", Build.MANUFACTURER);
        deviceInfo.putString("locale", Locale.getDefault().getLanguage());
        // getOffset returns milliseconds, including daylight saving at this instant. Dividing by
        // 60 and then by 1000 gives minutes, so 7200000 ms becomes 120.
        final int timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60 / 1000;
        deviceInfo.putInt("timeZoneOffset", timeZoneOffset);
        
        // Get screen size
        try
        {
            // Any failure while reading the display only leaves screenSize out of the bundle, and
            // the rest of onCreate continues.
            final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            final Point size = new Point();
            // getSize is used from HONEYCOMB_MR2 (API 13) onward. Older devices use the width and
            // height getters.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                display.getSize(size);
            }
            else
            {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
            final int screenWidth, screenHeight;
            // The read size follows the current rotation, so at 90 or 270 degrees the values are
            // swapped. For example, 1920x1080 read in landscape is stored as "1080x1920".
            switch(display.getRotation())
            {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                screenWidth = size.y;
                screenHeight = size.x;
                break;
            default:
                screenWidth = size.x;
                screenHeight = size.y;
            }
            deviceInfo.putString("screenSize", screenWidth + "x" + screenHeight);
        }
        catch(final Throwable t)
        {
        }
        
        // Service version
        deviceInfo.putString("serviceVersion", "4.1.0");
        
        // Get telephony and connectivity managers
        telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Must run after both managers are assigned, because it reads them. It also sets
        // connected, which the network handler is seeded with below. Its country-lookup request
        // does nothing yet because no binder exists.
        updateNetworkInfo();
        
        // Generate device ID
        deviceId = loadDeviceId();
        
        // Create country lookup
        countryLookup = new CountryLookup();
        // Country lookup and LocationTracker receive the same device ID that is passed to the
        // binder.
        countryLookup.setDeviceId(deviceId);
        
        // Create network state handler
        networkState = new NetworkStateHandler(countryLookup);
        networkState.setConnected(connected);
        
        // Acquire Wi-Fi lock
        hasWakeLockPermission = (checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED);
        if(hasWakeLockPermission)
        {
            final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            // A WIFI_MODE_FULL lock is held for the life of the service and released in onDestroy.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "engagement-service");
            if(hasWakeLockPermission)
            {
                if(!wifiLock.isHeld()) wifiLock.acquire();
            }
        }
        
        // Listen to network change
        networkReceiver = new NetworkChangeReceiver();
        // Each receiver registered in onCreate is unregistered once in onDestroy.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        // Get location manager
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        LocationTracker.getInstance().setDeviceId(deviceId);
        
        // Listen to shutdown
        shutdownReceiver = new ShutdownReceiver();
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        
        // Schedule for delayed stop
        stopRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Stops the service only if no client asked for the binder within the delay.
                // getEngagementCore also removes this callback when it creates the binder.
                if(engagementCore == null) stopSelf();
            }
        };
        // 30000 ms is 30 seconds after creation.
        AppRuntime.getHandler().postDelayed(stopRunnable, 30000L);
    }
    
    private final class ShutdownReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Calls closeAll on the binder when the device broadcasts shutdown, if a binder
            // exists.
            if(engagementCore != null) engagementCore.closeAll();
        }
    }
    
    @Override
    protected void finalize()
    {
        final String message = "finalize() " + this;
    }
    
    @Override
    public void onDestroy()
    {
    	// Location updates and any running geocode are stopped first, then the binder is killed,
    	// then the handlers and receivers are torn down.
    	stopLocationUpdates();
        if(engagementCore != null) engagementCore.kill();
        networkState.close();
        countryLookup.setEnabled(false);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(shutdownReceiver);
        if(hasWakeLockPermission) wifiLock.release();
    }
    
    @Override
    public void onStart(final Intent intent, final int startId)
    {
        final String message = "Service onStart(startId=" + startId + ", intent=" + intent + ")";
        
        // A null intent is ignored and does not set started.
        if(intent != null)
        {
            // Lazy location fixes arrive here through the PendingIntent registered in
            // onConfigChanged, under the "location" extra, and are sent on to reverse geocoding.
            if("com.microsoft.azure.engagement.intent.action.LOCATION_LAZY_CHANGED".equals(intent.getAction()))
            {
                final Location location = intent.getParcelableExtra("location");
                if(location != null)
                {
                    handleLocation(location);
                }
            }
            else if("com.microsoft.azure.engagement.intent.action.LOCATION_REAL_TIME_CHANGED".equals(intent.getAction()))
            {
                final Location location = intent.getParcelableExtra("location");
                if(location != null)
                {
                    LocationTracker.getInstance().updateLocation(location);
                }
            }
            else
            {
                // Any other start intent creates the binder if needed, which also cancels the
                // delayed stop.
                final EngagementBinder engagementCore = getEngagementCore();
                
                // Check if intent is a crash report
                final String crashType = intent.getStringExtra("com.microsoft.azure.engagement.intent.extra.CRASH_TYPE");
                final String crashLocation = intent.getStringExtra("com.microsoft.azure.engagement.intent.extra.CRASH_LOCATION");
                final String crashStackTrace = intent.getStringExtra("com.microsoft.azure.engagement.intent.extra.CRASH_STACK_TRACE");
                // A crash is reported only when both type and stack trace are present, while the
                // location may be null. The report call is bracketed by registering and
                // unregistering a new intent in category "crash".
                if(crashType != null && crashStackTrace != null)
                {
                    final Intent realIntent = new Intent(this, EngagementService.class);
                    realIntent.addCategory("crash");
                    engagementCore.intentRegistered(realIntent);
                    engagementCore.reportCrash(crashType, crashLocation, crashStackTrace);
                    engagementCore.intentUnregistered(realIntent);
                }
            }
            
            // Set for every non-null intent, including the location actions.
            this.started = true;
        }
    }
    
    @Override
    public IBinder onBind(final Intent intent)
    {
        final String message = "Service onBind(" + intent + ")";
        
        final EngagementBinder engagementCore = getEngagementCore();
        // Each bind registers its intent with the binder, and onUnbind unregisters it.
        engagementCore.intentRegistered(intent);
        
        // Also start the service if it was not started yet
        if(engagementCore != null && !started)
        {
            final Intent serviceIntent = new Intent(this, EngagementService.class);
            this.startService(serviceIntent);
        }
        
        return engagementCore;
    }
    
    @Override
    public void onRebind(final Intent intent)
    {
        final String message = "Service onRebind(" + intent + ")";
        
        if(engagementCore != null) engagementCore.intentRegistered(intent);
    }
    
    @Override
    public boolean onUnbind(final Intent intent)
    {
        final String message = "Service onUnbind(" + intent + ")";
        
        if(engagementCore != null) engagementCore.intentUnregistered(intent);
        
        // Return True to make onRebind() mechanism work
        return true;
    }
    
    /**
     * Creates the binder on the first call from the current deviceId, deviceInfo, networkInfo and
     * handler, and cancels the pending delayed stop. It then replays any geocoded place and any
     * looked-up pending place gathered before a client arrived. Later calls return the same
     * instance.
     */
    private EngagementBinder getEngagementCore()
    {
        if(engagementCore == null)
        {
            AppRuntime.getContext().getPackageName();
            engagementCore = new EngagementBinder(deviceId, deviceInfo, networkInfo, networkState, this);
            AppRuntime.getHandler().removeCallbacks(stopRunnable);
            if(geoInfo != null)
            {
                engagementCore.setLocation(geoInfo, geoKey);
            }
            if(lookupGeoInfo != null)
            {
                engagementCore.setPendingLocation(lookupGeoInfo, lookupGeoKey);
            }
        }
        
        return engagementCore;
    }
    
    /**
     * Prefers a hash of ANDROID_ID. Otherwise it falls back to a random UUID kept in private
     * preferences, so the same ID is returned on later starts. The 36-character UUID text becomes
     * 32 characters once its four dashes are removed.
     */
    private String loadDeviceId()
    {
        String deviceID = null;
        
        String androidID = null;
        if(!Build.MODEL.equals("google_sdk"))
        {
            androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        
        // Known non-unique ANDROID_ID value
        if("dead00beef".equals(androidID))
        {
            androidID = null;
        }
        
        // Known non-unique ANDROID_ID value
        if("9774d56d682e549c".equals(androidID))
        {
            androidID = null;
        }
        
        // Only use ANDROID_ID on devices with the Play Store installed
        if(androidID != null)
        {
            // Both a missing package and any runtime error from the package manager discard
            // ANDROID_ID, which sends control to the stored-UUID fallback.
            try
            {
                getPackageManager().getPackageInfo("com.android.vending", 0);
            }
            catch(final PackageManager.NameNotFoundException e)
            {
                androidID = null;
            }
            catch(final RuntimeException e)
            {
                androidID = null;
            }
        }
        
        // Generate from ANDROID_ID
        if(androidID != null)
        {
            final String message = "Using ANDROID_ID=" + androidID;
            deviceID = IdHasher.hash(androidID);
        }
        else
        {
            // Read deviceID from storage or generate random UUID
            final SharedPreferences sharedPreferences = getSharedPreferences("engagement.deviceid", Context.MODE_PRIVATE);
            deviceID = sharedPreferences.getString("deviceID", null);
            if(deviceID == null)
            {
                deviceID = UUID.randomUUID().toString().replaceAll("-", "");
                // commit writes synchronously, so the ID is persisted before it is returned.
                sharedPreferences.edit().putString("deviceID", deviceID).commit();
            }
        }
        
        final String message = "deviceID=" + deviceID;
        
        return deviceID;
    }
    
    /**
     * On each connectivity broadcast, rebuilds networkInfo and compares it with the previous
     * bundle. Only a real difference is pushed to the handler and the binder.
     */
    private final class NetworkChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final boolean wasConnected = connected;
            final Bundle oldNetworkInfo = networkInfo;
            updateNetworkInfo();
            
            // Compare Bundle
            boolean sameNetworkInfo = false;
            // Bundles differ when their sizes differ. Otherwise each new value is compared with
            // equals against the old value under the same key. All values are strings, so a
            // subtype changing from "LTE" to "HSPA" counts as a change.
            if(oldNetworkInfo.size() == networkInfo.size())
            {
                sameNetworkInfo = true;
                for(final String key : networkInfo.keySet())
                {
                    if(!networkInfo.get(key).equals(oldNetworkInfo.get(key)))
                    {
                        sameNetworkInfo = false;
                        break;
                    }
                }
            }
            if(!sameNetworkInfo)
            {
                // When the device moves between two connected networks, the handler first sees a
                // disconnect and then the reconnect on the next line. It therefore observes a
                // transition instead of true followed by true.
                if(connected && wasConnected)
                {
                    // Simulate online lost
                    networkState.setConnected(false);
                }
                
                networkState.setConnected(connected);
                if(engagementCore != null) engagementCore.updateNetworkState(networkInfo);
            }
        }
    }
    
    /**
     * Sets connected and builds a fresh bundle. networkType is "NONE" when offline, or else the
     * active type name. networkSubtype is added only for types other than WIFI and WIMAX, and only
     * when it is non-empty. Carrier name and country are added only when non-empty.
     */
    private void updateNetworkInfo()
    {
        final NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
        final String message = "Active network info=" + activeNetworkInfo;
        this.connected = (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED);
        networkInfo = new Bundle();
        if(!connected)
        {
            networkInfo.putString("networkType", "NONE");
        }
        else
        {
            final String activeNetworkName = activeNetworkInfo.getTypeName();
            networkInfo.putString("networkType", activeNetworkName);
            if(!"WIFI".equals(activeNetworkName) && !"WIMAX".equals(activeNetworkName))
            {
                final String networkSubtypeName = activeNetworkInfo.getSubtypeName();
                if(networkSubtypeName != null && networkSubtypeName.length() > 0)
                {
                    networkInfo.putString("networkSubtype", activeNetworkInfo.getSubtypeName());
                }
            }
        }
        
        final String carrierName = telephony.getNetworkOperatorName();
        if(!TextUtils.isEmpty(carrierName))
        {
            networkInfo.putString("carrierName", carrierName);
        }
        
        final String carrierCountry = telephony.getNetworkCountryIso();
        this.carrierCountry = carrierCountry;
        if(!TextUtils.isEmpty(carrierCountry))
        {
            networkInfo.putString("carrierCountry", carrierCountry);
        }
        else
        {
            requestCountryLookup();
        }
    }
    
    private void requestCountryLookup()
    {
        // Requires an empty carrier country, a connection, no looked-up place yet, a created
        // binder, no lookup in flight, and a configuration with a non-empty endpoint. It is called
        // from updateNetworkInfo and from onConfigChanged, so whichever of those conditions
        // arrives last starts the lookup.
        if(TextUtils.isEmpty(carrierCountry) && connected && lookupGeoInfo == null && engagementCore != null && lookupListener == null && currentConfig != null && !TextUtils.isEmpty(currentConfig.getEndpoint()))
        {
            lookupListener = new CountryLookup.LookupListener()
            {
                @Override
                public void onResponse(final CountryLookup.LookupResponse response)
                {
                    // Read country code
                    Object countryCode = null;
                    try
                    {
                        countryCode = response.json.get("countryCode");
                    }
                    catch(final JSONException e)
                    {
                    }
                    if(countryCode != null && countryCode != JSONObject.NULL)
                    {
                        final PlaceInfo geoInfo = new PlaceInfo();
                        geoInfo.setCountryCode(countryCode.toString());
                        lookupGeoInfo = geoInfo;
                        // The key is the hash of the serialized place. Both are stored so that a
                        // binder created later also receives them.
                        final String geoKey = IdHasher.hash(geoInfo.serialize());
                        lookupGeoKey = geoKey;
                        if(engagementCore != null) engagementCore.setPendingLocation(geoInfo, geoKey);
                        
                        // lookupGeoInfo is now set, so even with the listener cleared,
                        // requestCountryLookup starts no further lookup.
                        lookupListener = null;
                    }
                }
            };
            countryLookup.lookup(lookupListener);
        }
    }
    
    @Override
    public void stopService()
    {
        stopSelf();
    }
    
    /**
     * Stores the new connection string and retries the country lookup. It then starts or stops
     * coarse location monitoring according to the binder's lazy-area setting.
     */
    @Override
    public void onConfigChanged(final ConnectionString config)
    {
        currentConfig = config;
        requestCountryLookup();
        
        if(engagementCore.isLazyAreaEnabled())
        {
            // Start monitoring coarse location
            if(!locationRequested && (checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED || checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED))
            {
                final LocationProvider provider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
                if(provider != null)
                {
                    locationRequested = true;
                    // The last known fix is handled immediately, so a place can be geocoded before
                    // the first update arrives.
                    final Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(lastLocation != null)
                    {
                        handleLocation(lastLocation);
                    }
                    final Intent intent = new Intent(this, EngagementService.class);
                    intent.setAction("com.microsoft.azure.engagement.intent.action.LOCATION_LAZY_CHANGED");
                    // Updates are delivered as start intents with the lazy action, which onStart
                    // routes to handleLocation.
                    locationIntent = PendingIntent.getService(this, 0, intent, 0);
                    // Updates come at most every 600000 ms (10 minutes) and only after at least
                    // 1000 m of movement.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000L, 1000.0F, locationIntent);
                }
            }
        }
        else
        {
            stopLocationUpdates();
        }
    }
    
    /**
     * Does nothing unless updates were requested. Otherwise it cancels and unregisters the
     * PendingIntent and cancels any geocode in flight, so calling it twice is harmless.
     */
    private void stopLocationUpdates()
    {
        if(locationRequested)
        {
            locationRequested = false;
            if(locationIntent != null)
            {
                locationIntent.cancel();
                locationManager.removeUpdates(locationIntent);
                locationIntent = null;
            }
            if(geocodeTask != null)
            {
                geocodeTask.cancel(true);
                geocodeTask = null;
            }
        }
    }
    
    /**
     * Ignores fixes that are not newer than the last one. For example, a fix timed 1000 is dropped
     * after one timed 2000. A newer fix replaces any running geocode.
     */
    private void handleLocation(final Location location)
    {
        // Test location is newer than the last one
        if(location.getTime() > lastLocationTime)
        {
            lastLocationTime = location.getTime();
            final String message = "New location: " + location;
            
            // Cancel current geocoder task
            if(geocodeTask != null)
            {
                // A cancelled AsyncTask delivers to onCancelled instead of onPostExecute, so an
                // older result cannot overwrite a newer place.
                geocodeTask.cancel(true);
            }
            
            // Request geocoding
            geocodeTask = new GeocodeTask();
            geocodeTask.execute(location);
        }
    }
    
    /**
     * Reverse geocodes one location on a background thread and applies the result on the main
     * thread.
     */
    private final class GeocodeTask extends AsyncTask<Location, Void, PlaceInfo>
    {
        @Override
        protected void onPostExecute(final PlaceInfo geoInfo)
        {
            if(geoInfo != null)
            {
                final String message = "Reverse geocoding result: countryCode=" + geoInfo.getCountryCode() + " region=" + geoInfo.getRegion() + " locality=" + geoInfo.getLocality();
                
                final String geoKey = IdHasher.hash(geoInfo.serialize());
                // Only a place whose hash differs from the current key is stored and forwarded, so
                // repeated fixes in the same place cause no update.
                if(!geoKey.equals(EngagementService.this.geoKey))
                {
                    EngagementService.this.geoInfo = geoInfo;
                    EngagementService.this.geoKey = geoKey;
                    if(engagementCore != null) engagementCore.setLocation(geoInfo, geoKey);
                }
            }
        }
        
        @Override
        protected PlaceInfo doInBackground(final Location... params)
        {
            PlaceInfo geoInfo = null;
            
            if(params.length > 0)
            {
                final Location location = params[0];
                if(location != null)
                {
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();
                    // Locale.ENGLISH requests place names in English, whatever the device locale.
                    final Geocoder geocoder = new Geocoder(AppRuntime.getContext(), Locale.ENGLISH);
                    try
                    {
                        // Only one address is requested. An address without a country code, or any
                        // geocoder exception, leaves the result null, which onPostExecute ignores.
                        final List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        for(final Address address : addresses)
                        {
                            final PlaceInfo place = new PlaceInfo();
                            final String countryCode = address.getCountryCode();
                            if(countryCode == null) break;
                            place.setCountryCode(countryCode);
                            place.setRegion(address.getAdminArea());
                            place.setLocality(address.getLocality());
                            geoInfo = place;
                            break;
                        }
                    }
                    catch(final Exception e)
                    {
                    }
                }
            }
            
            return geoInfo;
        }
    }
}
