package nl.ixvodex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date format for one pattern, time zone and locale, wrapping a non-lenient {@link SimpleDateFormat}.
 * Obtained with {@link #getInstance}, which hands back the caller's previous instance when it still fits.
 * Not thread-safe.
 */
public class FastDateFormat {
    private final String pattern;
    private final TimeZone timeZone;
    private final Locale locale;
    private final SimpleDateFormat format;

    private FastDateFormat(String pattern, TimeZone timeZone, Locale locale) {
        this.pattern = pattern;
        this.timeZone = timeZone;
        this.locale = locale;
        format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        format.setLenient(false);
    }

    /**
     * Returns {@code reuse} when it has the same pattern, time zone and locale, else a new instance.
     * {@code reuse} may be null.
     */
    public static FastDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale, FastDateFormat reuse) {
        if (reuse != null && reuse.pattern.equals(pattern) && reuse.timeZone.equals(timeZone) && reuse.locale.equals(locale)) {
            return reuse;
        }
        return new FastDateFormat(pattern, timeZone, locale);
    }

    /** Formats epoch milliseconds. */
    public String format(long time) {
        return format.format(new Date(time));
    }

    /** Parses the text from its start (as {@link SimpleDateFormat#parse(String)}). */
    public Date parse(String text) throws ParseException {
        return format.parse(text);
    }

    /** Parses the text from its start to epoch milliseconds. */
    public long parseToMillis(String text) throws ParseException {
        return format.parse(text).getTime();
    }

    /** The very time zone instance given to {@link #getInstance}. */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String toPattern() {
        return pattern;
    }

    @Override
    public String toString() {
        return pattern + ' ' + timeZone.getID() + ' ' + locale;
    }
}
