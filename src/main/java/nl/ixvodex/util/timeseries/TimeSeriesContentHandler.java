package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;

/**
 * What a parser fills: the host's import. A parser selects a series and a time, sets the fields of one event
 * (value, flag, comment, ...) and stores it with {@link #applyCurrentFields()}. The fields stay set until changed.
 */
public interface TimeSeriesContentHandler {
    TimeZone getDefaultTimeZone();

    GeoDatum getDefaultGeoDatum();

    /** The grid geometry configured in the host, null when none is configured. */
    Geometry getOverrulingGeometry();

    /** Values equal to this text (trimmed) are missing. */
    void addMissingValue(String missingValue);

    void addMissingValue(float missingValue);

    void addMissingValueRange(float minValue, float maxValue);

    void addFlagSourceColumn(String flagSourceColumnId);

    /** Keeps a copy of the header under the alias, for {@link #setTimeSeriesHeader(int)}. */
    void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header);

    void setTimeSeriesHeader(int alias);

    /** Selects the series with this header (a copy is kept). */
    void setTimeSeriesHeader(TimeSeriesHeader header);

    /** Selects the series with this header, which starts a new series. */
    void setNewTimeSeriesHeader(TimeSeriesHeader header);

    boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected();

    boolean isCurrentTimeSeriesHeaderForAllTimesRejected();

    void setTime(long time);

    void setTime(TimeZone timeZone, String pattern, String dateTimeText);

    void setTime(TimeZone timeZone, String datePattern, String dateText, String timePattern, String timeText);

    /** Month 1..12. */
    void setTime(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second, int millis);

    void setValue(float value);

    /** Parses the text with the decimal separator ('.' or ','; 0 when none seen). */
    void setValue(char decimalSeparator, String valueText);

    void setValues(float[] values);

    void setCoverageValues(float[] values);

    void setGeometry(Geometry geometry);

    void setValueResolution(float valueResolution);

    void setDomainAxesValues(float[][] values);

    void setDomainAxesValueResolutions(float[] valueResolutions);

    /** The flag as text of a whole number, null meaning none. */
    void setFlag(String flag);

    void setComment(String comment);

    void setSampleId(String sampleId);

    void setProperties(Properties properties);

    void setOutOfDetectionRangeFlag(OutOfDetectionRangeFlag flag);

    void setColumnFlagSource(int flagSourceColumnIndex, String flagSource);

    /** Stores the current fields as one event of the current series at the current time. */
    void applyCurrentFields();
}
