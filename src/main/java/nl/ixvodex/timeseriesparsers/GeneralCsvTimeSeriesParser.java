/*
 * Reads delimited text rows of time series data and passes each row's time, annotations and
 * numeric values to a TimeSeriesContentHandler, guided by a TimeSeriesTableMetadata that says
 * which column holds what. parse(LineReader) checks the metadata and detects the column separator
 * from the first line. It then maps each configured column to its position in the row and, for
 * every row, sets the row-level fields before emitting one item per value column. parse(URL) opens
 * the URL and feeds its content to a fresh parser that has the same metadata and skip setting.
 * setTimeSeriesTableMetadata must be called before either parse method, and the header, builder
 * and calendar fields are reused for every row of a parse call.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.OutOfDetectionRangeFlag;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadata;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadataConsumer;

import org.apache.log4j.Logger;

public class GeneralCsvTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>, TextParser<TimeSeriesContentHandler>, TimeSeriesTableMetadataConsumer {

	private static final Logger log = Logger.getLogger(GeneralCsvTimeSeriesParser.class);

	/**
	 * Stays null until setTimeSeriesTableMetadata is called; while it is null, parse(LineReader)
	 * throws IllegalStateException.
	 */
	private TimeSeriesTableMetadata tableMetadata = null;
	/**
	 * Created anew by each parse call in the handler's default time zone; only getMaxDayOfMonth
	 * reads it.
	 */
	private Calendar calendar = null;
	/**
	 * Cleared and refilled for each row by parseProperties.
	 */
	private final Properties.Builder builder = new Properties.Builder();
	/**
	 * Cleared at the start of each parse call. Its location, parameter and unit are then
	 * overwritten per value column, and its qualifier ids are overwritten per row.
	 */
	private final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
	/**
	 * Recomputed by each parse call: true when the metadata has a comment column but no value
	 * column, so the comment column itself is emitted with a NaN value.
	 */
	private boolean setCommentUsingValueColumn = false;
	/**
	 * When true, value cells that contain no digit are skipped instead of being passed to the
	 * handler.
	 */
	private boolean skipAlphanumericValues = true;

	/**
	 * Rejects null, so a parser that has been given metadata always keeps non-null metadata.
	 */
	public void setTimeSeriesTableMetadata(final TimeSeriesTableMetadata tableMetadata) {
		if (tableMetadata == null) throw new IllegalArgumentException("tableMetadata == null");
		this.tableMetadata = tableMetadata;
	}

	/**
	 * Parses all rows of the reader. A row whose own time cell is blank or unparsable is skipped
	 * entirely, and an empty input only logs a message.
	 */
	@Override
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {
		if (reader == null) throw new IllegalArgumentException("reader == null");
		if (contentHandler == null) throw new IllegalArgumentException("contentHandler == null");
		if (tableMetadata == null) throw new IllegalStateException("first call setTimeSeriesTableMetadata");

		calendar = new GregorianCalendar(contentHandler.getDefaultTimeZone());

		reader.setCommentLinePrefix('#');
		reader.setSkipEmptyLines(true);

		final TimeSeriesTableMetadata tableMetadata = this.tableMetadata;

		if (!tableMetadata.hasValueColumn() && tableMetadata.hasCommentColumn()) setCommentUsingValueColumn = true;
		else setCommentUsingValueColumn = false;

		// The per-column time and day offsets below are added as fixed millisecond amounts, so a
		// time zone with daylight saving time is accepted only when no column uses such offsets.
		boolean daylightSavingTimeAllowed = tableMetadata.getColumnMaxTime() == 0 && tableMetadata.getColumnMaxDayOfMonth() == 0;
		if (contentHandler.getDefaultTimeZone().useDaylightTime() && !daylightSavingTimeAllowed)
			throw new UnsupportedOperationException("Time zone with daylight saving time not supported");

		// TODO also add check for combination date and time
		if (tableMetadata.getDateTimeColumnIndex() != -1 && tableMetadata.getColumnPattern(tableMetadata.getDateTimeColumnIndex()) == null)
			throw new IllegalArgumentException("Date time pattern missing for date time column in table meta data configuration");
		// Each of these checks is needed because the date-time parsers index formats by this
		// column and need a pattern there.
		if (tableMetadata.getDateColumnIndex() != -1 && tableMetadata.getColumnPattern(tableMetadata.getDateColumnIndex()) == null)
			throw new IllegalArgumentException("Date pattern missing for date column in table meta data configuration");
		if (tableMetadata.getTimeColumnIndex() != -1 && tableMetadata.getColumnPattern(tableMetadata.getTimeColumnIndex()) == null)
			throw new IllegalArgumentException("Time pattern missing for time column in table meta data configuration");

		// The returned array is indexed by metadata column index, e.g. formats[dateColumnIndex].
		final FastDateFormat[] dateFormats = tableMetadata.createDateTimeFormats(contentHandler.getDefaultTimeZone());

		// Clearing here keeps qualifiers or ids left over from an earlier parse call out of this
		// one.
		header.clear();

		// Activate speed alias only if there are no columns for locationId, parameterId, unit, forecast time or qualifiers
		boolean useHighSpeedAlias = tableMetadata.getLocationIdColumnIndex() == -1
			&& tableMetadata.getParameterIdColumnIndex() == -1
			&& tableMetadata.getForecastDateTimeColumnIndex() == -1
			&& tableMetadata.getForecastDateColumnIndex() == -1
			&& tableMetadata.getQualifierColumnCount() == 0
			&& tableMetadata.getUnitColumnIndex() == -1;
		// When no column can change location, parameter, unit, forecast time or qualifiers per
		// row, each value column's header is fixed. It is registered once as an alias keyed by the
		// metadata column index, and the row loop then only selects it with
		// setTimeSeriesHeader(i).
		if (useHighSpeedAlias) {
			final int n = tableMetadata.getColumnCount();
			for (int i = 0; i < n; i++) {
				if (tableMetadata.getColumnType(i) != TimeSeriesTableMetadata.ColumnType.VALUE && !(setCommentUsingValueColumn && tableMetadata.getColumnType(i) == TimeSeriesTableMetadata.ColumnType.COMMENT)) continue;
				header.setLocationId(tableMetadata.getColumnLocationId(i));
				header.setParameterId(tableMetadata.getColumnParameterId(i));
				header.setUnit(tableMetadata.getColumnUnit(i));
				contentHandler.createTimeSeriesHeaderAlias(i, header);
			}
		}

		// Register flag source columns
		createColumnFlagSources(contentHandler, tableMetadata);

		// Read first 1000 bytes, assume that header fits in 1000 bytes
		String headerLine;
		// With column names, the first line is consumed as the header. Otherwise it is only peeked
		// with mark/reset for separator detection and is then read again as data.
		if (tableMetadata.containsColumnNames()) {
			headerLine = reader.readLine();
		} else {
			reader.mark(1000);
			headerLine = reader.readLine();
			reader.reset();
		}

		// Check for empty file
		if (headerLine == null) {
			// An empty input sends no times or values to the handler.
			log.info(virtualFileName + " is empty");
			return;
		}

		char columnSeparatorChar;
		char decimalSeparator;

		// The separator is chosen by priority: ';' first, then tab, then ','. For ';' and tab the
		// decimal separator stays 0 (unknown) and is inferred later from the values. A
		// comma-separated file must use '.', so a line "date;value" gives ';' with the decimal
		// separator undecided.
		if (headerLine.indexOf(';') > -1) {
			columnSeparatorChar = ';';
			decimalSeparator = 0;
		} else if (headerLine.indexOf('\t') > -1) {
			columnSeparatorChar = '\t';
			decimalSeparator = 0;
		} else {
			columnSeparatorChar = ',';
			decimalSeparator = '.';
		}

		final int columnCount;
		final int[] columnIndexMap;
		// columnIndexMap maps a metadata column index to its position in the split row. With
		// header names "value;date" and metadata columns [date, value], the map is [1, 0]. Without
		// names it is the identity 0..columnCount-1.
		if (tableMetadata.containsColumnNames()) {
			final String[] columnNames = TextUtils.split(headerLine, columnSeparatorChar, '"');
			columnCount = columnNames.length;
			columnIndexMap = getColumnIndexMap(columnNames);
		} else {
			columnCount = tableMetadata.getColumnCount();
			columnIndexMap = IntArrayUtils.create(0, columnCount - 1);
		}

		// The same buffer is refilled for every row and handed to the header by parseQualifiers.
		final String[] qualifierIdsBuffer = tableMetadata.getQualifierColumnCount() == 0 ? StringArrayUtils.EMPTY_ARRAY : new String[tableMetadata.getQualifierColumnCount()];

		// Sized to the file's column count, or to the metadata column count when there is no
		// header line; the reader refills it for each row.
		final String[] line = new String[columnCount];
		while (reader.readLine(columnSeparatorChar, '"', line) != -1) {
			long time = parseDateTime(line, columnIndexMap, dateFormats);
			// Long.MIN_VALUE marks a blank or unparsable time cell.
			if (time == Long.MIN_VALUE) continue;
			// Set to Long.MIN_VALUE when the metadata has no forecast date or date-time column.
			header.setForecastTime(parseForecastTime(line, columnIndexMap, dateFormats));
			int maxDayOfMonth = getMaxDayOfMonth(time);

			contentHandler.setTime(time);
			// Comment and flag are null when the column is not configured or the cell is blank
			// after trimming.
			contentHandler.setComment(getString(line, columnIndexMap, tableMetadata.getCommentColumnIndex(), null));
			contentHandler.setFlag(getString(line, columnIndexMap, tableMetadata.getFlagColumnIndex(), null));

			// These per-row values are fallbacks, used only for value columns without their own
			// configured id or unit.
			final String columnLocationId = getString(line, columnIndexMap, tableMetadata.getLocationIdColumnIndex(), null);
			final String columnParameterId = getString(line, columnIndexMap, tableMetadata.getParameterIdColumnIndex(), null);
			final String columnUnit = getString(line, columnIndexMap, tableMetadata.getUnitColumnIndex(), null);

			parseQualifiers(tableMetadata, columnIndexMap, qualifierIdsBuffer, line);
			parseProperties(contentHandler, tableMetadata, columnIndexMap, line);
			parseFlagSourceColumns(contentHandler, tableMetadata, columnIndexMap, line);

			contentHandler.setSampleId(getString(line, columnIndexMap, tableMetadata.getSampleIdColumnIndex(), null));

			// Read value column(s)
			final int n = tableMetadata.getColumnCount();
			// The loop runs over metadata columns, not file columns, and emits only value columns,
			// or the comment column when in comment mode.
			for (int i = 0; i < n; i++) {
				if (tableMetadata.getColumnType(i) != TimeSeriesTableMetadata.ColumnType.VALUE && !(setCommentUsingValueColumn && tableMetadata.getColumnType(i) == TimeSeriesTableMetadata.ColumnType.COMMENT)) continue;

				if (useHighSpeedAlias) {
					contentHandler.setTimeSeriesHeader(i);
				} else {
					// A column's own configured id takes precedence over the row's id column.
					final String locationId = TextUtils.defaultIfNull(tableMetadata.getColumnLocationId(i), columnLocationId);
					final String parameterId = TextUtils.defaultIfNull(tableMetadata.getColumnParameterId(i), columnParameterId);
					final String unit = TextUtils.defaultIfNull(tableMetadata.getColumnUnit(i), columnUnit);

					header.setLocationId(locationId);
					header.setParameterId(parameterId);
					header.setUnit(unit);
					contentHandler.setTimeSeriesHeader(header);
				}

				// A column time other than -1 is a millisecond offset added to the row time.
				final int columnTime = tableMetadata.getColumnTime(i);
				if (columnTime != -1) contentHandler.setTime(time + columnTime);

				// A day below 1 keeps the current time. A day past the month's last day is
				// skipped, such as day 31 in a 30-day month. Otherwise the time becomes the row
				// time plus whole days, so day 3 adds 3 * 86400000 = 259200000 ms.
				final int dayOfMonth = tableMetadata.getColumnDayOfMonth(i);
				if (dayOfMonth < 1) {
					// Do nothing
				} else if (dayOfMonth > maxDayOfMonth) {
					continue;
				} else {
					contentHandler.setTime(time + dayOfMonth * 86400000L);
				}

				// Rows the handler rejects for this header and time produce no item for this
				// column.
				if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) continue;

				String s = line[columnIndexMap[i]];

				// Set decimal separator
				if (decimalSeparator == 0) {
					if (s.indexOf(',') != -1) decimalSeparator = ',';
					else if (s.indexOf('.') != -1) decimalSeparator = '.';
				}

				// In comment mode the cell text becomes the comment of an item whose value is NaN.
				if (setCommentUsingValueColumn) {
					contentHandler.setValue(Float.NaN);
					contentHandler.setComment(s);
					contentHandler.applyCurrentFields();
				} else if(tableMetadata.getColumnType(i) == TimeSeriesTableMetadata.ColumnType.VALUE){
					// With skipping on, a cell without any digit is ignored; with it off, every
					// cell is passed on, including blank ones.
					if (!skipAlphanumericValues || TextUtils.containsDigit(s)) {
						OutOfDetectionRangeFlag outOfDetectionRangeFlag;
						// A leading '<' or '>' marks the value as outside the detection range and
						// is stripped, so "<0.5" gives BELOW_DETECTION_RANGE with the text "0.5".
						if (s.startsWith("<")) {
							outOfDetectionRangeFlag = OutOfDetectionRangeFlag.BELOW_DETECTION_RANGE;
							s = s.substring(1);
						} else if (s.startsWith(">")) {
							outOfDetectionRangeFlag = OutOfDetectionRangeFlag.ABOVE_DETECTION_RANGE;
							s = s.substring(1);
						} else {
							outOfDetectionRangeFlag = OutOfDetectionRangeFlag.INSIDE_DETECTION_RANGE;
						}
						contentHandler.setOutOfDetectionRangeFlag(outOfDetectionRangeFlag);

						// The separator can still be 0 here when no cell so far contained ',' or
						// '.', e.g. "12".
						contentHandler.setValue(decimalSeparator, s);
						contentHandler.applyCurrentFields();
					}
				}
			}
		}

	}

	/**
	 * Registers each flag source column id with the handler in metadata order.
	 * parseFlagSourceColumns later fills the same positions i for each row.
	 */
	private static void createColumnFlagSources(final TimeSeriesContentHandler contentHandler, final TimeSeriesTableMetadata tableMetadata) {
		final int n = tableMetadata.getFlagSourceColumnCount();
		for (int i = 0; i < n; i++) {
			final int flagSourceColumnIndex = tableMetadata.getFlagSourceColumnIndex(i);
			contentHandler.addFlagSourceColumn(tableMetadata.getFlagSourceColumnId(flagSourceColumnIndex));
		}
	}

	/**
	 * Each qualifier id is the column's configured prefix joined to the cell text, so a prefix "q"
	 * and a cell "x" give "qx". A blank cell gives a null entry.
	 */
	private void parseQualifiers(final TimeSeriesTableMetadata tableMetadata, final int[] columnIndexMap, final String[] qualifierIds, final String[] line) {
		// Parse time series qualifiers
		if (tableMetadata.getQualifierColumnCount() == 0) return;

		final int n = tableMetadata.getQualifierColumnCount();
		for (int i = 0; i < n; i++) {
			final String string = getString(line, columnIndexMap, tableMetadata.getQualifierColumnIndex(i), null);
			qualifierIds[i] = string == null ? null : tableMetadata.getColumnQualifierPrefix(tableMetadata.getQualifierColumnIndex(i)) + string;
		}
		header.setQualifierIds(qualifierIds);
	}

	/**
	 * The handler's properties are set only when property columns exist. Blank cells are left out
	 * of the built properties instead of being stored empty.
	 */
	private void parseProperties(final TimeSeriesContentHandler contentHandler, final TimeSeriesTableMetadata tableMetadata, final int[] columnIndexMap, final String[]
		line) {
		if (tableMetadata.getPropertyColumnCount() == 0) return;

		builder.clear();
		final int n = tableMetadata.getPropertyColumnCount();
		for (int i = 0; i < n; i++) {
			final String propertyValue = getString(line, columnIndexMap, tableMetadata.getPropertyColumnIndex(i), null);
			if (propertyValue != null)
				builder.addString(tableMetadata.getColumnPropertyKey(tableMetadata.getPropertyColumnIndex(i)), propertyValue);
		}

		contentHandler.setProperties(builder.build());
	}

	/**
	 * Passes each flag source cell to the handler by its position in the metadata, or null when
	 * the cell is blank.
	 */
	private static void parseFlagSourceColumns(final TimeSeriesContentHandler contentHandler, final TimeSeriesTableMetadata tableMetadata, final int[] columnIndexMap, final
	String[] line) {
		if (tableMetadata.getFlagSourceColumnCount() == 0) return;

		final int n = tableMetadata.getFlagSourceColumnCount();
		for (int i = 0; i < n; i++) {
			final String customFlagSource = getString(line, columnIndexMap, tableMetadata.getFlagSourceColumnIndex(i), null);
			contentHandler.setColumnFlagSource(i, customFlagSource);
		}
	}

	/**
	 * Trims and uppercases the header names in place so they match the metadata names
	 * case-insensitively. A configured column that is absent aborts the parse with an IOException,
	 * while extra file columns are ignored.
	 */
	private int[] getColumnIndexMap(final String[] columnNames) throws IOException {
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = columnNames[i].trim().toUpperCase();
		}
		final int[] res = new int[tableMetadata.getColumnCount()];
		for (int i = 0; i < res.length; i++) {
			final int index = StringArrayUtils.indexOf(columnNames, tableMetadata.getColumnName(i).toUpperCase());
			if (index == -1) throw new IOException(tableMetadata.getColumnName(i) + " column missing");
			res[i] = index;
		}
		return res;
	}

	/**
	 * A configured maximum of 28 or less fits every month, so it is returned without calendar
	 * work. Otherwise the time is taken as the first of its month, and adding a month and then
	 * subtracting a day gives the last day: 1 Feb in a non-leap year becomes 1 Mar, then 28 Feb,
	 * returning 28.
	 */
	private int getMaxDayOfMonth(final long startOfMonth) {
		if (tableMetadata.getColumnMaxDayOfMonth() <= 28) return tableMetadata.getColumnMaxDayOfMonth();
		calendar.setTimeInMillis(startOfMonth);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns the default when the column is not configured (-1) or the trimmed cell is empty.
	 */
	private static String getString(final String[] line, final int[] columnIndexMap, final int columnIndex, final String defaultString) {
		if (columnIndex == -1) return defaultString;
		final String res = TextUtils.trimToNull(line[columnIndexMap[columnIndex]]);
		if (res == null) return defaultString;
		return res;
	}

	private long parseDateTime(final String[] line, final int[] columnIndexMap, final FastDateFormat[] formats) {

		final int dateTimeColumn = tableMetadata.getDateTimeColumnIndex();
		final int dateColumn = tableMetadata.getDateColumnIndex();
		final int timeColumn = tableMetadata.getTimeColumnIndex();

		return parseDateTime(line, columnIndexMap, dateTimeColumn, dateColumn, timeColumn, formats);
	}

	/**
	 * Returns Long.MIN_VALUE when neither a forecast date-time nor a forecast date column is
	 * configured, so the forecast time is unset.
	 */
	private long parseForecastTime(final String[] line, final int[] columnIndexMap, final FastDateFormat[] formats) {
		final int dateTimeColumn = tableMetadata.getForecastDateTimeColumnIndex();
		final int dateColumn = tableMetadata.getForecastDateColumnIndex();
		final int timeColumn = tableMetadata.getForecastTimeColumnIndex();

		if (dateTimeColumn == -1 && dateColumn == -1) return Long.MIN_VALUE;

		return parseDateTime(line, columnIndexMap, dateTimeColumn, dateColumn, timeColumn, formats);
	}

	/**
	 * A date-time column takes precedence. Without one, the date column is used alone when no time
	 * column exists, or combined with the time column.
	 */
	private static long parseDateTime(final String[] line, final int[] columnIndexMap, final int dateTimeColumnIndex, final int dateColumnIndex, final int timeColumnIndex,
									  final FastDateFormat[] formats) {
		if (dateTimeColumnIndex != -1)
			return parseDateTime(line, columnIndexMap, dateTimeColumnIndex, formats[dateTimeColumnIndex]);
		else if (timeColumnIndex == -1) return parseDateTime(line, columnIndexMap, dateColumnIndex, formats[dateColumnIndex]);
		else {
			return parseDateTime(line, columnIndexMap, dateColumnIndex, timeColumnIndex, formats[dateColumnIndex], formats[timeColumnIndex]);
		}
	}

	/**
	 * Both a blank cell and a parse failure give Long.MIN_VALUE; only the failure is logged.
	 */
	private static long parseDateTime(final String[] line, final int[] columnIndexMap, final int columnIndex, final FastDateFormat dateFormat) {
		final String text = TextUtils.trimToNull(line[columnIndexMap[columnIndex]]);
		if (text == null) return Long.MIN_VALUE;

		try {
			return dateFormat.parseToMillis(text);
		} catch (ParseException e) {
			log.warn("Can not parse :" + text);
			return Long.MIN_VALUE;
		}
	}

	/**
	 * The time format is expected in GMT, so the parsed time is the millisecond offset from
	 * midnight added to the date: "01:30" adds 5400000 ms. A blank time cell returns the date
	 * alone.
	 */
	private static long parseDateTime(final String[] line, final int[] columnIndexMap, final int dateColumnIndex, final int timeColumnIndex, final FastDateFormat dateFormat, final FastDateFormat timeFormat) {
		final String dateText = TextUtils.trimToNull(line[columnIndexMap[dateColumnIndex]]);
		if (dateText == null) return Long.MIN_VALUE;

		final long date;
		try {
			date = dateFormat.parseToMillis(dateText);
		} catch (ParseException e) {
			log.warn("Can not parse :" + dateText + " with format " + dateFormat.toPattern());
			return Long.MIN_VALUE;
		}

		final String timeText = TextUtils.trimToNull(line[columnIndexMap[timeColumnIndex]]);
		if (timeText == null) return date;

		final long time;
		try {
			assert timeFormat.getTimeZone() == TimeZoneUtils.GMT;
			time = timeFormat.parseToMillis(timeText);
		} catch (ParseException e) {
			log.warn("Can not parse :" + timeText + " with format " + timeFormat.toPattern());
			return Long.MIN_VALUE;
		}
		return date + time;
	}

	/**
	 * Parsing through a new instance leaves this instance's per-parse state untouched. Credentials
	 * are used only when both username and password are non-null, and only for HTTP connections.
	 * Content is decoded with the platform default charset, and URL or I/O failures are rethrown
	 * with the URL in the message.
	 */
	@Override
	public void parse(final URL url, final String username, final String password, final TimeSeriesContentHandler contentHandler) throws Exception {
		final GeneralCsvTimeSeriesParser generalCsvTimeSeriesParser = new GeneralCsvTimeSeriesParser();
		generalCsvTimeSeriesParser.setTimeSeriesTableMetadata(tableMetadata);
		generalCsvTimeSeriesParser.setSkipAlphanumericValues(skipAlphanumericValues);

		Authenticator authenticator = null;
		if(username!=null && password!=null) {
			// an Authenticator with the given username and password, for this request's connection only
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password.toCharArray());
				}
			};
		}
		final String uriString = url.toString();
		try {
			final URLConnection connection = new URI(uriString).toURL().openConnection();
			if (authenticator != null && connection instanceof HttpURLConnection) ((HttpURLConnection) connection).setAuthenticator(authenticator);
			try (InputStream inputStream = connection.getInputStream()){
				try (LineReader lineReader = new LineReader(inputStream, Charset.defaultCharset(), "urlInputStream")) {
					generalCsvTimeSeriesParser.parse(lineReader, "urlInputStream", contentHandler);
				}
			}
		} catch (URISyntaxException | MalformedURLException e) {
			throw new Exception("Invalid URL: " + uriString, e);
		} catch (IOException e) {
			throw new Exception("Problems reading data from URL: " + uriString + "\nPossibly wrong username / password", e);
		}
	}

	public void setSkipAlphanumericValues(boolean skipAlphanumericValues) {
		this.skipAlphanumericValues = skipAlphanumericValues;
	}
}
