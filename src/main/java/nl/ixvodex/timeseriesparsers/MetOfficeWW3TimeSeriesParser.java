/*
 * Reads a single-location point series. The second line gives the point coordinates, the third
 * names five date columns followed by one column per parameter, and every later line holds a date
 * split over five columns plus one value per parameter. One header per parameter is created with
 * the same point geometry and registered as an alias. Each data line then yields one value per
 * header at the same time. The reader and handler are kept in fields, so parseValues can use them
 * once parse has set them.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.PointGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class MetOfficeWW3TimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private LineReader reader = null;
    private TimeSeriesContentHandler contentHandler = null;
    private static final char COLUMN_SEPARATOR_CHAR = ' ';
    private static final int PARAM_COLUMN_INDEX = 5;

    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws IOException {

        //initialize global variables
        this.contentHandler = contentHandler;
        this.reader = reader;

        //read header line and data block location
        reader.readLine();
        //Data Point :          6176     49.979      -3.750
        String[] locationIdsLine = reader.readLine(' ');
        // Exactly six tokens are required, and tokens 4 and 5 are taken as y and x. For the
        // example line above, these are 49.979 and -3.750.
        if ( locationIdsLine != null && locationIdsLine.length == 6 ) {
            GeoDatum geoDatum = contentHandler.getDefaultGeoDatum();
            //convert y
            double y = TextUtils.tryParseDouble(locationIdsLine[4], Double.NaN);
            if ( Double.isNaN(y) ) {
                throw new IOException("Number expected for y coordinate;"  + locationIdsLine[4]);
            }
            // convert x
            double x = TextUtils.tryParseDouble(locationIdsLine[5], Double.NaN);
            if ( Double.isNaN(x) ) {
                throw new IOException("Number expected for x coordinate;"  +  locationIdsLine[5]);
            }
            // The point is built through the handler's default geodatum with elevation 0. The same
            // PointGeometry instance is shared by all headers.
            PointGeometry location = new PointGeometry(geoDatum.createXYZ(x,y,0));
            //read date format and parameters line
            String[] dateFormatAndParams = reader.readLine(COLUMN_SEPARATOR_CHAR);
            List<DefaultTimeSeriesHeader> headerList = new ArrayList<>();
            //create headers and aliases
            int numberOfParams =  dateFormatAndParams.length - PARAM_COLUMN_INDEX;
            for (int i = 0; i < numberOfParams; i++) {
                DefaultTimeSeriesHeader header =  new DefaultTimeSeriesHeader();
                header.setGeometry(location);
                //parameters follow the five date columns
                header.setParameterId(dateFormatAndParams[PARAM_COLUMN_INDEX + i]);
                contentHandler.createTimeSeriesHeaderAlias(i, header);
                headerList.add(header);
            }
            parseValues(headerList);
        } else {
            throw new IOException("Locations are not specified correctly\n" + reader.getFileAndLineNumber());
        }

    }

    private void parseValues(List<DefaultTimeSeriesHeader> headers) throws IOException {
        // data lines, increment paramIndex
        final char decimalSeparator = '.';
        // The buffer is sized to the header line's column count and reused for every data line.
        // readLine fills it and returns -1 at end of input.
        String[] buffer = new String[PARAM_COLUMN_INDEX + headers.size()];
        while ( reader.readLine(COLUMN_SEPARATOR_CHAR, buffer) != -1) {
            int paramIndex = 0;
            for (DefaultTimeSeriesHeader header : headers) {
                // The header is selected before time and value, so each value lands in its own
                // parameter's series. The time is the five date columns joined and parsed with
                // yyyyMMddHHmm in the default zone.
                String value = buffer[PARAM_COLUMN_INDEX + paramIndex];
                //set parameter id and geometry
                contentHandler.setTimeSeriesHeader( header);
                // set time
                contentHandler.setTime(contentHandler.getDefaultTimeZone(),"yyyyMMddHHmm",
                        buffer[0] + buffer[1] + buffer[2] + buffer[3] + buffer[4]);
                contentHandler.setValue(decimalSeparator, value);
                contentHandler.applyCurrentFields();
                // paramIndex follows the list order, which is the column order in which the
                // headers were created.
                paramIndex++;
            }
        }
    }
}
