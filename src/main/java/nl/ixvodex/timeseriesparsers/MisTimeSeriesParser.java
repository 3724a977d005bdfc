/*
 * Parses a file where header lines choose the series and date pattern for the event lines that
 * follow them; a header is recognised by containing STATION after its first character. Each header
 * sets location, sensor and date format from tagged values. Each event line of date;time;value
 * after it is emitted to that series. An event line before any header, or one with a field
 * missing, throws.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class MisTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private static final String STATION = "STATION";
    private static final String SENSOR = "SENSOR";
     private static final String DATEFORMAT = "DATEFORMAT";

    public void parse(LineReader reader, String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {
        String dateFormat = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // indexOf greater than 0 excludes a line that starts with STATION itself. A line
            // starting with the opening tag still matches, because the tag begins with '<'.
            if (line.indexOf(STATION) > 0) {
                DefaultTimeSeriesHeader header = getHeader(line);
                contentHandler.setTimeSeriesHeader( header);
                String res = getValueForTag(line, DATEFORMAT);
                // Upper-case D and Y in the file's format are lowered for the pattern, so YYYYMMDD
                // becomes yyyyMMdd; other letters are kept.
                dateFormat = TextUtils.replaceAll(TextUtils.replaceAll(res, "D", "d"), "Y", "y");
            }
            else {
                if (dateFormat == null) {
                    throw new IOException("DateFormat is not initialized yet ! First line in the file should be a header " +
                            "line with dateFormat.");
                }
                String[] res = TextUtils.split(line, ';');
                // Exactly three fields are required, and none may be empty.
                if (res.length != 3 || res[0].isEmpty() || res[1].isEmpty() || res[2].isEmpty()) {
                    throw new IOException(line + " : wrong format, event line should contain date, time and value. An example: 20120620;21:00:00;2.71");
                }

                String timeFormat;
                // Times shorter than 7 characters, such as 210000, are read without colons; longer
                // ones, such as 21:00:00, are read with them.
                if (res[1].length() < 7) {
                    timeFormat = "HHmmss";
                } else {
                    timeFormat = "HH:mm:ss";
                }

                contentHandler.setTime(contentHandler.getDefaultTimeZone(), dateFormat, res[0], timeFormat, res[1]);
                // A '[' anywhere in the value makes it NaN. A value without '.' is parsed with ','
                // as its separator, so 2,71 and 2.71 give the same number.
                if (res[2].indexOf('[') != -1) {
                    contentHandler.setValue(Float.NaN);
                } else if (res[2].indexOf('.') == -1) {
                    contentHandler.setValue(',', res[2]);
                } else {
                    contentHandler.setValue('.', res[2]);
                }
                contentHandler.applyCurrentFields();
            }
        }
    }

    private DefaultTimeSeriesHeader getHeader(String line) throws IOException {
        DefaultTimeSeriesHeader res = new DefaultTimeSeriesHeader();
        res.setLocationId( getValueForTag(line, STATION));
        res.setParameterId(getValueForTag(line, SENSOR));
        return res;
    }

    private String getValueForTag(String line, String tag) throws IOException {
        String res = TextUtils.getTextBetween(line, "<" + tag + ">", "</" + tag + ">");
        // Missing or empty text between the tags is an error, so every header must carry all three
        // tags with content.
        if (res == null || res.length() < 1) {
            throw new IOException("Wrong header format: " + line + ". Header should have tags " + STATION + ", " + SENSOR + " and "
                    + DATEFORMAT + ". An example: <STATION>0011037030</STATION><SENSOR>0230</SENSOR><DATEFORMAT>YYYYMMDD</DATEFORMAT>");
        }
        return res;
    }
}
