package nl.ixvodex.util;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Time zone helpers and the one shared GMT instance.
 */
public final class TimeZoneUtils {
    /** The GMT zone; one instance, so it may be compared with ==. */
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private TimeZoneUtils() {
    }

    /** {@link #GMT} for 0, else a fixed-offset zone (no daylight saving) with an ID such as GMT+01:00. */
    public static TimeZone getTimeZone(int rawOffsetMillis) {
        if (rawOffsetMillis == 0) return GMT;
        int minutes = Math.abs(rawOffsetMillis) / 60000;
        String id = String.format("GMT%c%02d:%02d", rawOffsetMillis < 0 ? '-' : '+', minutes / 60, minutes % 60);
        return new SimpleTimeZone(rawOffsetMillis, id);
    }

    /**
     * Parses a time zone ID such as "GMT", "GMT+01:00" or "Europe/Amsterdam"; "GMT" gives {@link #GMT}.
     *
     * @throws IllegalArgumentException when the text is not a known time zone
     */
    public static TimeZone parseTimeZone(String text) {
        if (text == null) throw new IllegalArgumentException("text == null");
        if (text.equals("GMT")) return GMT;
        TimeZone res = TimeZone.getTimeZone(text);
        // TimeZone.getTimeZone answers GMT for an unknown ID
        if (res.getID().equals("GMT")) throw new IllegalArgumentException("Unknown time zone: " + text);
        return res;
    }
}
