package com.microsoft.azure.engagement;

/**
 * Stand-in for the analytics SDK's agent helpers (the SDK is not served by any package registry).
 */
public final class EngagementAgentUtils {

    private EngagementAgentUtils() {
    }

    /**
     * The name an activity is reported under: the simple class name without an "Activity" suffix,
     * e.g. "ResetActivity" gives "Reset" and "AndroidSignupScreen" stays as it is.
     */
    public static String buildEngagementActivityName(Class<?> activityClass) {
        String name = activityClass.getSimpleName();
        if (name.endsWith("Activity") && name.length() > "Activity".length()) {
            name = name.substring(0, name.length() - "Activity".length());
        }
        return name;
    }
}
