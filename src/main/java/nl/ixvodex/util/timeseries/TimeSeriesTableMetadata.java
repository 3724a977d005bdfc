package nl.ixvodex.util.timeseries;

import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.Factory;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TimeZoneUtils;

/**
 * The layout of a table of time series (e.g. a CSV file): per column its type, name, date/time pattern and the
 * location, parameter and unit of its values. The column indices of each kind are derived from the column types,
 * -1 when the table has no column of that kind.
 */
public class TimeSeriesTableMetadata {

    /**
     * The kind of a column.
     */
    public enum ColumnType {
        /** Date and time in one column, pattern required. */
        DATE_TIME,
        /** Date only, pattern required; combined with a TIME column when there is one. */
        DATE,
        /** Time of day only, pattern required; parsed in GMT and added to the DATE column. */
        TIME,
        /** A value; the column's location, parameter and unit ids, when given, override those of the row. */
        VALUE,
        LOCATION_ID,
        PARAMETER_ID,
        UNIT,
        /** A qualifier id; there may be several. */
        QUALIFIER,
        FLAG,
        /** A flag source; there may be several, each identified by its column name. */
        FLAG_SOURCE,
        COMMENT,
        SAMPLE_ID,
        /** A property whose key is the column name; there may be several. */
        PROPERTY,
        FORECAST_DATE_TIME,
        FORECAST_DATE,
        FORECAST_TIME,
        /** A column that is not read. */
        IGNORE
    }

    private final ColumnType[] columnTypes;
    private final String[] columnNames;
    private final String[] columnPatterns;
    private final String[] locationIds;
    private final String[] parameterIds;
    private final String[] unitIds;

    private final int dateTimeColumnIndex;
    private final int dateColumnIndex;
    private final int timeColumnIndex;
    private final int locationIdColumnIndex;
    private final int parameterIdColumnIndex;
    private final int unitColumnIndex;
    private final int flagColumnIndex;
    private final int commentColumnIndex;
    private final int sampleIdColumnIndex;
    private final int forecastDateTimeColumnIndex;
    private final int forecastDateColumnIndex;
    private final int forecastTimeColumnIndex;
    private final boolean hasValueColumn;
    private final int[] qualifierColumnIndices;
    private final int[] flagSourceColumnIndices;
    private final int[] propertyColumnIndices;

    /**
     * All arrays are indexed by column; apart from columnTypes they may be null (nothing given). The arguments from
     * valueFactories on are accepted but not used.
     */
    public TimeSeriesTableMetadata(String name, ColumnType[] columnTypes, String[] columnNames, String[] columnPatterns,
                                   String[] locationIds, String[] parameterIds, String[] unitIds,
                                   Factory<?>[] valueFactories, int[] locationColumns, int[] unitColumns,
                                   String[] timeZones, String[] timeColumns, String[] firstLineParsers,
                                   String[] columnOptions) {
        if (columnTypes == null) throw new IllegalArgumentException("columnTypes == null");
        this.columnTypes = columnTypes;
        this.columnNames = columnNames;
        this.columnPatterns = columnPatterns;
        this.locationIds = locationIds;
        this.parameterIds = parameterIds;
        this.unitIds = unitIds;

        dateTimeColumnIndex = indexOf(ColumnType.DATE_TIME);
        dateColumnIndex = indexOf(ColumnType.DATE);
        timeColumnIndex = indexOf(ColumnType.TIME);
        locationIdColumnIndex = indexOf(ColumnType.LOCATION_ID);
        parameterIdColumnIndex = indexOf(ColumnType.PARAMETER_ID);
        unitColumnIndex = indexOf(ColumnType.UNIT);
        flagColumnIndex = indexOf(ColumnType.FLAG);
        commentColumnIndex = indexOf(ColumnType.COMMENT);
        sampleIdColumnIndex = indexOf(ColumnType.SAMPLE_ID);
        forecastDateTimeColumnIndex = indexOf(ColumnType.FORECAST_DATE_TIME);
        forecastDateColumnIndex = indexOf(ColumnType.FORECAST_DATE);
        forecastTimeColumnIndex = indexOf(ColumnType.FORECAST_TIME);
        hasValueColumn = indexOf(ColumnType.VALUE) != -1;
        qualifierColumnIndices = indicesOf(ColumnType.QUALIFIER);
        flagSourceColumnIndices = indicesOf(ColumnType.FLAG_SOURCE);
        propertyColumnIndices = indicesOf(ColumnType.PROPERTY);
    }

    private int indexOf(ColumnType type) {
        for (int i = 0; i < columnTypes.length; i++) {
            if (columnTypes[i] == type) return i;
        }
        return -1;
    }

    private int[] indicesOf(ColumnType type) {
        int count = 0;
        for (ColumnType t : columnTypes) {
            if (t == type) count++;
        }
        int[] res = new int[count];
        for (int i = 0, j = 0; i < columnTypes.length; i++) {
            if (columnTypes[i] == type) res[j++] = i;
        }
        return res;
    }

    private static String get(String[] array, int columnIndex) {
        return array == null ? null : array[columnIndex];
    }

    public int getColumnCount() {
        return columnTypes.length;
    }

    public ColumnType getColumnType(int columnIndex) {
        return columnTypes[columnIndex];
    }

    /** True when column names are given: the first line of the table then holds the column names. */
    public boolean containsColumnNames() {
        if (columnNames == null) return false;
        for (String columnName : columnNames) {
            if (columnName != null) return true;
        }
        return false;
    }

    /** The column name, "" when none is given (never null). */
    public String getColumnName(int columnIndex) {
        String res = get(columnNames, columnIndex);
        return res == null ? "" : res;
    }

    /** The date/time pattern, null when none. */
    public String getColumnPattern(int columnIndex) {
        return get(columnPatterns, columnIndex);
    }

    /** Null when the column gives no location id. */
    public String getColumnLocationId(int columnIndex) {
        return get(locationIds, columnIndex);
    }

    /** Null when the column gives no parameter id. */
    public String getColumnParameterId(int columnIndex) {
        return get(parameterIds, columnIndex);
    }

    /** Null when the column gives no unit. */
    public String getColumnUnit(int columnIndex) {
        return get(unitIds, columnIndex);
    }

    /** Always -1: no column has a time offset. */
    public int getColumnTime(int columnIndex) {
        return -1;
    }

    /** Always 0: no column has a day of month. */
    public int getColumnDayOfMonth(int columnIndex) {
        return 0;
    }

    /** Always 0: no column has a time offset. */
    public int getColumnMaxTime() {
        return 0;
    }

    /** Always 0: no column has a day of month. */
    public int getColumnMaxDayOfMonth() {
        return 0;
    }

    /** Always "": qualifier ids are taken as they are. */
    public String getColumnQualifierPrefix(int columnIndex) {
        return "";
    }

    /** The column name. */
    public String getColumnPropertyKey(int columnIndex) {
        return getColumnName(columnIndex);
    }

    /** The column name. */
    public String getFlagSourceColumnId(int columnIndex) {
        return getColumnName(columnIndex);
    }

    /**
     * Per column a format of its pattern in the time zone, in TimeZoneUtils.GMT for time-of-day columns (TIME,
     * FORECAST_TIME), so that date and time millis add up; null for columns without a pattern.
     */
    public FastDateFormat[] createDateTimeFormats(TimeZone timeZone) {
        if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
        FastDateFormat[] res = new FastDateFormat[columnTypes.length];
        for (int i = 0; i < res.length; i++) {
            String pattern = getColumnPattern(i);
            if (pattern == null) continue;
            boolean timeOnly = columnTypes[i] == ColumnType.TIME || columnTypes[i] == ColumnType.FORECAST_TIME;
            res[i] = FastDateFormat.getInstance(pattern, timeOnly ? TimeZoneUtils.GMT : timeZone, Locale.US, null);
        }
        return res;
    }

    public boolean hasValueColumn() {
        return hasValueColumn;
    }

    public boolean hasCommentColumn() {
        return commentColumnIndex != -1;
    }

    public int getDateTimeColumnIndex() {
        return dateTimeColumnIndex;
    }

    public int getDateColumnIndex() {
        return dateColumnIndex;
    }

    public int getTimeColumnIndex() {
        return timeColumnIndex;
    }

    public int getLocationIdColumnIndex() {
        return locationIdColumnIndex;
    }

    public int getParameterIdColumnIndex() {
        return parameterIdColumnIndex;
    }

    public int getUnitColumnIndex() {
        return unitColumnIndex;
    }

    public int getFlagColumnIndex() {
        return flagColumnIndex;
    }

    public int getCommentColumnIndex() {
        return commentColumnIndex;
    }

    public int getSampleIdColumnIndex() {
        return sampleIdColumnIndex;
    }

    public int getForecastDateTimeColumnIndex() {
        return forecastDateTimeColumnIndex;
    }

    public int getForecastDateColumnIndex() {
        return forecastDateColumnIndex;
    }

    public int getForecastTimeColumnIndex() {
        return forecastTimeColumnIndex;
    }

    public int getQualifierColumnCount() {
        return qualifierColumnIndices.length;
    }

    /** The column index of the i-th qualifier column. */
    public int getQualifierColumnIndex(int i) {
        return qualifierColumnIndices[i];
    }

    public int getFlagSourceColumnCount() {
        return flagSourceColumnIndices.length;
    }

    /** The column index of the i-th flag source column. */
    public int getFlagSourceColumnIndex(int i) {
        return flagSourceColumnIndices[i];
    }

    public int getPropertyColumnCount() {
        return propertyColumnIndices.length;
    }

    /** The column index of the i-th property column. */
    public int getPropertyColumnIndex(int i) {
        return propertyColumnIndices[i];
    }
}
