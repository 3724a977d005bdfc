/*
 * Parses a semicolon-separated file whose header section declares stations and their variables,
 * followed by measurement rows carrying one value per declared variable. parseHeader runs first,
 * registering one header alias per variable line and counting them in numberOfParameters. The data
 * loop relies on that count and on alias indices matching column order. Lines starting with '#'
 * are comments, and -999 is registered as the missing value.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class MeteoFranceAsciiTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private static final Logger log = Logger.getLogger(MeteoFranceAsciiTimeSeriesParser.class);

    private TimeSeriesContentHandler contentHandler;
    private LineReader lineReader;
    private int numberOfParameters;

    public void parse(LineReader reader, String virtualFileName, final TimeSeriesContentHandler contentHandler) throws IOException, ParseException {
        this.contentHandler = contentHandler;
        contentHandler.addMissingValue("-999");

        // Read headers fillup aliases and parameters
        lineReader = reader;
        lineReader.setCommentLinePrefix('#');
        parseHeader();

        int n = 0;
        String[] fields;
        // Only rows whose first field starts with M: are parsed; all other rows are passed over.
        while ((fields = lineReader.readLine(';')) != null) {
            if (fields[0].startsWith("M:")) {
                // The first field after its M: prefix is joined with the next five fields into one
                // yyyyMMddHHmmss timestamp in the default zone.
                contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMddHHmmss",
                        fields[0].substring(2) + fields[1] + fields[2] + fields[3] + fields[4] + fields[5]);
                for (int i = 0; i < numberOfParameters; i++) {
                    contentHandler.setTimeSeriesHeader(i);
                    // Values sit in every second field from index 6, so alias i reads field 6+2i.
                    // With three parameters, fields 6, 8 and 10 are read and the fields between
                    // them are skipped.
                    contentHandler.setValue('.', fields[6+ i*2]);
                    contentHandler.applyCurrentFields();
                }
                n++;
            }
            // This is logged after every line read, so the count shown grows as rows come in.
            if (log.isDebugEnabled()) log.debug("Read " + numberOfParameters + "x" + n + " values");
        }
    }

    private void parseHeader() throws IOException {
        String locationId = null;
        numberOfParameters = 0;
        String[] fields;
        while ((fields = lineReader.readLine(';')) != null) {
            // A Z: line ends the header, and the data loop resumes with the line after it.
            if (fields[0].startsWith("Z:")) {
                // Header done
                return;
            } 
            if (fields[0].startsWith("C:")) {
                // New station found
                locationId = fields[0].substring(2);
                if ( log.isDebugEnabled() ) log.debug("Found location " + locationId);
            } else if (fields[0].startsWith("V:")) {
                DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
                // Each V: line takes its location from the most recent C: line, or null if none
                // came before. Its parameter id is the third field.
                header.setLocationId(locationId);
                header.setParameterId(fields[2]);
                if ( log.isDebugEnabled() ) log.debug("Found location " + fields[2]);
                // Post-increment numbers the aliases 0, 1, 2 in the order V: lines appear, across
                // all stations.
                contentHandler.createTimeSeriesHeaderAlias(numberOfParameters++, header);
            }
        }
    }
}
