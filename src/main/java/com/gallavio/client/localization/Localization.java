package com.gallavio.client.localization;

/**
 * Interface that defines the localization methods.
 */
public interface Localization {

    /**
     * Shared prefix of every error message key; BasicLocalization appends the error code or
     * "generic", then an optional "__" plus the context.
     */
    String USER_MESSAGE_FOR_ERROR_PREFIX = "user_message_for_error__";

    /**
     * Returns the string corresponding to the specified resource name
     * 
     * @param name resource name
     * @return the string corresponding to the specified resource name
     */
    public String getLanguage(String name);

    /**
     * Returns the string corresponding to the specified resource name
     * substituting every occurrence of '$s' with the specified service name
     *
     * @param name resource name
     * @param serviceName service name
     * @return the string corresponding to the specified resource name
     */
    public String getLanguageWithService(String name, String serviceName);

    /**
     * Returns the string corresponding to the specified resource name
     * substituting every occurrence of '$s' with the specified source name
     *
     * @param name resource name
     * @param sourceName source name
     * @return the string corresponding to the specified resource name
     */
    public String getLanguageWithSource(String name, String sourceName);

    /**
     * Returns the string corresponding to the specified resource name
     * substituting every occurrence of '$n' with the number
     *
     * @param name resource name
     * @param number the number to be substituted
     * @return the string corresponding to the specified resource name
     */
    public String getLanguageWithNumber(String name, int number);

    /**
     * Returns the string corresponding to the specified resource name
     * substituting every occurrence of '$s' with the specified service name
     * and every occurrence of '$n' with the specified number
     *
     * @param name resource name
     * @param serviceName service name
     * @param number the number to be substituted
     * @return the string corresponding to the specified resource name
     */
    public String getLanguageWithNumber(String name, String serviceName, int number);

    /**
     * Returns the string corresponding to the specified resource name formatted
     * in the current device/application locale.
     *
     * @param dataInMillis time in millis
     * @return a formatted date and time
     */
    @Deprecated
    public String getDate(long dataInMillis);

    /**
     * Returns the string corresponding to the specified resource name formatted
     * in the current device/application locale.
     *
     * @param dataInMillis time in millis
     * @return a formatted date
     */
    public String getDateFloating(long dataInMillis);

    /**
     * Returns the string corresponding to the specified resource name formatted
     * based on the user OS settings.
     *
     * @param dataInMillis time in millis
     * @return a formatted date and time
     */
    public String getDateFormattedLikeOSSettings(long dataInMillis);

    /**
     * Returns the string corresponding to the specified resource name formatted
     * in the current device/application locale.
     *
     * @param dataInMillis time in millis
     * @return a formatted time
     */
    public String getTime(long dataInMillis);

    /**
     * Returns the string corresponding to the specified resource name formatted
     * in the current device/application locale.
     *
     * @param dataInMillis time in millis
     * @return a formatted time
     */
    public String getTimeFloating(long dataInMillis);

    /**
     * Returns the string corresponding to the specified resource name formatted
     * in the current device/application locale.
     *
     * @param dataInMillis time in millis
     * @return a formatted month
     */
    public String getMonthYear(long dataInMillis);

    /**
     * Returns the name of the week day the specified timestamp corresponds to.
     *
     * @param dataInMillis time in millis
     * @return a formatted string representing the week day of the
     * specified timestamp
     */
    public String getWeekDay(long dataInMillis);

    /**
     * Returns a translated user message for the given error code if available, otherwise the
     * default message.
     *
     * @param errorCode an error code as numeric string, e.g. "501" or "403"
     */
    public String getLanguageWithErrorCode(String errorCode);

    /**
     * Returns a translated user message for the given error code and context if available,
     * otherwise the context-aware default message.
     *
     * @param errorCode an error code as numeric string, e.g. "501" or "403"
     * @param context context within the error occurred and which is relevant to the user
     */
    public String getLanguageWithErrorCode(String errorCode, String context);

    /**
     * Returns the default message.
     *
     * @param context context to give some more details for the underlying activity
     */
    public String getLanguageGenericErrorWithContext(String context);
}
