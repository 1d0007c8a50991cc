package com.gallavio.client.localization;

import com.gallavio.util.StringUtil;

/**
 * Basic implementation of the <i>Localization</i> interface. Some methods are
 * implemented here as they only differ from the default implementation in the
 * implementation of the <i>getLanguage(String)</i> method.
 */
public abstract class BasicLocalization implements Localization {

    /**
     * Returns "__" plus the context, or an empty string for a null or empty context, so keys
     * without a context carry no trailing separator.
     */
    protected String getContextSuffix(String context) {
        return StringUtil.isNotNullNorEmpty(context) ? "__" + context : "";
    }

    public String getLanguageWithErrorCode(String errorCode) {
        return getLanguageWithErrorCode(errorCode, null);
    }

    public String getLanguageWithErrorCode(String errorCode, String context) {
        // Dashes become underscores, so an error code such as "-5" yields the key suffix "_5".
        String fixedErrorCode = errorCode.replace("-", "_");
        String key = USER_MESSAGE_FOR_ERROR_PREFIX + fixedErrorCode + getContextSuffix(context);
        String message = getLanguage(key);
        // A missing entry is detected by getLanguage returning the key itself; an implementation
        // that returns null or an empty string here would skip the fallback or throw.
        if (message.equals(key)) {
            // No language entry was found for this error code -> use generic error
            message =  getLanguageGenericErrorWithContext(context);
        }
        return message;
    }

    /**
     * Builds "user_message_for_error__generic", with "__" plus the context appended when a context
     * is given.
     */
    public String getLanguageGenericErrorWithContext(String context) {
        return getLanguage(USER_MESSAGE_FOR_ERROR_PREFIX + "generic" + getContextSuffix(context));
    }
}
