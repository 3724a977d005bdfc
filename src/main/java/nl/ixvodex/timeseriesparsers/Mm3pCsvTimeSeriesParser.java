/*
 * Reads a comma-separated file with one skipped header line and turns each data line into a single
 * time series value. Each line names its own location, parameter, time step and qualifier, so one
 * shared header object is refilled on every line before the time and value are handed to the
 * content handler. parse stores the reader and handler in fields before calling parseHeader, which
 * reads the reader from that field.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class Mm3pCsvTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private static final Logger log = Logger.getLogger(Mm3pCsvTimeSeriesParser.class);

    /**
     * Assigned at the start of each parse call; parseHeader reads the reader from here rather than
     * taking it as an argument.
     */
    private LineReader reader = null;
    private TimeSeriesContentHandler handler = null;

    public Mm3pCsvTimeSeriesParser() {
    }

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler handler) throws IOException {
        this.reader = reader;
        this.handler = handler;

        // An empty value field counts as missing, so a line with a time but no value still
        // produces a time step with a missing value.
        handler.addMissingValue("");

        final DefaultTimeSeriesHeader actHeader = new DefaultTimeSeriesHeader();
        reader.setSkipEmptyLines(true);
        parseHeader();

        // Columns used: 0 location, 1 parameter, 2 time step, 3 qualifier, 4 time, 5 value; index
        // 6 is read into the buffer but not used.
        final String[] buffer = new String[7];
        while (reader.readLine(',', '"', buffer) != -1) {
            // Unfortunately, the only place a timeseries is uniquely identified is within every data line:
            actHeader.setLocationId(buffer[0]);
            actHeader.setParameterId(buffer[1]);
            actHeader.setQualifierIds(new String[] {buffer[3]});
            // parseTimeStep leaves the step untouched when the text does not match, so on the
            // shared header the previous line's step carries over.
            parseTimeStep(buffer[2], actHeader);

            // Next parse time and value and add to current series
            final String timeText = buffer[4];
            // A time of only whitespace also counts as empty because it is trimmed first.
            if (TextUtils.trimToNull(timeText) == null)
                continue; // lines without a time carry no value

            // The header is set before the time and value so that applyCurrentFields stores them
            // under this line's series.
            handler.setTimeSeriesHeader(actHeader);
            handler.setTime(handler.getDefaultTimeZone(), "yyyy-MM-dd HH:mm", timeText);
            handler.setValue('.', buffer[5]);
            handler.applyCurrentFields();
        }
    }

    private void parseHeader() throws IOException {
        // Ignore
        reader.readLine(); // first header line
    }

    // Only hour and minute steps are supported
    private void parseTimeStep(final String string, final DefaultTimeSeriesHeader header) {
        // matches() must cover the whole text, so "15m" passes but "15min" or "1d" do not; for
        // "15m" the minute branch gives 15 * 60 * 1000 = 900000 ms, and for "2H" the hour branch
        // gives 2 * 3600 * 1000 = 7200000 ms.
        if (string.matches("^[0-9]+[hHmM]")) {
            // The long literals in the multiplications below keep large step counts from
            // overflowing int.
            final int s = TextUtils.parseInt(string.substring(0, string.length() - 1));
            if (string.matches("^[0-9]+[hH]"))
                header.setTimeStep(SimpleEquidistantTimeStep.getInstance(s * 3600L * 1000L));
            else
                header.setTimeStep(SimpleEquidistantTimeStep.getInstance(s * 60L * 1000L));
        }
    }
}
