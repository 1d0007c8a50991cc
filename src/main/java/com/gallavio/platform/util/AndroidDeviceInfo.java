package com.gallavio.platform.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.gallavio.platform.DeviceInfo;

import java.util.TimeZone;

/**
 * DeviceInfo read from Build, the telephony service, the time zone and the screen size.
 */
public class AndroidDeviceInfo implements DeviceInfo {

    private final Context context;

    public AndroidDeviceInfo(Context context) {
        this.context = context;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The network operator name, or null when there is no telephony.
     */
    public String getCarrier() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The name the user gave the device, or else its manufacturer and model.
     */
    public String getDeviceName() {
        String name = null;
        // Settings.Global.DEVICE_NAME exists only from API 25, so older devices always fall
        // through to the Build fallback.
        if (Build.VERSION.SDK_INT >= 25) {
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (name == null || name.length() == 0) {
            // Leaves out the manufacturer when the model already begins with it, so it is not
            // repeated. The check is case sensitive.
            name = Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
        }
        return name;
    }

    /**
     * True for large and extra large screens.
     */
    public boolean isTablet() {
        // The masked size values grow from small to extra large, so one comparison covers large
        // and extra large. An undefined size (0) counts as not a tablet.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
