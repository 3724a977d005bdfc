package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.Period;

/**
 * What a serializer reads: the host's export. The series share one axis of content times; a serializer selects a
 * series and a content time and reads the event there.
 */
public interface TimeSeriesContent {
    TimeZone getDefaultTimeZone();

    Period getContentPeriod();

    int getTimeSeriesCount();

    void setTimeSeriesIndex(int index);

    TimeSeriesHeader getTimeSeriesHeader();

    boolean isTimeSeriesEmpty();

    int getContentTimeCount();

    void setContentTimeIndex(int index);

    long getTime();

    String getTime(TimeZone timeZone, String pattern);

    /** The current series has an event at the current content time. */
    boolean isTimeAvailable();

    boolean isValueMissing();

    /** The value as text, or the missing value text when it is missing. */
    String getValue(char decimalSeparator);

    void readValues(float[] buffer);

    /** NaN when not known. */
    float getValueResolution();

    int getFlag();

    String getStringFlag();

    /** NaN when no missing value is configured. */
    float getDefaultMissingValue();

    String getDefaultMissingValue(char decimalSeparator);

    void setMissingValue(String missingValue);

    void setMissingValue(float missingValue);

    void setUnreliablesAsMissings(boolean unreliablesAsMissings);

    void setRequireEnsembleMemberIndices(boolean requireEnsembleMemberIndices);

    int getDomainAxisValueCount(int domainIndex);

    void readDomainAxisValues(int domainIndex, float[] buffer);
}
