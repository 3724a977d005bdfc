package nl.ixvodex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;

/**
 * Date helpers; all in GMT.
 */
public final class DateUtils {
    private static final long DAY_MILLIS = 86400000L;
    /** Milliseconds from 1899-12-30 00:00 GMT (day 0 of the OLE automation date) to 1970-01-01 00:00 GMT. */
    private static final long OLE_EPOCH_OFFSET_MILLIS = 25569L * DAY_MILLIS;

    private DateUtils() {
    }

    /** Epoch milliseconds of 00:00 GMT of the date; the month is 1-based (1 = January). */
    public static long getTime(int year, int month, int day) {
        return LocalDate.of(year, month, day).toEpochDay() * DAY_MILLIS;
    }

    /**
     * The Microsoft COM / OLE automation date-time of epoch milliseconds, as text: the number of days since
     * 1899-12-30 00:00 GMT, with '.' as decimal separator, rounded to 8 decimals (better than a millisecond) and
     * without trailing zeros, e.g. "40909.5" for 2012-01-01 12:00 GMT and "40909" for 2012-01-01 00:00 GMT.
     * Meant for times from 1899-12-30 on (before that OLE dates count the fraction of the day differently).
     */
    public static String toMicrosoftComDateTime(long time) {
        return BigDecimal.valueOf(time + OLE_EPOCH_OFFSET_MILLIS)
                .divide(BigDecimal.valueOf(DAY_MILLIS), 8, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
