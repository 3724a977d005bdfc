/*
 * Reads a forecast file in which each "PCPN start-end" line is followed by lines of
 * whitespace-separated values, one per location. An "END OF DATA FOR dd/MM/yy" footer gives the
 * forecast time. Each block's values are spread evenly over its 6-hour steps and stored as one
 * array per step. After the footer, one series per location is emitted, with values 6 hours apart.
 * All state is kept in fields that are reset at the start of each parse.
 */
package nl.ixvodex.timeseriesparsers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parser for QPF (quantitative precipitation forecast) files.
 */
public class QPFTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private int locationCount = 0;
    private LineReader reader = null;
    private TimeSeriesContentHandler contentHandler = null;
    /**
     * Long.MIN_VALUE means the footer has not been seen yet; parse checks this before storing
     * anything.
     */
    private long forecastTime = Long.MIN_VALUE;
    private List<float[]> dataBlocks = new ArrayList<>();
    private List<Integer> times = new ArrayList<>();
    private String[] buffer = new String[100];

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.contentHandler = contentHandler;
        this.dataBlocks.clear();
        // -1 means the first data block will set the number of locations.
        this.locationCount = -1;
        this.forecastTime = Long.MIN_VALUE;

        // Set so that empty lines are returned
        reader.setSkipEmptyLines(false);

        String line;
        while ((line = reader.readLine()) != null) {
            if (line.contains("PCPN")) {
                int numberBlocks = parsePcpnLine(line);
                parseDataBlock(numberBlocks);
                continue;
            }

            if (line.contains("END OF DATA")) {
                parseFooter(line);
                break;
            }
        }

        // Without the footer nothing is stored, even if blocks were read.
        if (forecastTime == Long.MIN_VALUE)
            throw new Exception("END OF DATA line missing\n" + reader.getVirtualFileName());

        storeDataInContentHandler();
    }

    private int parsePcpnLine(String line) {
        // For example, "PCPN 00-24" gives "00-24", then start 0 and end 24, so (24 - 0) / 6 = 4
        // steps. Integer division drops any remaining hours.
        String[] pieces = TextUtils.split(line.substring(5), '-');
        int start = Integer.parseInt(pieces[0]);
        int end = Integer.parseInt(pieces[1]);
        return (end - start) / 6;

    }

    private void parseFooter(String line) throws Exception {
        FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yy", this.contentHandler.getDefaultTimeZone(), Locale.US, null);
        try {
            // The date after the fixed prefix is parsed in the handler's default time zone and
            // becomes the forecast time.
            forecastTime = dateFormat.parseToMillis(line.substring("END OF DATA FOR ".length()).trim());
        } catch (ParseException pe) {
            throw new Exception("Unrecognised date string at line : '" + line + "' in " + this.reader.getFileAndLineNumber());
        }
    }

    private void parseDataBlock(int numberBlocks) throws Exception {
        // The mark is renewed after each consumed line, so reset rewinds only to the start of the
        // PCPN or END line that stops the block, and the main loop then reads that line again.
        this.reader.mark(500);

        float[] res = new float[Math.max(10, locationCount)];
        int i = 0;
        int iStore = 0;
        int count;
        while ((count = reader.readLine(' ', buffer)) != -1) {
            if (TextUtils.equals(buffer[0], "PCPN") || TextUtils.equals(buffer[0], "END")) {
                reader.reset();
                break;
            }

            res = FloatArrayUtils.ensureCapacity(res, iStore + count);
            for (int j = 0; j < count; j++)
                res[iStore++] = TextUtils.parseFloat(buffer[j]) / numberBlocks;
            i = iStore;
            this.reader.mark(500);
        }

        // The first block fixes the location count, and every later block must have the same
        // number of values.
        if (locationCount == -1)
            locationCount = i;
        if (locationCount != i)
            throw new Exception("All data blocks should have the same number of values (locations)");

        // One entry is added per 6-hour step, each holding exactly i values.
        for (int block = 0; block < numberBlocks; block++)
            dataBlocks.add(FloatArrayUtils.resize(res, i));
    }

    private void storeDataInContentHandler() {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId("PCPN");
        header.setUnit("mm");
        header.setForecastTime(forecastTime);

        for (int i = 0; i < locationCount; i++) {
            // Locations are numbered from their position in the block: index 0 gives "C01", and
            // index 11 gives "C12".
            header.setLocationId(String.format("C%02d", i + 1));
            this.contentHandler.setNewTimeSeriesHeader(header);
            if (this.contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
                continue;

            // values are 6 hours apart
            long time = forecastTime + 21600000L;
            int m = dataBlocks.size();
            for (int j = 0; j < m; j++) {
                this.contentHandler.setTime(time);
                this.contentHandler.setValue(dataBlocks.get(j)[i]);
                this.contentHandler.applyCurrentFields();
                time += 21600000L;
            }
        }
    }
}
