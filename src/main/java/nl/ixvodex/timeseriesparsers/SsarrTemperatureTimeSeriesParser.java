/*
 * Reads an SSARR temperature text file and passes each value to the content handler as a forecast
 * time series point. A month heading and the day number that starts the first row fix the forecast
 * time. One line is then read and its token array is reused as the buffer for every later row.
 * Each row holds a location id, the mean temperature at the forecast time, and then a maximum,
 * minimum and mean triple for each following day. One header object is mutated and re-sent before
 * every value.
 */
package nl.ixvodex.timeseriesparsers;

import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parser for Temperature file in SSARR format
 */
public class SsarrTemperatureTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private static final long MILLIS_PER_DAY = 86400000L;

    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        if (reader == null) throw new IllegalArgumentException("reader == null");
        if (contentHandler == null) throw new IllegalArgumentException("contentHandler == null");
        // Lines starting with '*' and blank lines are skipped by the reader, so only the heading
        // and data rows reach the reads below.
        reader.setCommentLinePrefix('*');
        reader.setSkipEmptyLines(true);

        FastDateFormat dateFormat = FastDateFormat.getInstance("'Date: 'MMMM yyyy", contentHandler.getDefaultTimeZone(), Locale.US, null);
        long startOfMonth = dateFormat.parseToMillis(reader.readLine());
        int dayOfMonth = Integer.parseInt(reader.readLine(' ')[0]); // first row that starts with day number

        // The day offset is zero based, so day 3 gives startOfMonth + 2 * 86400000 = startOfMonth
        // + 172800000 ms.
        long forecastTime = startOfMonth + (dayOfMonth - 1) * MILLIS_PER_DAY; // subtract one to get dayOfMonth 1 to start value 0
        long time;

        // The array length of this line decides how many columns each following row is read into
        // and how many day triples the inner loop visits.
        String[] buffer = reader.readLine(' ');
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setForecastTime(forecastTime);
        while (reader.readLine(' ', buffer) != -1) {
            header.setLocationId(buffer[0]);
            time = forecastTime;
            contentHandler.setTime(time);

            //MeanTemperature at the forecast time
            header.setParameterId("MeanTemperature");
            contentHandler.setTimeSeriesHeader(header);
            contentHandler.setValue('.', buffer[1]);
            contentHandler.applyCurrentFields();

            // Columns come in triples from index 2, so a buffer of length 8 visits i = 2 and 5,
            // giving two days after the forecast time.
            for(int i = 2; i < buffer.length; i+=3) {
                // Each triple is one day later than the previous one, starting one day after the
                // forecast time.
                time += MILLIS_PER_DAY;
                contentHandler.setTime(time);

                //Maximum, minimum and mean for each following day
                header.setParameterId("MaximumTemperature");
                contentHandler.setTimeSeriesHeader(header);
                contentHandler.setValue('.', buffer[i + 0]);
                contentHandler.applyCurrentFields();

                header.setParameterId("MinimumTemperature");
                contentHandler.setTimeSeriesHeader(header);
                contentHandler.setValue('.', buffer[i + 1]);
                contentHandler.applyCurrentFields();

                header.setParameterId("MeanTemperature");
                contentHandler.setTimeSeriesHeader(header);
                contentHandler.setValue('.', buffer[i + 2]);
                contentHandler.applyCurrentFields();
            }
        }
    }
}
