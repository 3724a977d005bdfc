/*
 * Reads a yearly table of a climate index, either from a line reader or over HTTP, and emits one
 * value per month column for each year row. Lines are skipped until one matches the expected
 * column heading. After that, each tab-separated row must start with a plausible year, and the
 * first row that does not ends the scan. Both public entry points feed the same private parse,
 * which sets a blank header once before the first value and throws if no heading or no data row
 * was found.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class MeiClimateIndexTimeSeriesParser implements
        ServerParser<TimeSeriesContentHandler>,
        TextParser<TimeSeriesContentHandler> {

    public void parse(URL url, String username,  String password,
                      TimeSeriesContentHandler contentHandler) throws Exception  {

        // The reader is closed in the inner finally and the connection in the outer one, so both
        // are released even when parsing throws. Timeouts are 10 seconds to connect and 10 minutes
        // to read.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(600000);
            LineReader reader = new LineReader(new InputStreamReader(conn.getInputStream()), "MeiClimateIndex");
            try {
                //parse stream
                parse(reader, contentHandler);
            } finally {
                reader.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception  {
        parse(reader, contentHandler);
    }

    private void parse(LineReader reader, TimeSeriesContentHandler contentHandler) throws Exception {
        String[] data;
        String line;
        boolean headerRead = false;
        boolean headerSet = false;

        while ((line = reader.readLine()) != null) {
            // The matching heading line itself is consumed by continue, so data starts on the line
            // after it, and every line before a match is ignored.
            if (!headerRead) {
                headerRead = isHeaderLine(line);
                continue;
            }
            data = TextUtils.split(line, '\t');
            // A row with fewer than two fields, or without a valid year, ends parsing rather than
            // being skipped, so no line after it is read.
            if (data.length < 2) break;
            int year = parseYear(data[0]);
            if (year == -1) break;
            if (!headerSet) {
                contentHandler.setTimeSeriesHeader(new DefaultTimeSeriesHeader());
                headerSet = true;
            }
            // Column index i is passed as the month argument with day 1, so the first value column
            // maps to month 1 and the twelfth to month 12.
            for (int i = 1; i < data.length; i++) {
                //set time
                contentHandler.setTime(DateUtils.getTime(year, i, 1));
                //set the value and apply
                contentHandler.setValue('.', data[i]);
                contentHandler.applyCurrentFields();
            }
        }

        // If no heading was found, nothing after it was parsed either, so this error is reported
        // before the no-data one.
        if (!headerRead) {
            throw new IOException("No header line found ! The following header expected: "
                    + "YEAR    DECJAN  JANFEB  FEBMAR  MARAPR  APRMAY  MAYJUN  JUNJUL  "
                    + "JULAUG  AUGSEP  SEPOCT  OCTNOV  NOVDEC");
        }
        if (!headerSet) {
            throw new IOException("No data found in " + reader.getVirtualFileName()
                    + "  Last line read: " + reader.getCurrentLine());
        }
    }

    private boolean isHeaderLine(String line) {
        String[] buffer = TextUtils.split(line, ' ');
        // The line must give exactly 13 tokens when split on spaces. Only the first, second and
        // last tokens are compared, ignoring case.
        if (buffer.length != 13) return false;
        if (buffer[0].equalsIgnoreCase("YEAR") &&
                buffer[1].equalsIgnoreCase("DECJAN") &&
                buffer[12].equalsIgnoreCase("NOVDEC")) {
            return true;
        }
        return false;
    }

    private int parseYear(String buffer) {
        try {
            int res = TextUtils.parseInt(buffer);
            // Values at or below 1800, or at or above 2500, are rejected, so 1801 through 2499
            // pass. -1 marks both an out-of-range year and non-numeric text.
            if (res <= 1800 || res >= 2500) return -1;
            return res;
        } catch (NumberFormatException e) {
            //just not a number, return -1
            return -1;
        }
    }
}
