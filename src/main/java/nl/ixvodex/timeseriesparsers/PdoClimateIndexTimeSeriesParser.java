package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * PDO in format:
 * * YEAR   JAN   FEB   MAR   APR   MAY   JUN   JUL   AUG   SEP   OCT   NOV   DEC
 * * 1900  0.29 -0.09 -0.19 -0.03 -0.35  0.33  3.42  2.24 -3.31 -0.46  0.48 -0.16
 */
public class PdoClimateIndexTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>, TextParser<TimeSeriesContentHandler> {
    /**
     * Holds the handler of the latest parse call, so an instance should not parse two inputs at
     * once.
     */
    private TimeSeriesContentHandler contentHandler = null;

    public PdoClimateIndexTimeSeriesParser() {
    }

    /**
     * Parse PDO indices from a server.
     * @param username ignored.
     * @param password ignored.
     */
    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        // A URL connection is used so that the connection and read timeouts can be set explicitly
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            // Allows 10 s to connect and up to 10 minutes between reads.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(600000);

            // InputStreamReader decodes with the platform default charset. The reader is closed
            // before the connection is disconnected.
            LineReader reader = new LineReader(new InputStreamReader(conn.getInputStream()), "AOIndex");
            try {
                parse(reader, contentHandler);
            } finally {
                reader.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        parse(reader, contentHandler);
    }

    private void parse(LineReader reader, TimeSeriesContentHandler contentHandler) throws Exception {
        this.contentHandler = contentHandler;
        // A value of -9999 in the file is reported as missing rather than as data.
        this.contentHandler.addMissingValue(-9999.0F);
        boolean headerRead = false;

        String line;
        // A single header with no location or parameter receives every value in the file.
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        contentHandler.setTimeSeriesHeader(header);

        while ((line = reader.readLine()) != null) {

            // Lines up to and including the YEAR ... DEC header are skipped. The header is not
            // checked again after that.
            if (!headerRead) {
                headerRead = isHeaderLine(line);
                continue;
            }

            // If new-line begins with a year then parse as a data record
            // Else stop parsing.
            int year = TextUtils.tryParseInt(line, 0, 4, Integer.MIN_VALUE);
            // The first line that does not start with a four-digit year ends the parse, and
            // everything after it is ignored.
            if (year == Integer.MIN_VALUE)
                break;

            // Drops the year and the characters after it, so a data line must be at least 6
            // characters long.
            String[] data = TextUtils.split(line.substring(6, line.length()), 7);
            for (int i = 0; i < data.length; i++) {
                // Double.MIN_VALUE, the smallest positive double, marks a cell that cannot be
                // parsed. Such a cell is skipped, not stored as missing.
                double value = TextUtils.tryParseDouble(data[i], Double.MIN_VALUE);
                if (value != Double.MIN_VALUE) {
                    // Set the date-time values for the current value column
                    this.contentHandler.setTime(contentHandler.getDefaultTimeZone(), year, i + 1, 1, 0,0,0,0);
                    this.contentHandler.setValue((float) value);
                    // Push the time and value column data to the content handler
                    this.contentHandler.applyCurrentFields();
                }
            }
        }

        // A header with no data after it is accepted; only a missing header is an error.
        if (headerRead == false)
            throw new IOException("No header or data found");
    }

    /**
     * Requires exactly 13 space-separated tokens and checks only the first, second and last of
     * them.
     */
    private boolean isHeaderLine(String line) {
        String[] columnHeaders = TextUtils.split(line, ' ');
        if (columnHeaders.length != 13)
            return false;
        if (columnHeaders[0].equalsIgnoreCase("year") &&
                columnHeaders[1].equalsIgnoreCase("jan") &&
                columnHeaders[12].equalsIgnoreCase("dec"))
            return true;
        return false;
    }
}
