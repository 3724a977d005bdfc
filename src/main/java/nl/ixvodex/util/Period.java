package nl.ixvodex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A period of time from a start to an end time in epoch milliseconds, both included.
 */
public class Period {
    /** No period specified: spans all time. One instance, compared with ==. */
    public static final Period ANY_TIME = new Period(Long.MIN_VALUE, Long.MAX_VALUE);

    private final long startTime;
    private final long endTime;

    public Period(long startTime, long endTime) {
        if (startTime > endTime) throw new IllegalArgumentException("startTime > endTime");
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Date getStartDate() {
        return new Date(startTime);
    }

    public Date getEndDate() {
        return new Date(endTime);
    }

    /** End minus start in milliseconds; Long.MAX_VALUE for {@link #ANY_TIME}. */
    public long getDuration() {
        return this == ANY_TIME ? Long.MAX_VALUE : endTime - startTime;
    }

    @Override
    public String toString() {
        if (this == ANY_TIME) return "any time";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZoneUtils.GMT);
        return format.format(getStartDate()) + " - " + format.format(getEndDate()) + " GMT";
    }
}
