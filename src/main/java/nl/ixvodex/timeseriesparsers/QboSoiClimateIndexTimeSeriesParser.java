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

/*
Equatorial zonal mean zonal winds (QBO)
NCEP/CPC Quasi-Biennial Oscillation (QBO) Index: ORIGINAL (msec), ANOMALY (msec) and STANDARDIZED (dimensionless)
ORIGINAL
YEAR   JAN   FEB   MAR   APR   MAY   JUN   JUL   AUG   SEP   OCT   NOV   DEC
2016 -14.18 -15.71 -15.85 -17.07 -20.23 -22.43 -23.10 -22.83 -23.01 -21.44 -15.70 -11.12
2015  -7.06  -6.56  -6.17  -7.71 -11.87 -13.54 -13.92 -10.60  -3.25  -1.29  -1.33  -4.91

Southern Oscillation Index (SOI)
NCEP/CPC Southern Oscillation Index (SOI): ORIGINAL (mb), ANOMALY (standard dev.) and STANDARDIZED (dimensionless)
ANOMALY
YEAR   JAN   FEB   MAR   APR   MAY   JUN   JUL   AUG   SEP   OCT   NOV   DEC
2016  -0.17   0.06   0.49   0.64   0.94   1.12   0.76   0.35   0.54   0.42  -0.11  -0.50
2015  -0.05  -0.64  -0.77  -0.75  -0.87  -0.07  -1.36  -0.78  -0.38  -1.53  -1.15  -0.83

 */
public class QboSoiClimateIndexTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>, TextParser<TimeSeriesContentHandler> {
    public static enum FileType {QBO, SOI}

    /**
     * Block titles are matched only as the exact first token of a line, so description lines that
     * mention all three names mid-line are not taken as titles.
     */
    private static final String[] PARAMETERS = new String[]{"ORIGINAL", "ANOMALY", "STANDARDIZED"};

    private final int columnWidth;

    /**
     * QBO data columns are split 7 characters wide; any other type uses 6.
     */
    public QboSoiClimateIndexTimeSeriesParser(FileType fileFormat) {
        if (fileFormat == FileType.QBO)
            columnWidth = 7;
        else
            columnWidth = 6;
    }

    /**
     * Parse QBO/SOI indices from a server.
     *
     * @param username ignored.
     * @param password ignored.
     */
    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        // A URL connection is used so that the connection and read timeouts can be set explicitly
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(600000);

            // InputStreamReader decodes with the platform default charset. The reader is closed
            // before the connection is disconnected.
            LineReader reader = new LineReader(new InputStreamReader(conn.getInputStream()), "QboSoiClimateIndex");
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
        // The missing value is registered in three spellings because values are passed on as text.
        contentHandler.addMissingValue("-999.9");
        contentHandler.addMissingValue("-999.99");
        contentHandler.addMissingValue("-999.90");
        boolean headerRead = false;
        boolean headerFound = false;
        boolean parameterSet = false;

        // A title line starts a block and sets its header. The YEAR ... DEC line is awaited next,
        // then data lines follow until a line that does not start with a year ends the block.
        String line;
        while ((line = reader.readLine()) != null) {
            String parameterId = parseParameterId(line);
            if (parameterId != null) {
                DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
                header.setParameterId(parameterId);
                contentHandler.setTimeSeriesHeader(header);
                parameterSet = true;
                // A new title must be followed by its own YEAR line before any data is read.
                headerRead = false;

                // Parameter id found, continue to find header under next line(s)
                continue;
            }

            // No id found, continue searching
            if (!parameterSet)
                continue;

            if (!headerRead) {
                headerRead = isHeaderLine(line);
                // headerFound remembers a header from any block; the parse fails only if no header
                // was ever seen.
                headerFound |= headerRead;
                continue;
            }

            // If line less than 4 characters, it is not a data line
            if (line.length() < 4)
                continue;

            // If first four characters of line are not a year, skip parsing as line is not a data line
            int year = parseYear(line.substring(0, 4));
            // A year outside 1801 to 2499, or non-numeric text such as a title, ends the block.
            if (year == -1) {
                // End of this data block, reset to search next parameterId
                parameterSet=false;
                headerRead=false;
                continue;
            }

            // If line less than 11 characters, it is not a data line
            if (line.length() < 11)
                continue;

            // Else parse as data line
            String[] data = TextUtils.split(line.substring(4), columnWidth);
            if (data.length < 1)
                continue;

            // Cell i is month i + 1, on the first day at midnight.
            for (int i = 0; i < data.length; i++) {
                    // Set the date-time values for the current value column
                    contentHandler.setTime(contentHandler.getDefaultTimeZone(), year, i + 1, 1, 0,0,0,0);

                    // Push the time and value column data to the content handler
                    contentHandler.setValue('.', data[i]);
                    // Cells are passed as text with '.' as the decimal separator.
                    contentHandler.applyCurrentFields();
            }
        }

        if (headerFound == false)
            throw new IOException("No header line found ! The following header expected: YEAR   JAN   FEB   MAR   APR   MAY   JUN   JUL   AUG   SEP   OCT   NOV   DEC");
    }

    private boolean isHeaderLine(String line) {
        String[] buffer = TextUtils.split(line, ' ');
        if (buffer.length != 13)
            return false;
        if (buffer[0].equalsIgnoreCase("YEAR") &&
                buffer[1].equalsIgnoreCase("JAN") &&
                buffer[12].equalsIgnoreCase("DEC"))
            return true;
        return false;
    }

    /**
     * Both bounds are exclusive, so 1800 and 2500 are rejected.
     */
    private int parseYear(String buffer) {
        try {
            int res = TextUtils.parseInt(buffer);
            // Check if year is in acceptable range
            if (res > 1800 && res < 2500)
                return res;
        } catch (NumberFormatException e) {
            return -1;
        }
        return -1;
    }

    /**
     * Returns the title when the first space-separated token matches one exactly (case-sensitive),
     * and null otherwise, including for a line with no tokens.
     */
    private String parseParameterId(String buffer) {
        String[] res = TextUtils.split(buffer, ' ');
        if (res.length < 1)
            return null;

        for (int i=0; i<PARAMETERS.length; i++) {
            if (res[0].equals(PARAMETERS[i]))
                return PARAMETERS[i];
        }
        return null;
    }
}
