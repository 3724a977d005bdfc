package nl.ixvodex.util;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A {@link GregorianCalendar} in a given time zone and locale.
 */
public class FastGregorianCalendar extends GregorianCalendar {

    public FastGregorianCalendar(TimeZone timeZone, Locale locale) {
        super(timeZone, locale);
    }
}
