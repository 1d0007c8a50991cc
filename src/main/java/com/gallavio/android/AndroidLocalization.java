package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;

import com.gallavio.client.localization.BasicLocalization;
import com.gallavio.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Android localization: each key is the name of a string resource of the app
 * (res/values/localization.xml). A key with no resource comes back as the key itself.
 * A text for a given source or service is looked up first under "key_tag" (for example
 * "type_pictures"), then under the key alone; ${SOURCE}, ${SERVICE_NAME} and ${N} in the text are
 * replaced with the source name ("source_tag"), the service name and the number.
 */
public class AndroidLocalization extends BasicLocalization {

    private static final String SOURCE_PLACEHOLDER = "${SOURCE}";
    private static final String SERVICE_PLACEHOLDER = "${SERVICE_NAME}";
    private static final String NUMBER_PLACEHOLDER = "${N}";

    private final Context appContext;
    private final Resources res;

    public AndroidLocalization(Context appContext) {
        this.appContext = appContext;
        this.res = appContext.getResources();
    }

    /**
     * A key with no string resource comes back as itself, so a missing text shows its key on
     * screen rather than failing.
     */
    public String getLanguage(String name) {
        String text = lookUp(name);
        return text != null ? text : name;
    }

    public String getLanguageWithService(String name, String serviceName) {
        String text = getSpecificText(name, serviceName);
        return StringUtil.replaceAll(text, SERVICE_PLACEHOLDER, serviceName);
    }

    public String getLanguageWithSource(String name, String sourceName) {
        String text = getSpecificText(name, sourceName);
        // The source name is localized too: for sourceName "pictures" the text of resource
        // "source_pictures" fills ${SOURCE}, or the key "source_pictures" itself when there is no
        // such resource.
        return StringUtil.replaceAll(text, SOURCE_PLACEHOLDER, getLanguage("source_" + sourceName));
    }

    public String getLanguageWithNumber(String name, int number) {
        // String.valueOf applies no locale grouping: 1234 becomes "1234", never "1,234".
        return StringUtil.replaceAll(getLanguage(name), NUMBER_PLACEHOLDER, String.valueOf(number));
    }

    public String getLanguageWithNumber(String name, String serviceName, int number) {
        // Looks up "name_serviceName", then "name", and fills ${SOURCE} and then ${N};
        // ${SERVICE_NAME} is left as it is.
        String text = getLanguageWithSource(name, serviceName);
        return StringUtil.replaceAll(text, NUMBER_PLACEHOLDER, String.valueOf(number));
    }

    public String getDate(long dataInMillis) {
        // Medium date and short time, in the default locale and the device time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(dataInMillis));
    }

    /**
     * A floating date is the same wherever the device is: it is formatted in UTC.
     */
    public String getDateFloating(long dataInMillis) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // In UTC, a value of midnight UTC keeps its day; in a zone behind UTC it would show the
        // day before.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(dataInMillis));
    }

    public String getDateFormattedLikeOSSettings(long dataInMillis) {
        Date date = new Date(dataInMillis);
        // Follows the date order and the 12/24-hour choice of the system settings, not the locale
        // alone.
        return android.text.format.DateFormat.getDateFormat(appContext).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(appContext).format(date);
    }

    public String getTime(long dataInMillis) {
        return android.text.format.DateFormat.getTimeFormat(appContext).format(new Date(dataInMillis));
    }

    /**
     * A floating time is the same wherever the device is: it is formatted in UTC.
     */
    public String getTimeFloating(long dataInMillis) {
        // Follows the device's 12/24-hour setting, shown in UTC rather than the device zone.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(appContext);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(dataInMillis));
    }

    public String getMonthYear(long dataInMillis) {
        // A new SimpleDateFormat on each call, as SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date(dataInMillis));
    }

    public String getWeekDay(long dataInMillis) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(dataInMillis));
    }

    /**
     * @return the text under "name_tag", or else under "name", or else the name itself
     */
    private String getSpecificText(String name, String tag) {
        String text = lookUp(name + "_" + tag);
        return text != null ? text : getLanguage(name);
    }

    /**
     * @return the string resource with the given name, or null if there is none (a resource name
     * holds no '-', so error codes such as HTTP-401 are looked up with '_' in its place)
     */
    private String lookUp(String name) {
        // getIdentifier returns 0 when nothing matches; for example "HTTP-401" is looked up as
        // "HTTP_401".
        int id = res.getIdentifier(name.replace('-', '_'), "string", appContext.getPackageName());
        return id != 0 ? res.getString(id) : null;
    }
}
