/*
 * Reads a comma-separated file whose header names the parameter and unit of each value column from
 * the third column on, then emits one value per value column for each data line. parseHeader must
 * run before the loop, because it fixes columnCount, parameterIds and units, which size the buffer
 * and label each value. Values from -999.9999 to -999 are registered as missing.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parser for csv files with a location column, a time column and one value column
 * per parameter; the header names each parameter with its unit between brackets.
 */
public class NeaTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    /**
     * Quote characters stripped from the unit text.
     */
    private static final char[] QUOTE_CHARACTERS = new char[]{'\'', '"'};

    private int columnCount = 0;
    private LineReader reader = null;

    private String[] parameterIds = null;
    private String[] units = null;


    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws IOException {

        contentHandler.addMissingValueRange(-999.9999F, -999F);

        this.reader = reader;

        parseHeader();

        final DefaultTimeSeriesHeader defaultTimeSeriesHeader = new DefaultTimeSeriesHeader();
        // Sized from the header, so every data line is read into exactly as many fields as the
        // header has columns.
        final String[] buffer = new String[columnCount];
        while (this.reader.readLine(',', '"', buffer) != -1) {
            // The time is set once per line and shared by all of that line's value columns.
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyy HH:mm:ss", buffer[1]);

            // Column i maps to entry i - 2; in "loc,time,PM10 (ug/m3)", column 2 uses entry 0.
            for (int i = 2; i < columnCount; i++) {
                defaultTimeSeriesHeader.setLocationId(buffer[0]);
                defaultTimeSeriesHeader.setParameterId(parameterIds[i - 2]);
                defaultTimeSeriesHeader.setUnit(units[i - 2]);
                contentHandler.setTimeSeriesHeader(defaultTimeSeriesHeader);
                contentHandler.setValue('.', buffer[i]);
                contentHandler.applyCurrentFields();
            }
        }
    }

    private void parseHeader() throws IOException {
        // The header is split on commas without quote handling, so any quotes stay in the fields
        // and are removed below.
        final String[] headerLine = reader.readLine(',');
        columnCount = headerLine.length;
        parameterIds = new String[columnCount - 2];
        units = new String[columnCount - 2];
        for (int i = 2; i < columnCount; i++) {
            // Every value column header must contain '('; otherwise indexOf returns -1 and
            // substring throws StringIndexOutOfBoundsException.
            final int endIndex = headerLine[i].indexOf('(');

            // For "\"PM10 (ug/m3)\"", this gives "\"PM10" and, after removing quotes, "PM10"; the
            // rest, "(ug/m3)\"", goes to getUnit and yields "ug/m3".
            String parameter = headerLine[i].substring(0, endIndex).trim();
            parameter = parameter.replaceAll("\"", "");
            parameterIds[i - 2] = parameter;

            final String unit = getUnit(headerLine[i].substring(endIndex));
            units[i - 2] = unit;
        }
    }


    private static String getUnit(String string) {
        final String res = TextUtils.getTextBetween(string, "(", ")");
        // A header part without a bracketed unit leaves that column's unit null.
        if (res == null)
            return null;
        return TextUtils.removeCharacters(res, QUOTE_CHARACTERS);
    }
}
