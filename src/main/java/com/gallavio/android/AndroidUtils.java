package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.FileAdapter;

/**
 * Utility class containing common routines
 */
public class AndroidUtils {

    public static LightingColorFilter iconColorFilter = null;

    /**
     * Method to determine if the app is running in a simulator, based on the
     * device id reported by the telephony service
     * @param context
     */
    public static boolean isSimulator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        return "000000000000000".equals(deviceId);
    }

    /**
     * Convert dip to px
     * @param context
     * @return px
     */
    static public int dipToPx(int dip, Context context) {
        return dipToPx(dip, context.getResources());
    }

    /**
     * Convert px to dip
     * @param context
     * @return dip
     */
    static public int pxToDip(int px, Context context) {
        return pxToDip(px, context.getResources());
    }

    /**
     * Convert dip to px
     * @param resources
     * @return px
     */
    static public int dipToPx(int dip, Resources resources) {
        // The cast truncates rather than rounds. At density 1.5, 10 dip gives 15 px, but 3 dip
        // gives 4.5 and becomes 4.
        return (int) (((float) dip) * resources.getDisplayMetrics().density);
    }

    /**
     * Convert dip to px
     * @param resources
     * @return px
     */
    static public float dipToPx(float dip, Resources resources) {
        return dip * resources.getDisplayMetrics().density;
    }

    /**
     * Convert px to dip
     * @param resources
     * @return dip
     */
    static public int pxToDip(int px, Resources resources) {
        // Truncates as well. At density 1.5, 5 px gives 3.33 and becomes 3 dip.
        return (int) (((float) px) / resources.getDisplayMetrics().density);
    }

    /**
     * Convert px to dip
     * @param resources
     * @return dip
     */
    static public float pxToDip(float px, Resources resources) {
        return px / resources.getDisplayMetrics().density;
    }

    /**
     * Returns the complete private data directory of the application
     */
    static public String getPrivateDataDirectory() {
        // The path is built under external storage, so it depends on that storage's current mount
        // location.
        StringBuffer res = new StringBuffer(Environment.getExternalStorageDirectory().toString());

        res.append(FileAdapter.getFileSeparator()).append("Android")
            .append(FileAdapter.getFileSeparator()).append("data")
            .append(FileAdapter.getFileSeparator()).append("com.digicel.space");

        return res.toString();
    }

    /**
     * A null array yields null rather than an empty array. Null elements become valueForNull
     * instead of throwing on unboxing.
     */
    public static long[] toPrimitive(Long[] in, long valueForNull) {
        if (in == null) {
            return null;
        }
        final long[] out = new long[in.length];
        for (int i = 0; i < in.length; i++) {
            final Long b = in[i];
            out[i] = b == null ? valueForNull : b;
        }
        return out;
    }

    public static Long[] toObject(long[] in) {
        if (in == null) {
            return null;
        }
        final Long[] out = new Long[in.length];
        for (int i = 0; i < in.length; i++) {
            final long b = in[i];
            out[i] = Long.valueOf(b);
        }
        return out;
    }

    public static void setIconColorFilter(Drawable drawableIcon) {
        if(drawableIcon != null) {
            // Nothing is applied until setIconColorFilterComparedToDeviceModel has chosen a
            // filter.
            if(iconColorFilter != null) {
                drawableIcon.setColorFilter(iconColorFilter);
            }
        }
    }

    public static void clearIconColorFilter(Drawable drawableIcon) {
        if(drawableIcon != null) {
            // A drawable is cleared only when a filter has been chosen, so a drawable whose filter
            // was set elsewhere keeps it while no filter is chosen.
            if(iconColorFilter != null) {
                drawableIcon.clearColorFilter();
            }
        }
    }

    /**
     * Chooses the color filter used for logos and texts depending on the
     * device model in question.
     */
    public static void setIconColorFilterComparedToDeviceModel(Configuration configuration) {
        String deviceModel = configuration.getDeviceInfo().getDeviceModel();
        // Exact, case-sensitive match against the reported model. A null model throws here.
        if (deviceModel.equals("DROIDX") ||
                deviceModel.equals("HTC Wildfire S A510e") ||
                deviceModel.equals("GT-P1000") ||
                deviceModel.equals("ADR6300") ||
                deviceModel.equals("SCH-I500") ||
                deviceModel.equals("GT-I9000") ||
                deviceModel.equals("LT15i")) {
            // LightingColorFilter multiplies each channel by the first value and then adds the
            // second, so this branch multiplies and adds nothing.
            iconColorFilter = new LightingColorFilter(0xFF444444, 0xFF000000);
        } else {
            iconColorFilter = new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF);
        }
    }

    /**
     * Returns a darker version of the given color by reducing its brightness.
     */
    public static int darkenColor(int colorHUE) {
        float[] hsv = new float[3];
        Color.colorToHSV(colorHUE, hsv);
        // Only brightness (value) is reduced, by 20%. Hue and saturation are kept, so pure black
        // stays black.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Returns the color with the specified alpha level.
     */
    public static int getColorWithAlpha(int color, float ratio) {
        int newColor = 0;
        // Scales the color's existing alpha rather than replacing it. Opaque 255 with ratio 0.5
        // gives 127.5, which rounds to 128.
        int a = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        newColor = Color.argb(a, r, g, b);
        return newColor;
    }

    /**
     * Method that creates a user agent string of mobile type from a non
     * mobile one, by inserting "Mobile" after the Chrome or Version token.
     */
    public static String createMobileUserAgent(String desktopUserAgent) {
        // Stays -1 when neither token is found or no space follows the token's version, and the
        // string is then returned as is. A null argument throws.
        int userAgentInsertIndex = -1;
        if(desktopUserAgent.contains("Chrome")) {
            String chrome = "Chrome";
            // Starting the search one character past "Chrome" skips the "/" and finds the space
            // that ends the version. For example, "Chrome/18.0 Safari/535" becomes "Chrome/18.0
            // Mobile Safari/535".
            userAgentInsertIndex = desktopUserAgent.indexOf(" ", desktopUserAgent.indexOf(chrome)+chrome.length() + 1);
        } else if(desktopUserAgent.contains("Version")) {
            String version = "Version";
            userAgentInsertIndex = desktopUserAgent.indexOf(" ", desktopUserAgent.indexOf(version)+version.length() + 1);
        }

        // Inserting " Mobile" is skipped when "Mobile" already appears after the insertion point,
        // so a user agent that is already mobile is returned unchanged.
        if (userAgentInsertIndex != -1 && !desktopUserAgent.substring(userAgentInsertIndex).contains("Mobile")) {
            desktopUserAgent =  desktopUserAgent.substring(0, userAgentInsertIndex) + " Mobile" + desktopUserAgent.substring(userAgentInsertIndex);
        }

        return desktopUserAgent;
    }
}
