package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

/**
 * Abstract parser for a NWS datacard station file.
 */
public abstract class NwsDataCardAbstractTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private static final Logger log = Logger.getLogger(NwsDataCardAbstractTimeSeriesParser.class);
    /** Format of date/time in station file. */
    protected FastDateFormat dateFormat = null;
    /** Handles data read from file */
    protected TimeSeriesContentHandler contentHandler = null;
    /** Used for reading file */
    protected LineReader reader = null;
    /** Keep track of what value means missing in this file. Value differs per file */
    private float missingValue;
    /** Keep track of what value means accumulated in this file. Value differs per file. Optional. */
    private float accumulatedValue;
    /** Time between two values in milliseconds */
    protected long interval;
    /** Number of data values per line */
    protected int numValues = 0;
    /** Characters to read per value. */
    protected int width = 0;
    /** Used for keeping track of time (in milliseconds). */
    protected long currentTime;
    /** In milliseconds */
    protected long endTime;
    /** Last year from header */
    protected String endYear;
    /** First year from header */
    protected String startYear;
    /** Contain times which have accumulated values */
    protected ArrayList<Long> accumulatedTimes;
    /** Needed for error messages */
    protected String virtualFileName;
    /** Header for each time series. It is reused, so change as needed. */
    protected DefaultTimeSeriesHeader header;
    private FastDateFormat startDateFormat = null;

    @Override
    public abstract void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler)
            throws IOException;

    /** Reads the lines with station info and first data line. Fill required fields */
    protected void parseHeaders() throws IOException {
        // Initialise
        missingValue = -999f;
        // Defaults used when the '$' lines do not declare MISSING DATA or ACCUMULATED DATA.
        accumulatedValue = -998f;
        String locationId = null;
        String parameterId = null;
        String unit = null;

        // Read header line by line:
        for (String line; (line = reader.readLine()) != null;) {
            if (line.length() < 2) // Probably empty, continue
                continue;
            if (line.startsWith("$")) { // Header line with extra info
                if (line.contains("MISSING DATA=")) {
                    String[] tokens = line.split("MISSING DATA=");
                    // The marker value is the first whitespace-separated token after '='. For
                    // example, "MISSING DATA=-999.00 X" gives -999.00.
                    tokens = tokens[1].split("\\s+");
                    missingValue = TextUtils.parseFloat(tokens[0]); // Value that means missing
                }
                if (line.contains("ACCUMULATED DATA=")) {
                    String[] tokens = line.split("ACCUMULATED DATA=");
                    tokens = tokens[1].split("\\s+");
                    accumulatedValue = TextUtils.parseFloat(tokens[0]); // Value that means accumulated
                }
                continue;
            }
            // Expecting header line.
            // Length check is to prevent errors when files are not formated according to
            // specifications.
            if (line.length() < 34)
                throw new IOException("Invalid header line " + line + " in " + virtualFileName);
            // Fixed columns of the header line: parameter 14-17, unit 24-27, interval in hours
            // 29-30, and location from 34 up to 45.
            parameterId = line.substring(14, 18);
            unit = line.substring(24, 28);
            interval = Long.parseLong(line.substring(29, 31).trim());
            // For example, a 6 hour interval becomes 21600000 ms.
            interval *= 60 * 60 * 1000; // Interval in hours. Milliseconds for time API.
            int endIndex = Math.min(line.length(), 46);
            locationId = line.substring(34, endIndex).trim();

            line = reader.readLine(); // Line with date on it
            if (line == null || line.length() < 24)
                throw new IOException("Invalid header line " + line + " in " + virtualFileName);

            // Parse start and end date
            String startDay = "01-" + line.substring(0, 2) + '-' + line.substring(4, 8) + " 00:00";
            startDateFormat = FastDateFormat.getInstance("dd-MM-yyyy HH:mm",
                    contentHandler.getDefaultTimeZone(), Locale.US, startDateFormat);
            startYear = line.substring(4, 8);
            try {
                currentTime = startDateFormat.parseToMillis(startDay);
            } catch (ParseException e) {
                throw new IOException("Can not parse date from " + startDay + " in " + virtualFileName);
            }
            // Taking end of month, to include last timestamp on correct month.
            Calendar calendar = new FastGregorianCalendar(contentHandler.getDefaultTimeZone(), Locale.US);
            endYear = line.substring(14, 18);
            String endDay = "01-" + line.substring(9, 11) + '-' + endYear + " 00:00";
            try {
                calendar.setTime(startDateFormat.parse(endDay));
                // endTime is the first instant of the month after the end month, so every value in
                // the end month lies before it.
                calendar.add(Calendar.MONTH, 1);
                endTime = calendar.getTimeInMillis();
            } catch (ParseException e) {
                throw new IOException("Can not parse date from " + endDay + " in " + virtualFileName);
            }

            // parse number of values per line (numValues) and width of format
            numValues = Integer.parseInt(line.substring(19, 21).trim());
            endIndex = Math.min(line.length(), 24);
            String format = line.substring(endIndex);
            // A format such as "F9.3" is reduced to "9.3", and the part before the dot (9) becomes
            // the width of each value.
            String[] words = format.replaceAll("[^0-9.]", "").split("\\.");
            width = Integer.parseInt(words[0]);

            if (locationId == null || locationId.equals(""))
                throw new IOException("LocationId not found in header of " + virtualFileName);
            if (parameterId == null || locationId.equals(""))
                throw new IOException("parameterId not found in header of " + virtualFileName);
            if (unit == null || locationId.equals(""))
                throw new IOException("Unitnot found in header of " + virtualFileName);
            header = new DefaultTimeSeriesHeader();
            header.setLocationId(locationId);
            header.setParameterId(parameterId);
            header.setUnit(unit);
            header.setTimeStep(SimpleEquidistantTimeStep.getInstance(interval));

            // Only the first header line and its date line are read. The remaining lines are left
            // in the reader for the data parsing.
            return;
        }
        // Reached when the file ends before any non-'$' header line is found.
        throw new IOException("Can not find any data line " + virtualFileName);
    }

    /**
     * Converts value text to float. If value corresponds to missing value/not a number then Float.NaN is used in
     * content handler.
     */
    protected float parseValue(String valueText) {
        try {
            // Exact float equality against the file's missing marker.
            if (TextUtils.parseFloat(valueText) == missingValue) // is missing?
                return Float.NaN;
            return TextUtils.parseFloat(valueText);
        } catch (NumberFormatException e) {
            log.error("Value has incorrect format: " + valueText, e);
            return Float.NaN;
        }
    }

    /** Check if value means accumulated */
    protected boolean isAccumulatedValue(String valueText) {
        try {
            // Exact float equality against the file's accumulated marker.
            if (TextUtils.parseFloat(valueText) == accumulatedValue)
                return true;
            else
                return false;
        } catch (NumberFormatException e) {
            log.error("Value has incorrect format: " + valueText, e);
            return false;
        }
    }

}
