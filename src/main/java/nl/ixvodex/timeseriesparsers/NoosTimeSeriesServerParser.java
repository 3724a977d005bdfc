/*
 * Turns NOOS-style text time series into content-handler calls, either from a local reader or by
 * querying a server over HTTP. The consumer setters store the configured headers, period,
 * properties and time zero that the URL parse reads, so they must be called first, and the period
 * must not be left as ANY_TIME. The URL path groups headers by their single qualifier and then by
 * parameter, and asks the server for at most 40 locations per request. Each response goes to the
 * private parse, which maps successive header blocks onto that group's headers in order. Both
 * paths use the dateFormat field, which the URL path uses both to build queries and to read times.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.util.Base64;

public class NoosTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>,
TextParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer,
TimeZeroConsumer {

    private static final Logger log = Logger.getLogger(NoosTimeSeriesServerParser.class);
    private static final String ADD_CURRENT_TIME_PROPERTY_KEY = "add_current_time";
    private static final String LAST_ANALYSIS_PROPERTY_KEY = "last_analysis";


    private FastDateFormat dateFormat = null;
    private TimeSeriesHeader[] headers = null; // For getting the request's properties
    /**
     * Left at ANY_TIME, the URL parse refuses to run; only the start and end times are sent to the
     * server.
     */
    private Period period = Period.ANY_TIME;
    /**
     * Sent as anal_time only when the add_current_time property is true.
     */
    private long timeZero;
    private boolean addCurrentTime = false;
    private boolean lastAnalysis = false;
    /**
     * Forecast time from the last parsed 'Analyse time' line; Long.MIN_VALUE means none. Being a
     * field, it carries over between responses until another such line replaces it.
     */
    private long forecastTime = Long.MIN_VALUE;

    @Override
    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        this.headers = timeSeriesHeaders;
    }

    @Override
    public void setPeriod(Period period) {
        this.period = period;
    }

    @Override
    public void setProperties(Properties properties) {
        // A null properties object switches both optional query parts off, as does an absent key.
        if (properties == null) {
            addCurrentTime = false;
            lastAnalysis = false;
        } else {
            addCurrentTime = properties.getBool(ADD_CURRENT_TIME_PROPERTY_KEY, false);
            lastAnalysis = properties.getBool(LAST_ANALYSIS_PROPERTY_KEY, false);
        }
    }

    @Override
    public void setTimeZero(long timeZero) {
        this.timeZero = timeZero;
    }

    @Override
    // Used for offline
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        // Offline times are read in the handler's default time zone, unlike the server path, which
        // uses GMT.
        dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", contentHandler.getDefaultTimeZone(),
                Locale.US, dateFormat);

        // A null header list makes the private parse build headers from the file's own Location,
        // Unit and Source lines; the start index is then not used.
        parse(contentHandler, /* headersPerParameter = */ null, reader, /* start = */ 0);
    }

    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler)
            throws IOException {
        // A period must be specified for the server request
        if (period == Period.ANY_TIME)
            throw new IllegalStateException("period should be specified");

        // the request asks for GMT (timezone=gmt), so the times are formatted and parsed in GMT
        dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", TimeZoneUtils.GMT,
                Locale.US, dateFormat);

        // Both bounds become twelve-digit, minute-precision GMT stamps, the same pattern used to
        // read the response times.
        final String periodQuery = "&tstart=" + dateFormat.format(period.getStartTime()) +
                "&tstop=" + dateFormat.format(period.getEndTime()) + "&timezone=gmt";

        final String currentTimeQuery = addCurrentTime ? "&anal_time=" + dateFormat.format(timeZero) : "";
        final String lastAnalysisQuery = lastAnalysis ? "&last_anal=1" : "";

        // Take all headers, index by qualifier
        HashMap<String, ArrayList<TimeSeriesHeader>> perQualifier = new HashMap<String, ArrayList<TimeSeriesHeader>>();
        // Each header must carry exactly one qualifier because that id is sent as the source
        // parameter; zero or several fail before any request is made.
        for (int i = 0, n = headers.length; i < n; i++) {
            if (headers[i].getQualifierCount() == 0)
                throw new IllegalArgumentException("Config error. Qualifier is missing in time series set for "
                        + headers[i]);

            if (headers[i].getQualifierCount() > 1)
                throw new IllegalArgumentException(
                        "Config error. Specify only one qualifier  in time series set for " + headers[i]);

            if (perQualifier.get(headers[i].getQualifierId(0)) == null)
                perQualifier.put(headers[i].getQualifierId(0), new ArrayList<TimeSeriesHeader>());

            perQualifier.get(headers[i].getQualifierId(0)).add(headers[i]);
        }
        // for each qualifier index by parameter
        for (String qualifierId : perQualifier.keySet()) {
            ArrayList<TimeSeriesHeader> headersPerQualifier = perQualifier.get(qualifierId);
            HashMap<String, ArrayList<TimeSeriesHeader>> perParameter = new HashMap<String, ArrayList<TimeSeriesHeader>>();
            for (TimeSeriesHeader aHeader : headersPerQualifier) {
                if (perParameter.get(aHeader.getParameterId()) == null)
                    perParameter.put(aHeader.getParameterId(), new ArrayList<TimeSeriesHeader>());

                perParameter.get(aHeader.getParameterId()).add(aHeader);
            }

            for (String parameterId : perParameter.keySet()) {
                ArrayList<TimeSeriesHeader> headersPerParameter = perParameter.get(parameterId);

                // Retrieve at most 40 locations at a time
                int chunkSize = 40;
                // Example: 95 headers for one parameter give chunks starting at 0, 40 and 80, so
                // three requests with 40, 40 and 15 locations.
                for (int chunk = 0; chunk < headersPerParameter.size(); chunk += chunkSize) {
                    String textWithSpaces = url.toExternalForm() + "/get_series.php?loc=";

                    for (int i = chunk; i < Math.min(headersPerParameter.size(), chunk + chunkSize); i++) {
                        TimeSeriesHeader header = headersPerParameter.get(i);
                        String locationId = header.getLocationId();
                        textWithSpaces += locationId;
                        // A ';' goes between ids but not after the last one of the chunk: for the
                        // chunk at 80 of 95 the bound is min(94, 119) = 94, so indexes 80 to 93
                        // get one.
                        if (i < Math.min(headersPerParameter.size() - 1, chunk + chunkSize - 1))
                            textWithSpaces += ";";
                    }

                    textWithSpaces += "&source=" + qualifierId + "&unit=" + parameterId + periodQuery
                            + currentTimeQuery + lastAnalysisQuery;

                    // Only spaces are escaped; other characters in location, source or unit ids go
                    // into the URL as they are.
                    String urlText = TextUtils.replaceAll(textWithSpaces, " ", "%20");

                    URL fullUrl = new URL(urlText);
                    if (log.isDebugEnabled())
                        log.debug(fullUrl.toExternalForm());

                    HttpURLConnection connection = (HttpURLConnection)fullUrl.openConnection();
                    try {
                        // 10 seconds to connect and up to 10 minutes for reads.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(600000);
                        log.debug("Logging in");
                        // Request headers must be set before getInputStream, which sends the
                        // request.
                        login(connection, username, password);
                        log.debug("Logged in");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        try {
                            log.debug("Reading data");
                            // The chunk start is passed so that the first header block of this
                            // response maps to headersPerParameter[chunk].
                            parse(contentHandler, headersPerParameter, reader, chunk);
                            log.debug("Reading done");
                        } finally {
                            reader.close();
                        }
                    } finally {
                        // Runs even when parsing throws, after the inner finally has closed the
                        // reader.
                        connection.disconnect();
                    }
                }
            }
        }
    }

    private void parse(TimeSeriesContentHandler contentHandler, ArrayList<TimeSeriesHeader> headersPerParameter,
            BufferedReader reader, int start) throws IOException {
        // Advances once per emitted series and once per detected no-data block, which keeps header
        // blocks aligned with the requested locations.
        int headerIdx = start;
        boolean newHeader = false;
        String prevLine = "";

        // Offline only: one header object is filled from header lines and handed over for every
        // series, so fields that a later block does not set keep their earlier values.
        DefaultTimeSeriesHeader currentHeader = new DefaultTimeSeriesHeader();
        for (String line; (line = reader.readLine()) != null;) {
            if (line.length() == 0)
                continue;
            if (line.charAt(0) == '#') {
                // Two separator lines in a row mean a location block without data lines, so its
                // header is skipped.
                if (foundNoData(line, prevLine))
                    headerIdx++;

                if (line.contains("Analyse time")) {
                    try {
                        String text = TextUtils.rightFrom(line, ':').trim();
                        // The text after the first ':' must match yyyyMMddHHmm in the parser's
                        // time zone. On failure the forecast time is cleared, and no warning is
                        // logged when the line itself says no data was found.
                        forecastTime = dateFormat.parseToMillis(text);
                    } catch (ParseException e) {
                        forecastTime = Long.MIN_VALUE;
                        if (!line.contains("no data found"))
                            if (log.isEnabledFor(Level.WARN))
                                log.warn("Can not parse time in " + line);
                    }
                }

                prevLine = line;
                // Any '#' line marks that the next data line starts a new series.
                newHeader = true;

                if (headersPerParameter == null)
                    parseHeaderLine(currentHeader, line);

                continue;
            }
            if (newHeader) {
                TimeSeriesHeader header;
                if (headersPerParameter == null)
                    header = currentHeader;
                else {
                    // Server mode: the nth series in the response is taken to be for the nth
                    // requested location of this chunk, counting skipped no-data blocks.
                    header = headersPerParameter.get(headerIdx);

                    if (forecastTime != Long.MIN_VALUE) {
                        // A copy carries the forecast time, so the configured header itself is not
                        // changed.
                        DefaultTimeSeriesHeader defaultTimeSeriesHeader = new DefaultTimeSeriesHeader(header);
                        defaultTimeSeriesHeader.setForecastTime(forecastTime);
                        header = defaultTimeSeriesHeader;
                    }
                }

                contentHandler.setNewTimeSeriesHeader(header);

                newHeader = false;
                // Clearing prevLine keeps a separator that follows data lines from being paired
                // with one from before them.
                prevLine = "";
                headerIdx++;
            }

            // Data lines are 'time value' separated by one or more spaces; a leading space gives
            // an empty first token and three parts, which is rejected.
            String[] values = line.split(" +");
            if (values.length != 2)
                throw createException(line);

            try {
                long time = dateFormat.parseToMillis(values[0]);
                contentHandler.setTime(time);
            } catch (ParseException e) {
                throw createException(line);
            }

            try {
                float value = TextUtils.parseFloat(values[1]);
                contentHandler.setValue(value);
            } catch (NumberFormatException e) {
                throw createException(line);
            }

            contentHandler.applyCurrentFields();
        }
    }

    /**
     * True only when both the current and the previous '#' line start with the separator prefix.
     */
    private static boolean foundNoData(String line, String prevLine) {
        if (prevLine.startsWith("#---------")) {
            if (line.startsWith("#---------")) {
                return true;
            }
        }
        return false;
    }

    private static IOException createException(String line) {
        return new IOException("Expected line format 'yyyyMMddHHmm 0.00' and not '" + line + '\'');
    }

    /**
     * Prepares a GET with HTTP Basic authentication: 'username:password' in the platform default
     * charset, Base64-encoded into the Authorization header.
     */
    private static void login(HttpURLConnection con, String username, String password) throws ProtocolException {
        con.setRequestMethod("GET");
        con.setDoInput(true);

        byte[] encodedPassword = (username + ':' + password).getBytes();
        Base64.Encoder encoder = Base64.getEncoder();

        con.setRequestProperty("Authorization", "Basic " + encoder.encodeToString(encodedPassword));
    }

    /**
     * Checked in the order Location, Unit, Source, so a line containing several of these words
     * only sets the first. Lines with none are ignored. A missing Location or Unit value is set as
     * null, while a missing Source value leaves the qualifiers unchanged.
     */
    private void parseHeaderLine(DefaultTimeSeriesHeader header, String line) {
        if (line.contains("Location")) {
            header.setLocationId(parseId(line));
            return;
        }
        if (line.contains("Unit")) {
            header.setParameterId(parseId(line));
            return;
        }
        if (line.contains("Source")) {
            String res = parseId(line);
            if (res != null) {
                header.setQualifierIds(new String[]{res});
            }
        }
    }

    /**
     * Returns the trimmed text after the first ':', or null when there is no colon, the colon is
     * the first character, or nothing follows it. Example: '# Unit : m' gives 'm'.
     */
    private String parseId(String line) {
        int indx = line.indexOf(':');
        if (indx < 1 || indx >= line.length()) {
            return null;
        }
        indx++;

        String res = line.substring(indx).trim();
        if (res.isEmpty()) {
            return null;
        }
        return res;
    }
}
