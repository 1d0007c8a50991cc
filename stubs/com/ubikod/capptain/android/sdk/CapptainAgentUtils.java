package com.ubikod.capptain.android.sdk;

/**
 * Stand-in for the older analytics SDK's agent helpers (the SDK is not served by any package
 * registry).
 */
public final class CapptainAgentUtils {

    private CapptainAgentUtils() {
    }

    /**
     * The name an activity is reported under: the simple class name without an "Activity" suffix,
     * e.g. "ResetActivity" gives "Reset" and "AndroidSignupScreen" stays as it is.
     */
    public static String buildCapptainActivityName(Class<?> activityClass) {
        String name = activityClass.getSimpleName();
        if (name.endsWith("Activity") && name.length() > "Activity".length()) {
            name = name.substring(0, name.length() - "Activity".length());
        }
        return name;
    }
}
