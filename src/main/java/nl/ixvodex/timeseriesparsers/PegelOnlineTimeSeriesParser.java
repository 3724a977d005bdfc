/*
 * Reads a file made of records. Each record starts with a date line, followed by three skipped
 * lines, then location, parameter and unit lines, five more skipped lines, and then "time#value"
 * rows. A new header is sent only when the location or parameter differs from the previous record.
 * If the handler rejects a series, its rows are read and discarded.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parse pegel online files
 */
public class PegelOnlineTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
	
	@Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws IOException {
		
		String dateString;
		String locationId;
		String parameterId;
		String unit;
		String[] data = new String[2];
		DefaultTimeSeriesHeader header = null;
		// Empty lines must be returned so that the fixed line offsets within each record hold.
		reader.setSkipEmptyLines(false);
		
		while ((dateString = reader.readLine()) != null) {
			reader.skipLines(3); // skip lines					
			locationId = reader.readLine();  // line 5
			parameterId = reader.readLine(); // line 6
			unit = reader.readLine();        // line 7
			
			// Consecutive records with the same location and parameter reuse the header; a change
			// of unit alone does not create a new one.
			if (header == null || !locationId.equals(header.getLocationId()) || !parameterId.equals(header.getParameterId())) {
				header = new DefaultTimeSeriesHeader();
				header.setLocationId(locationId);
	            header.setParameterId(parameterId);
	            header.setUnit(unit);
	            contentHandler.setNewTimeSeriesHeader(header);
	            
	            // Skips the same lines and consumes the rows, so the next readLine lands on the
	            // following record's date line.
	            if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
	            	reader.skipLines(5);
	            	while (reader.readLine('#', data) == 2);
	            	continue;
	            }
			}
			
			// Read time and value columns
            reader.skipLines(5);
            // The line that ends this loop is consumed, and the line after it is read as the next
            // record's date.
            while (reader.readLine('#', data) == 2) {
                contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd.MM.yyyy", dateString, "HH:mm", data[0]);		
                // Values use a comma as the decimal separator.
                contentHandler.setValue(',', data[1]);	                
                contentHandler.applyCurrentFields();
            }
		}		
	}
}
