/*
 * Reads fixed-width blocks: one header line followed by three value lines of eight 9-character
 * fields each, which give 24 hourly values for the day named in the header. A single header object
 * is reused and refilled for each block. It is handed to the content handler before each value is
 * applied, and times are parsed in a fixed GMT+01:00 zone.
 */
package nl.ixvodex.timeseriesparsers;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class LmwWallonieTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    public void parse(LineReader reader, String virtualFileName, final TimeSeriesContentHandler contentHandler)throws Exception {
        contentHandler.addMissingValue("*.***");

        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("1", "height");
        paraMap.put("2", "discharge");
        paraMap.put("5", "rain");

        Map<String, String> unitMap = new HashMap<String, String>();
        unitMap.put("1", "m");
        unitMap.put("2", "m3/s");
        unitMap.put("5", "mm");

        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        String buffer;

        while ((buffer = reader.readLine()) != null) {
            // The location id is the first 11 characters, trimmed. Its last character is the
            // parameter code looked up in both maps, so a code other than 1, 2 or 5 leaves the
            // parameter and unit null.
            String locId = buffer.substring(0, 11).trim();
            header.setLocationId(locId);
            String param = locId.substring(locId.length() - 1);
            header.setParameterId(paraMap.get(param));
            header.setUnit(unitMap.get(param));
            // Everything from column 32 onward is the date prefix, to which the two-character hour
            // is appended to complete the yyyyMMddHH text.
            String date = buffer.substring(32).trim();
            for (int j = 0; j < 3; j++) {
                String valueLine = reader.readLine();
                for (int i = 0; i < 8; i++) {
                    // The hour is j*8+i, from 0 to 23, and hours below 10 get a leading space
                    // instead of a zero. For example, j=0, i=7 gives " 7" and j=1, i=2 gives "10".
                    String hours = j * 8 + i > 9 ? "" + (j * 8 + i) : " " + (j * 8 + i);
                    contentHandler.setTime(TimeZoneUtils.parseTimeZone("GMT+01:00"),
                            "yyyyMMddHH", date + hours);
                    // Field i spans characters i*9 up to (i+1)*9, so i=2 covers characters 18 to
                    // 26. A value line shorter than 72 characters throws.
                    contentHandler.setValue('.', valueLine.substring(i * 9, (i + 1) * 9));
                    contentHandler.setTimeSeriesHeader(header);
                    contentHandler.applyCurrentFields();
                }
            }
        }
    }
}
