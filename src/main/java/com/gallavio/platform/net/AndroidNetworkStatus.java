package com.gallavio.platform.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;

/**
 * Answers connectivity questions from the Android connectivity and telephony services, taken once
 * from the application context at construction.
 */
public class AndroidNetworkStatus implements NetworkStatus {

    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    private Context mContext;

    public AndroidNetworkStatus() {

        // The application context is used, not an activity context, so holding it for the object's
        // lifetime does not retain a screen.
        PlatformEnvironmentImpl env = (PlatformEnvironmentImpl)PlatformEnvironment.getInstance();
        Context appContext = env.getAppContext();

        mContext = appContext;

        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     *
     * @return true if is connected to a wifi network, false if not connected.
     */
    public boolean isWiFiConnected() {
        boolean result = true;
        // A device with no Wi-Fi hardware returns null here, which is reported as not connected.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiInfo != null) {
            State state = wifiInfo.getState();
            result = (state == State.CONNECTED);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * @return true if is connected to a mobile network, false if not connected.
     */
    public boolean isMobileConnected() {
        boolean result = false;
        NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo != null) {
            State state = netInfo.getState();
            result = (state == State.CONNECTED);
        }

        // WiMAX counts as mobile, so this returns true when either the mobile or the WiMAX network
        // is connected.
        if (!result) {
            netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            if (netInfo != null) {
                State state = netInfo.getState();
                result = (state == State.CONNECTED);
            }
        }
        return result;
    }

    /**
     * @return the type of mobile network: 2 for UMTS, 1 otherwise.
     */
    public int getMobileNetworkType() {
        // default type
        int type = 1;

        int mobileNetworkType = telephonyManager.getNetworkType();
        // Only UMTS maps to 2; every other type, including faster ones and an unknown type, falls
        // back to 1.
        if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_UMTS) {
            type = 2;
        }

        return type;
    }

    /**
     * @return true if a data connection is established, the devices can send data to the network using that connection.
     * This method does not take into account the connection roaming status.
     */
    public boolean isConnected() {
        // Unlike isDisconnected, a network that is still connecting counts as not connected here.
        NetworkInfo anInfo = connectivityManager.getActiveNetworkInfo();
        return anInfo != null ? anInfo.isConnected() : false;
    }

    /**
     * @return true when there is no active network, or it is neither connected nor connecting.
     */
    public boolean isDisconnected() {
        NetworkInfo anInfo = connectivityManager.getActiveNetworkInfo();
        // This is not the negation of isConnected: a connecting network is neither connected nor
        // disconnected.
        return anInfo == null || !anInfo.isConnectedOrConnecting();
    }

    /**
     * @return return true if the network is roaming.
     */
    public boolean isNetworkRoaming(){
        return telephonyManager.isNetworkRoaming();
    }

    /**
     * @return return true if the data connection is available when the device is roaming.
     */
    public boolean isDataConnectionOverNetworkRoaming(){
        // True only when roaming and the traffic goes over mobile data; being on Wi-Fi while
        // roaming returns false.
        return (isNetworkRoaming() && !isWiFiConnected() && isMobileConnected()) ? true : false;
    }

    /**
     * @return return true if the radio is powered off.
     */
    public boolean isRadioOff() {
        // This reads the service state reported by the telephony service where the platform offers
        // it; when it is unavailable the radio is reported as not powered off.
        ServiceState state = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                state = telephonyManager.getServiceState();
            } catch (SecurityException e) {
                state = null;
            }
        }
        return state != null && state.getState() == ServiceState.STATE_POWER_OFF;
    }

    /**
     * Return true if data roaming is enabled in device preferences.
     * @return true if data roaming is enabled, false otherwise or if the setting is missing.
     */
    public boolean isDataRoamingEnable() {
        try {
            // The data roaming setting is read from Settings.Secure below API 17 and from
            // Settings.Global from API 17 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Secure.getInt(mContext.getContentResolver(),
                                              Settings.Secure.DATA_ROAMING) == 1;
            } else {
                return Settings.Global.getInt(mContext.getContentResolver(),
                                              Settings.Global.DATA_ROAMING) == 1;
            }
        } catch (SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * @return the name of the current registered network operator.
     */
    public String getCarrierName() {
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        String result = "";
        // The checks go from least to most specific: disconnected first, then connecting only,
        // then the transport, so a connecting network shows as "no established connection".
        if (isDisconnected()) {
            result = "no connection";
        } else if (!isConnected()) {
            result = "no established connection";
        } else if (isWiFiConnected()) {
            result = "WiFi connection";
        } else if (isMobileConnected()) {
            if (isDataConnectionOverNetworkRoaming()) {
                result = "mobile roaming connection of type " + getMobileNetworkType();
            } else {
                result = "mobile connection of type " + getMobileNetworkType();
            }
        } else {
            result = "unknown connection";
        }
        return result;
    }
}
