/*
 * Reads semicolon-separated lines, each one value for the location in the first column, always
 * under the parameter "Level". Lines starting with '?' and blank lines are skipped, and the text
 * \N counts as missing. Column 1 holds the time in the handler's default time zone and column 3
 * the value; columns 2 and 4 are not read.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class NRWWiskiParser implements TextParser<TimeSeriesContentHandler> {
    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws IOException {
        reader.setCommentLinePrefix('?');
        reader.setSkipEmptyLines(true);

        contentHandler.addMissingValue("\\N");

        final DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
        final String[] buffer = new String[5];
        while (reader.readLine(';', '"', buffer) != -1) {
            timeSeriesHeader.setLocationId(buffer[0]);
            timeSeriesHeader.setParameterId("Level");
            // Set again on every line because consecutive lines may name different locations.
            contentHandler.setTimeSeriesHeader(timeSeriesHeader);
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyy-MM-dd HH:mm", buffer[1]);
            contentHandler.setValue('.', buffer[3]);
            contentHandler.applyCurrentFields();
        }
    }


}
