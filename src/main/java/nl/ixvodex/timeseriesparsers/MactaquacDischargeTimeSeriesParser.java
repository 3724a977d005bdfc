/*
 * Parses a comma-separated discharge forecast in three parts: the first line carries the forecast
 * date, a later line carries the column dates, and each data row starts with a time of day
 * followed by one value per date column. parse reads these lines at fixed positions, skipping '*'
 * comment lines and empty lines. The helpers share the handler, forecast time and column dates
 * through fields, so readForecastTime and readDateLine must run before parseData. Every value goes
 * to header alias 0, and only times at or after the forecast time are emitted.
 */
package nl.ixvodex.timeseriesparsers;

import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class MactaquacDischargeTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private String[] dates;
    private long forecastTime;
    private TimeSeriesContentHandler contentHandler;

    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        if (reader == null) throw new IllegalArgumentException("reader == null");
        if (timeSeriesContentHandler == null) throw new IllegalArgumentException("contentHandler == null");
        reader.setCommentLinePrefix('*');
        reader.setSkipEmptyLines(true);
        this.contentHandler = timeSeriesContentHandler;
        readForecastTime(reader.readLine());
        // The two lines after the forecast line, and the line after the date line, are read and
        // discarded. The helpers depend on this exact sequence of reads.
        reader.readLine();
        reader.readLine();
        readDateLine(reader.readLine());
        reader.readLine();
        for (String line;(line = reader.readLine()) != null;) {
            parseData(line);
        }
    }

    private void readForecastTime(String line) throws Exception {
        TimeZone timeZone = contentHandler.getDefaultTimeZone();
        FastDateFormat dateFormat = FastDateFormat.getInstance("dd MMM yyyy HH:mm", timeZone, Locale.US, null);
        // The date text runs from column 70 up to, but not including, the last character. The
        // forecast time is fixed at 07:00 of that day in the handler's default zone.
        this.forecastTime = dateFormat.parseToMillis(line.substring(70, line.length() - 1).trim() + " 07:00");
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId("Q");
        header.setLocationId("Mactaquac");
        header.setUnit("CFS");
        header.setForecastTime(forecastTime);
        // Registering the header as alias 0 and selecting it once here is why parseData never sets
        // a header: every value lands in this one series.
        contentHandler.createTimeSeriesHeaderAlias(0, header);
        contentHandler.setTimeSeriesHeader(0);
    }

    private void readDateLine(String line) throws Exception {
        String[] pieces = TextUtils.split(line, ',');
        int columns = pieces.length - 1;
        dates = new String[columns];
        for (int i = 1; i < pieces.length; i++) {
            // The first piece is skipped, and each remaining piece loses its first and last
            // character and is trimmed. This means dates[k] holds the date for data column k+1.
            dates[i - 1] = pieces[i].substring(1, pieces[i].length() - 1).trim();
        }
    }

    private void parseData(String line) throws Exception {
        TimeZone timeZone = contentHandler.getDefaultTimeZone();
        FastDateFormat timeFormat = FastDateFormat.getInstance("yyyy/MM/dd HH:mm", timeZone, Locale.US, null);
        String[] data = TextUtils.split(line, ',');
        char decimalSeparator = '.';
        // The loop stops before the last piece, so the final column of each row is never read.
        // data[0], minus its first two characters, supplies the time of day that is appended to
        // each column date.
        for (int i = 1; i < data.length - 1; i++) {
            long time = timeFormat.parseToMillis(dates[i - 1] + " " + data[0].substring(2).trim());
            // Values timed before the forecast time are dropped.
            if (time >= forecastTime) {
                contentHandler.setValue(decimalSeparator,data[i]);
                contentHandler.setTime(time);
                contentHandler.applyCurrentFields();
            }
        }
    }
}
