// Stands in for the forecasting host that loads these plug-ins; it is not part of the library.
package nl.ixvodex.host;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.OutOfDetectionRangeFlag;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.log4j.Logger;

/**
 * The host's in-memory time-series store: parsers fill it as a {@link TimeSeriesContentHandler}, serializers read it
 * as a {@link TimeSeriesContent}. Series keep the order in which their first event was stored; each holds its events
 * sorted by time. The content times shared by all series are the sorted union of all event times.
 */
public class TimeSeriesStore implements TimeSeriesContentHandler, TimeSeriesContent {
    private static final Logger log = Logger.getLogger(TimeSeriesStore.class);

    /** The fields of one event, as set on the handler when it was stored. */
    private static final class Event implements Cloneable {
        float value = Float.NaN;
        int flag;
        String comment;
        String sampleId;
        Properties properties;
        OutOfDetectionRangeFlag outOfDetectionRangeFlag;
        String[] columnFlagSources;
        float valueResolution = Float.NaN;
        float[] values;
        float[] coverageValues;
        Geometry geometry;
        float[][] domainAxesValues;
        float[] domainAxesValueResolutions;

        Event copy() {
            try {
                Event e = (Event) clone();
                if (columnFlagSources != null) e.columnFlagSources = columnFlagSources.clone();
                if (domainAxesValueResolutions != null) e.domainAxesValueResolutions = domainAxesValueResolutions.clone();
                if (domainAxesValues != null) {
                    e.domainAxesValues = new float[domainAxesValues.length][];
                    for (int i = 0; i < domainAxesValues.length; i++) e.domainAxesValues[i] = domainAxesValues[i].clone();
                }
                return e;
            } catch (CloneNotSupportedException x) {
                throw new AssertionError(x);
            }
        }

        /** The spectrum or grid values, null when the event holds one value. */
        float[] array() {
            return values != null ? values : coverageValues;
        }
    }

    private TimeZone defaultTimeZone = TimeZoneUtils.GMT;
    private Geometry overrulingGeometry = null;

    private final List<TimeSeriesHeader> headers = new ArrayList<>();
    private final List<TreeMap<Long, Event>> series = new ArrayList<>();
    private final Map<TimeSeriesHeader, Integer> seriesIndices = new HashMap<>();

    // handler side
    private final Map<Integer, TimeSeriesHeader> aliases = new HashMap<>();
    private final Set<String> missingTexts = new HashSet<>();
    private final List<float[]> missingRanges = new ArrayList<>();
    private final List<String> flagSourceColumnIds = new ArrayList<>();
    private TimeSeriesHeader currentHeader = null;
    private long time = Long.MIN_VALUE;
    private String unparsedTimeText = null;
    private FastDateFormat parseFormat = null;
    private final Event current = new Event();

    // content side
    private long[] contentTimes = null;
    private int seriesIndex = 0;
    private int contentTimeIndex = 0;
    private float missingValue = Float.NaN;
    private String missingValueText = "NaN";
    private boolean unreliablesAsMissings = false;
    private FastDateFormat timeFormat = null;

    public void setDefaultTimeZone(TimeZone defaultTimeZone) {
        if (defaultTimeZone == null) throw new IllegalArgumentException("defaultTimeZone == null");
        this.defaultTimeZone = defaultTimeZone;
    }

    public void setOverrulingGeometry(Geometry overrulingGeometry) {
        this.overrulingGeometry = overrulingGeometry;
    }

    @Override
    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }

    // ---- TimeSeriesContentHandler: what the parsers fill ----

    @Override
    public GeoDatum getDefaultGeoDatum() {
        return GeoDatum.WGS_1984;
    }

    @Override
    public Geometry getOverrulingGeometry() {
        return overrulingGeometry;
    }

    @Override
    public void addMissingValue(String missingValue) {
        missingTexts.add(missingValue.trim());
    }

    @Override
    public void addMissingValue(float missingValue) {
        addMissingValueRange(missingValue, missingValue);
    }

    @Override
    public void addMissingValueRange(float minValue, float maxValue) {
        missingRanges.add(new float[]{minValue, maxValue});
    }

    private boolean isMissing(float value) {
        if (Float.isNaN(value)) return true;
        for (float[] range : missingRanges) {
            if (value >= range[0] && value <= range[1]) return true;
        }
        return false;
    }

    @Override
    public void addFlagSourceColumn(String flagSourceColumnId) {
        flagSourceColumnIds.add(flagSourceColumnId);
    }

    @Override
    public void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header) {
        aliases.put(alias, new DefaultTimeSeriesHeader(header));
    }

    @Override
    public void setTimeSeriesHeader(int alias) {
        currentHeader = aliases.get(alias);
        if (currentHeader == null) throw new IllegalArgumentException("No time series header alias " + alias);
    }

    @Override
    public void setTimeSeriesHeader(TimeSeriesHeader header) {
        currentHeader = new DefaultTimeSeriesHeader(header);
    }

    @Override
    public void setNewTimeSeriesHeader(TimeSeriesHeader header) {
        setTimeSeriesHeader(header);
    }

    @Override
    public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected() {
        return false;
    }

    @Override
    public boolean isCurrentTimeSeriesHeaderForAllTimesRejected() {
        return false;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
        unparsedTimeText = null;
    }

    @Override
    public void setTime(TimeZone timeZone, String pattern, String dateTimeText) {
        parseFormat = FastDateFormat.getInstance(pattern, timeZone, Locale.US, parseFormat);
        try {
            setTime(parseFormat.parseToMillis(dateTimeText));
        } catch (ParseException e) {
            time = Long.MIN_VALUE;
            unparsedTimeText = dateTimeText;
            log.warn("Time '" + dateTimeText + "' does not match the pattern " + pattern);
        }
    }

    @Override
    public void setTime(TimeZone timeZone, String datePattern, String dateText, String timePattern, String timeText) {
        setTime(timeZone, datePattern + ' ' + timePattern, dateText + ' ' + timeText);
    }

    @Override
    public void setTime(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second, int millis) {
        GregorianCalendar calendar = new GregorianCalendar(timeZone, Locale.US);
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        setTime(calendar.getTimeInMillis());
    }

    @Override
    public void setValue(float value) {
        current.value = isMissing(value) ? Float.NaN : value;
    }

    @Override
    public void setValue(char decimalSeparator, String valueText) {
        if (valueText == null) throw new IllegalArgumentException("valueText == null");
        String text = valueText.trim();
        if (missingTexts.contains(text)) {
            current.value = Float.NaN;
            return;
        }
        try {
            setValue(Float.parseFloat(decimalSeparator == ',' ? text.replace(',', '.') : text));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Value '" + valueText + "' is neither a number nor a missing value");
        }
    }

    @Override
    public void setValues(float[] values) {
        current.values = values;
    }

    @Override
    public void setCoverageValues(float[] values) {
        current.coverageValues = values;
    }

    @Override
    public void setGeometry(Geometry geometry) {
        current.geometry = geometry;
    }

    @Override
    public void setValueResolution(float valueResolution) {
        current.valueResolution = valueResolution;
    }

    @Override
    public void setDomainAxesValues(float[][] values) {
        current.domainAxesValues = values;
    }

    @Override
    public void setDomainAxesValueResolutions(float[] valueResolutions) {
        current.domainAxesValueResolutions = valueResolutions;
    }

    @Override
    public void setFlag(String flag) {
        current.flag = flag == null ? 0 : Integer.parseInt(flag.trim());
    }

    @Override
    public void setComment(String comment) {
        current.comment = comment;
    }

    @Override
    public void setSampleId(String sampleId) {
        current.sampleId = sampleId;
    }

    @Override
    public void setProperties(Properties properties) {
        current.properties = properties;
    }

    @Override
    public void setOutOfDetectionRangeFlag(OutOfDetectionRangeFlag flag) {
        current.outOfDetectionRangeFlag = flag;
    }

    @Override
    public void setColumnFlagSource(int flagSourceColumnIndex, String flagSource) {
        if (current.columnFlagSources == null) current.columnFlagSources = new String[flagSourceColumnIds.size()];
        current.columnFlagSources[flagSourceColumnIndex] = flagSource;
    }

    @Override
    public void applyCurrentFields() {
        if (currentHeader == null) throw new IllegalStateException("No time series header set");
        if (time == Long.MIN_VALUE) {
            log.warn("Event of " + currentHeader + " not stored: no time"
                    + (unparsedTimeText == null ? "" : ", '" + unparsedTimeText + "' did not parse"));
            return;
        }
        Integer index = seriesIndices.get(currentHeader);
        if (index == null) {
            index = headers.size();
            seriesIndices.put(currentHeader, index);
            headers.add(currentHeader);
            series.add(new TreeMap<>());
        }
        Event event = current.copy();
        event.values = copyWithMissings(current.values);
        event.coverageValues = copyWithMissings(current.coverageValues);
        series.get(index).put(time, event);
        contentTimes = null;
    }

    private float[] copyWithMissings(float[] values) {
        if (values == null) return null;
        float[] copy = new float[values.length];
        for (int i = 0; i < values.length; i++) copy[i] = isMissing(values[i]) ? Float.NaN : values[i];
        return copy;
    }

    // ---- TimeSeriesContent: what the serializers read ----

    private long[] contentTimes() {
        if (contentTimes == null) {
            TreeSet<Long> times = new TreeSet<>();
            for (TreeMap<Long, Event> events : series) times.addAll(events.keySet());
            contentTimes = new long[times.size()];
            int i = 0;
            for (long t : times) contentTimes[i++] = t;
        }
        return contentTimes;
    }

    /** The event of the current series at the current content time, null when there is none. */
    private Event event() {
        return contentTimeIndex < contentTimes().length ? series.get(seriesIndex).get(getTime()) : null;
    }

    private boolean isUnreliable(Event event) {
        return unreliablesAsMissings && event.flag >= 6 && event.flag <= 8;
    }

    @Override
    public Period getContentPeriod() {
        long[] times = contentTimes();
        return times.length == 0 ? Period.ANY_TIME : new Period(times[0], times[times.length - 1]);
    }

    @Override
    public int getTimeSeriesCount() {
        return series.size();
    }

    @Override
    public void setTimeSeriesIndex(int index) {
        seriesIndex = index;
    }

    @Override
    public TimeSeriesHeader getTimeSeriesHeader() {
        return headers.get(seriesIndex);
    }

    @Override
    public boolean isTimeSeriesEmpty() {
        return series.get(seriesIndex).isEmpty();
    }

    @Override
    public int getContentTimeCount() {
        return contentTimes().length;
    }

    @Override
    public void setContentTimeIndex(int index) {
        contentTimeIndex = index;
    }

    @Override
    public long getTime() {
        return contentTimes()[contentTimeIndex];
    }

    @Override
    public String getTime(TimeZone timeZone, String pattern) {
        timeFormat = FastDateFormat.getInstance(pattern, timeZone, Locale.US, timeFormat);
        return timeFormat.format(getTime());
    }

    @Override
    public boolean isTimeAvailable() {
        return event() != null;
    }

    @Override
    public boolean isValueMissing() {
        Event event = event();
        return event == null || Float.isNaN(event.value) || isUnreliable(event);
    }

    @Override
    public String getValue(char decimalSeparator) {
        return isValueMissing() ? getDefaultMissingValue(decimalSeparator) : text(event().value, decimalSeparator);
    }

    @Override
    public void readValues(float[] buffer) {
        Event event = event();
        float[] values = event == null ? null : event.array();
        Arrays.fill(buffer, missingValue);
        if (values == null || isUnreliable(event)) return;
        for (int i = 0, n = Math.min(buffer.length, values.length); i < n; i++) {
            if (!Float.isNaN(values[i])) buffer[i] = values[i];
        }
    }

    @Override
    public float getValueResolution() {
        Event event = event();
        return event == null ? Float.NaN : event.valueResolution;
    }

    @Override
    public int getFlag() {
        Event event = event();
        return event == null ? 0 : event.flag;
    }

    @Override
    public String getStringFlag() {
        return Integer.toString(getFlag());
    }

    @Override
    public float getDefaultMissingValue() {
        return missingValue;
    }

    @Override
    public String getDefaultMissingValue(char decimalSeparator) {
        return decimalSeparator == ',' ? missingValueText.replace('.', ',') : missingValueText;
    }

    @Override
    public void setMissingValue(String missingValue) {
        missingValueText = missingValue;
    }

    @Override
    public void setMissingValue(float missingValue) {
        this.missingValue = missingValue;
        missingValueText = text(missingValue, '.');
    }

    @Override
    public void setUnreliablesAsMissings(boolean unreliablesAsMissings) {
        this.unreliablesAsMissings = unreliablesAsMissings;
    }

    @Override
    public void setRequireEnsembleMemberIndices(boolean requireEnsembleMemberIndices) {
        // every stored series keeps the ensemble member of its header; nothing to require
    }

    /** The domain axes of the event at the current time, else of the first event of the series that has them. */
    private float[][] domainAxesValues() {
        Event event = event();
        if (event != null && event.domainAxesValues != null) return event.domainAxesValues;
        for (Event e : series.get(seriesIndex).values()) {
            if (e.domainAxesValues != null) return e.domainAxesValues;
        }
        return new float[0][];
    }

    @Override
    public int getDomainAxisValueCount(int domainIndex) {
        float[][] axes = domainAxesValues();
        return domainIndex < axes.length ? axes[domainIndex].length : 0;
    }

    @Override
    public void readDomainAxisValues(int domainIndex, float[] buffer) {
        float[] axis = domainAxesValues()[domainIndex];
        System.arraycopy(axis, 0, buffer, 0, Math.min(axis.length, buffer.length));
    }

    // ---- text ----

    /** The value as plain text (no exponent), with the decimal separator. */
    private static String text(float value, char decimalSeparator) {
        String s = Float.toString(value);
        if (s.indexOf('E') != -1) s = new BigDecimal(s).stripTrailingZeros().toPlainString();
        return decimalSeparator == ',' ? s.replace('.', ',') : s;
    }

    private static String text(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return Double.toString(value);
        return new BigDecimal(value).round(MathContext.DECIMAL32).stripTrailingZeros().toPlainString();
    }

    private static String text(Geometry geometry) {
        String first = text(geometry.getY(0)) + ',' + text(geometry.getX(0));
        return geometry.size() == 1 ? first : geometry.getRows() + "x" + geometry.getCols() + '(' + first + ')';
    }

    /**
     * Every series as text: a header line with the parts that are set, then one line per event: the time in the
     * default time zone, the value (NaN when missing; more than 12 values as count, min, max and number missing),
     * and the flag and comment when set.
     */
    public String format() {
        timeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", defaultTimeZone, Locale.US, timeFormat);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < series.size(); i++) {
            TimeSeriesHeader header = headers.get(i);
            TreeMap<Long, Event> events = series.get(i);
            StringBuilder line = new StringBuilder();
            if (header.getLocationId() != null) line.append(" location=").append(header.getLocationId());
            if (header.getParameterId() != null) line.append(" parameter=").append(header.getParameterId());
            if (header.getUnit() != null) line.append(" unit=").append(header.getUnit());
            if (header.getQualifierCount() > 0) {
                line.append(" qualifiers=[");
                for (int j = 0; j < header.getQualifierCount(); j++) line.append(j == 0 ? "" : ",").append(header.getQualifierId(j));
                line.append(']');
            }
            if (header.getForecastTime() != Long.MIN_VALUE) line.append(" forecastTime=").append(timeFormat.format(header.getForecastTime()));
            if (header.getEnsembleMemberId() != null) line.append(" member=").append(header.getEnsembleMemberId());
            Geometry geometry = header.getGeometry();
            for (Event e : events.values()) {
                if (geometry == null) geometry = e.geometry;
            }
            if (geometry != null) line.append(" geometry=").append(text(geometry));
            sb.append(line.length() == 0 ? "" : line.substring(1)).append('\n');

            for (Map.Entry<Long, Event> entry : events.entrySet()) {
                Event e = entry.getValue();
                sb.append(timeFormat.format(entry.getKey())).append(' ');
                float[] values = e.array();
                if (values == null) {
                    sb.append(text(e.value, '.'));
                } else if (values.length <= 12) {
                    sb.append('[');
                    for (int j = 0; j < values.length; j++) sb.append(j == 0 ? "" : ",").append(text(values[j], '.'));
                    sb.append(']');
                } else {
                    float min = Float.NaN;
                    float max = Float.NaN;
                    int missing = 0;
                    for (float v : values) {
                        if (Float.isNaN(v)) missing++;
                        else {
                            if (!(v >= min)) min = v;
                            if (!(v <= max)) max = v;
                        }
                    }
                    sb.append("count=").append(values.length).append(" min=").append(text(min, '.'))
                            .append(" max=").append(text(max, '.')).append(" missing=").append(missing);
                }
                if (e.flag != 0) sb.append(" flag=").append(e.flag);
                if (e.comment != null) sb.append(" comment=").append(e.comment);
                if (e.outOfDetectionRangeFlag != null && e.outOfDetectionRangeFlag != OutOfDetectionRangeFlag.INSIDE_DETECTION_RANGE)
                    sb.append(' ').append(e.outOfDetectionRangeFlag);
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
