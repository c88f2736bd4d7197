package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app stores them ("yyyy-MM-dd HH:mm:ss" in UTC, which sorts and compares as text in
 * SQL), and as feeds give them (RFC 822 in RSS, ISO 8601 in Atom).
 */
public final class DateHelper {
    private static final String[] FORMATS = {
            "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};

    private DateHelper() {
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String currentDate() {
        return format(FORMATS[0]).format(new Date());
    }

    /** The date in any of the known forms, or null. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : FORMATS) {
            try {
                return format(pattern).parse(text.trim());
            } catch (ParseException e) {
                // Try the next form.
            }
        }
        return null;
    }
}
