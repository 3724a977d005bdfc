/*
 * Reads an NWS datacard hindcast file in which each year's trace in the data is one ensemble
 * member of the same forecast. After the shared header parsing, the file name's leading yyyyMMdd
 * sets the forecast time, and the first of that month sets where every member's times restart;
 * both are shifted by 12 hours. parseDataLine walks the fixed-width values of each line and starts
 * a new member when isNewEnsembleMember sees the forecast month with a new year. It writes only
 * values later than the forecast time, spreading accumulated totals and holding back missing
 * values until a real one follows.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

/**
 * NwsDataCardParser for station files with multiple ensembles over several years.
 */
public class NwsDataCardHindcastTimeSeriesParser extends NwsDataCardAbstractTimeSeriesParser {

    private static final Logger log = Logger.getLogger(NwsDataCardHindcastTimeSeriesParser.class);
    private FastDateFormat fileNameDateFormat = null;
    /**
     * Two-digit year of the member being read; -1 before the first member.
     */
    private int ensembleMember;
    private long forecastTime;
    private long dataStartTime;
    private int forecastStartMonth;
    /**
     * Times of missing values waiting to be written. They are emitted only once a valid value
     * follows, so missing values at the end of a member are dropped when the next member clears
     * the list.
     */
    private ArrayList<Long> missingValues;
    private int yearOnInputLine;
    private int century;

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler)
            throws IOException {
        this.contentHandler = contentHandler;
        this.reader = reader;
        this.virtualFileName = virtualFileName;

        fileNameDateFormat = FastDateFormat.getInstance("yyyyMMdd", contentHandler.getDefaultTimeZone(),
                Locale.getDefault(), fileNameDateFormat);
        dateFormat = FastDateFormat.getInstance("Myy", this.contentHandler.getDefaultTimeZone(), Locale.US,
                dateFormat);

        parseHeaders();
        String name = FileUtils.getNameWithoutExt(virtualFileName).toLowerCase();
        try {
            // taking +12h offset
            forecastTime = fileNameDateFormat.parseToMillis(name.substring(0, 8)) + 43200000L;
            // Every member restarts its times from the first day of the forecast month, so values
            // before the forecast date still advance the clock but are not written.
            dataStartTime = fileNameDateFormat.parseToMillis(name.substring(0, 6) + "01") + 43200000L;
        } catch (ParseException e) {
            throw createCanNotParseException(virtualFileName);
        }
        header.setForecastTime(forecastTime + interval); // First data point is at time after forecastTime.
        // Month digits of the name; a data line with this month and a new year starts a member.
        forecastStartMonth = Integer.parseInt(name.substring(4, 6));

        accumulatedTimes = new ArrayList<Long>();
        missingValues = new ArrayList<Long>();
        ensembleMember = -1;
        // get century from startyear to keep track of new ensembles
        century = Integer.parseInt(startYear.substring(0, 2));

        // Rest of lines are data lines:
        String line;
        while ((line = this.reader.readLine()) != null) {
            parseDataLine(line);
        }

        // Compares the last line's two-digit year with the last two digits of the header's end
        // year; a mismatch is only logged.
        if (this.yearOnInputLine != Integer.parseInt(this.endYear.substring(2).trim())) {
            log.warn("File " + virtualFileName + " appears corrupt");
            log.warn("Header states last ensemble member to be: " + this.endYear);
            log.warn("Data extends to: " + this.yearOnInputLine);
        }

    }

    private void parseDataLine(String line) throws IOException {
        if (isNewEnsembleMember(line)) {
            header.setEnsembleMemberIndex(century * 100 + ensembleMember);
            contentHandler.setNewTimeSeriesHeader(header);
            // Time is advanced before each value, so a member's first value falls one interval
            // after dataStartTime.
            currentTime = this.dataStartTime;
            missingValues.clear();
        }
        // The first 20 columns hold line identification such as month and year; the values follow,
        // each taking width characters.
        String values = line.substring(20);// skip first twenty characters

        for (int i = 0; i < numValues; i++) {
            if (values.length() >= width) {
                currentTime += interval;
                // Do we write to forecast?
                if (currentTime > forecastTime) {
                    // substring and trim to get value
                    String value = values.substring(0, width).trim();
                    // Accumulation markers write nothing yet; their times wait for the next real
                    // value.
                    if (isAccumulatedValue(value)) {
                        accumulatedTimes.add(currentTime); // If accumulated, store time
                    } else if (accumulatedTimes.size() > 0) {
                        // We have encountered a value, which is not accumulate. So
                        // add current value to list of accumulated times and set value.
                        // The value is divided by the list size.
                        accumulatedTimes.add(currentTime);
                        int n = accumulatedTimes.size();
                        // Example: two accumulated markers followed by 9.0 give n = 3, and 3.0 is
                        // written at each of the three times.
                        float averageValue = parseValue(value) / n;
                        for (int k = 0; k < n; k++) {
                            contentHandler.setTime(accumulatedTimes.get(k));
                            contentHandler.setValue(averageValue);
                            contentHandler.applyCurrentFields();
                        }
                        accumulatedTimes.clear(); // Reset
                    } else {
                        float parsedValue = parseValue(value);
                        // Missing values are only buffered, so they are written in order just
                        // before the next valid value.
                        if (Float.isNaN(parsedValue))
                            missingValues.add(currentTime);
                        else {
                            // Write missing values if there were any:
                            if (missingValues.size() > 0) {
                                for (long time : missingValues) {
                                    contentHandler.setTime(time);
                                    contentHandler.setValue(Float.NaN);
                                    contentHandler.applyCurrentFields();
                                }
                                missingValues.clear();
                            }
                            contentHandler.setTime(currentTime);
                            contentHandler.setValue(parsedValue);
                            contentHandler.applyCurrentFields();
                        }
                    }
                }
                // Drops the consumed value so the next one starts at index 0.
                values = values.substring(width);
            } else {
                // Lines are filled until reach 'numValues' values. So if values run out too early, something odd
                // happened
                if (values.matches("\\s*\\d+.*")) {
                    log.error("Last data entry ( " + values + ") too short for format\n");
                    log.error(line);
                }
                break;
            }
        }
    }

    private boolean isNewEnsembleMember(String line) {
        // Month comes from columns 12-13 and the two-digit year from 14-15; the year is kept for
        // the end-of-file check.
        int thisMonth = Integer.parseInt(line.substring(12, 14).trim());
        this.yearOnInputLine = Integer.parseInt(line.substring(14, 16).trim());
        // A new member starts only on a line for the forecast month whose year differs from the
        // current member's.
        if (thisMonth == forecastStartMonth && this.yearOnInputLine != ensembleMember) {
            if (this.yearOnInputLine < ensembleMember) // Can unfortunately only handle one century
                this.century++;
            ensembleMember = this.yearOnInputLine; // Year is used as ensemble
            // member key
            return true;
        }
        return false;
    }

    private static IOException createCanNotParseException(String fileName) {
        return new IOException("Pattern of Nwsdatacard-Hindcast fileName name should start with 'yyyMMdd' and not "
                + fileName);
    }
}
