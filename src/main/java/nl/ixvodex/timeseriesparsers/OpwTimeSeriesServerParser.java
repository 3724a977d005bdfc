/*
 * Downloads one CSV file per configured location and parameter pair from a web service and passes
 * the parsed time series to a content handler. Before parse runs, setTimeSeriesHeaders must supply
 * the pairs; setPeriod and setProperties may also set the request period, timeouts and a directory
 * for copies of each response. Parse builds the base path with a day, week or month segment once,
 * then for each header requests "location_parameter.csv" with GET. It rebuilds the shared
 * csvParser field for that header and streams the response through it, optionally copying the raw
 * bytes to a file.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import nl.ixvodex.util.Factory;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadata;

import org.apache.log4j.Logger;

/**
 * Parser for OPW web service CSV data.
 */

public class OpwTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer, TimeSeriesHeadersConsumer, PropertiesConsumer {
    private static final Logger log = Logger.getLogger(OpwTimeSeriesServerParser.class);

    private Period period = null;
    private TimeSeriesHeader[] headers = null;
    /**
     * Null means responses are not copied to disk; set only by setProperties once the directory
     * exists or has been created.
     */
    private File writeMessagesToDirectory = null;
    /**
     * Timeouts in milliseconds; setProperties overwrites both, again with 60000 as the default.
     */
    private int connectionTimeout = 60000;
    private int readTimeout = 60000;
    /**
     * Rebuilt for each header by initCsvParser and then read by readResponse, so the two calls
     * must stay in that order within the loop.
     */
    private GeneralCsvTimeSeriesParser csvParser = null;

    public OpwTimeSeriesServerParser() {
    }

    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {

        if (headers == null || headers.length == 0) {
            throw new Exception("No wanted parameters and locations found. Configure these in the id map of your import.");
        }

        // Computed once, so every header's request uses the same period segment.
        String pathWithPeriod = addTimeToPath(url.toString());

        for (TimeSeriesHeader header : headers) {
            String sensorNum = header.getParameterId();
            String stationNum = header.getLocationId();

            initCsvParser(header);

            // For example, location "123" and parameter "4" give "123_4.csv", appended to a path
            // that already ends in a slash.
            String fileName = stationNum + '_' + sensorNum + ".csv";
            String fullPath = pathWithPeriod + fileName;

            log.info("Retrieving OPW data for request: " + fullPath);

            HttpURLConnection connection = getHttpURLConnection(new URL(fullPath));

            try {
                int responseCode = connection.getResponseCode();
                // A non-200 response throws out of the loop, so any remaining headers are not
                // requested; the finally block still disconnects.
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw new IOException(String.format("Invalid response code %d: %s.", responseCode, connection.getResponseMessage()));

                // Parse errors are logged inside readResponse and not rethrown, so the loop moves
                // on to the next header.
                readResponse(connection, contentHandler, fileName);
            } finally {
                connection.disconnect();
            }
        }
    }

    private void initCsvParser(TimeSeriesHeader header) {
        csvParser = new GeneralCsvTimeSeriesParser();
        // Two columns: column 0 is the time in "yyyy-MM-dd HH:mm" and column 1 is the value,
        // tagged with this header's location, parameter and unit. The remaining per-column arrays
        // are left at their defaults.
        int cols = 2;
        Factory[] valueFactories = new Factory[cols];
        int[] locationColumns = new int[cols];
        int[] unitColumns = new int[cols];
        String[] timeZones = new String[cols];
        String[] timeColumns = new String[cols];
        String[] firstLineParsers = new String[cols];
        TimeSeriesTableMetadata.ColumnType[] columnTypes = new TimeSeriesTableMetadata.ColumnType[]{TimeSeriesTableMetadata.ColumnType.DATE_TIME, TimeSeriesTableMetadata.ColumnType.VALUE};
        String[] columnNames = new String[]{"datetime", "value"};
        String[] columnPatterns = new String[]{"yyyy-MM-dd HH:mm", null};
        String[] locationIds = new String[]{null, header.getLocationId()};
        String[] parameterIds = new String[]{null, header.getParameterId()};
        String[] unitIds = new String[]{null, header.getUnit()};
        csvParser.setTimeSeriesTableMetadata(new TimeSeriesTableMetadata("none", columnTypes, columnNames, columnPatterns, locationIds, parameterIds, unitIds, valueFactories, locationColumns, unitColumns, timeZones, timeColumns, firstLineParsers, new String[cols]));
    }

    private void readResponse(HttpURLConnection connection, TimeSeriesContentHandler contentHandler, String fileName) {
        InputStream in;
        // If getInputStream fails, the error stream is read instead.
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
        }

        // Wraps the stream so that every byte the parser reads is also written to the copy file.
        if (writeMessagesToDirectory != null)
            in = getDebugInputStream(in, fileName);

        // The response is decoded as UTF-8, and the file name serves as the virtual file name for
        // parse messages.
        try (LineReader lineReader = new LineReader(in, Charset.forName("UTF-8"), fileName)) {
            csvParser.parse(lineReader, fileName, contentHandler);
        } catch (Exception e) {
            // Only the message is logged; the exception is not rethrown.
            log.error(String.format("Error parsing response for %s: %s", fileName, e.getMessage()));
        }
    }

    private String addTimeToPath(String path) {
        // Removes one trailing slash or backslash so that the checks below and the appended
        // segment see a clean end.
        if (path.endsWith("/") || path.endsWith("\\"))
            path = path.substring(0, path.length() - 1);
        // A URL that already ends in day, week or month keeps that segment, and the import period
        // is ignored.
        if (path.endsWith("day")) {
            log.info("URL already contains request period 'day'. Import period will be overruled.");
            return path + '/';
        }
        if (path.endsWith("week")) {
            log.info("URL already contains request period 'week'. Import period will be overruled.");
            return path + '/';
        }
        if (path.endsWith("month")) {
            log.info("URL already contains request period 'month'. Import period will be overruled.");
            return path + '/';
        }

        if (period == null) {
            log.info("No request period provided. Defaulting to request period 'day'.");
            return path + "/day/";
        }
        long duration = period.getDuration();
        // One day is 86400000 ms and one week is 604800000 ms. For example, a 3-day period of
        // 259200000 ms exceeds one day but not one week, so a base ending in "data/" becomes
        // "data/week/".
        if (duration <= 86400000L) {
            log.info(String.format("Import period %s will be converted to request period 'day'.", period.toString()));
            return path + "/day/";
        } else if (duration <= 604800000L) {
            log.info(String.format("Import period %s will be converted to request period 'week'.", period.toString()));
            return path + "/week/";
        } else {
            log.info(String.format("Import period %s will be converted to request period 'month'.", period.toString()));
            return path + "/month/";
        }
    }

    @Override
    public void setPeriod(Period period) {
        this.period = period;
    }

    @Override
    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        this.headers = timeSeriesHeaders;
    }

    private HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("GET");

        return connection;
    }

    @Override
    public void setProperties(Properties properties) {
        // If RequestsOutputDirectory is set, the directory is created when missing. Failure to
        // create it throws IllegalArgumentException, and the copy field stays unchanged.
        String dir = properties.getString("RequestsOutputDirectory", null);
        if (dir != null) {
            File debugDir = new File(dir);
            if (!debugDir.exists() && !debugDir.mkdirs())
                throw new IllegalArgumentException("Can not create WriterMessagesToDirectory " + dir);
            this.writeMessagesToDirectory = debugDir;
        }

        this.readTimeout = properties.getInt("ReadTimeoutMillis", 60000);
        this.connectionTimeout = properties.getInt("ConnectionTimeoutMillis", 60000);
    }

    private InputStream getDebugInputStream(InputStream in,  String fileNamePostfix) {
        // The current time in milliseconds is the prefix, giving names like "<millis>_123_4.csv".
        String fileName = String.valueOf(System.currentTimeMillis()) + '_' + fileNamePostfix;
        final OutputStream fileOutputStream;
        try {
            fileOutputStream = FileUtils.newOutputStream(new File(this.writeMessagesToDirectory, fileName));
        } catch (IOException e) {
            // If the copy file cannot be opened, the unwrapped stream is returned and no copy is
            // made.
            return in;
        }
        return new InputStream() {
            // Only the single-byte read is overridden; InputStream's default bulk reads call this
            // method repeatedly, so those bytes are copied as well.
            public int read()
                throws IOException
            {
                int read = in.read();
                // end of stream is not a byte of the message
                if (read != -1) fileOutputStream.write(read);
                return read;
            }

            @Override
            public void close() throws IOException {
                // The copy file is closed even if closing the source stream throws.
                try {
                    in.close();
                } finally {
                    fileOutputStream.close();
                }
            }
        };
    }
}
