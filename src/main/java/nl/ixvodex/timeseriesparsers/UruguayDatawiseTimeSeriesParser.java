package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * UruguayDatawiseTimeSeriesParser files -shef- *dw.txt
 * 
 * An example of the expected line (tab is column separator) :    100	04/10/2011	15:12	175
 * 
 * locationId: taken from first column
 * time: combined from date and time
 * value: taken from fourth column
 */
public class UruguayDatawiseTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{

	public UruguayDatawiseTimeSeriesParser()
	{	}
	
	@Override
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception 
	{
		contentHandler.addMissingValue("nan");
	
		// One header is reused for all lines. Only the location changes, and no parameter is set
		// here.
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		String[] fields = new String[4];
		int fieldCount;
		while ((fieldCount = reader.readLine('\t', fields)) != -1)
		{
			// Exactly four tab-separated fields are required: location, date, time and value.
			if (fieldCount != 4)
			{
				throw new IOException("Wrong format at line " + reader.getLineNumber() + ". Example of the expected line (tab is column separator) :  100   04/10/2011   15:12   175");
			}
			//set header from fields 0
			header.setLocationId(fields[0]);

			// The header must be set before the row is applied so that the value goes to this
			// line's location.
			contentHandler.setTimeSeriesHeader(header);

			//set time from fields 1 and 2
			contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyyy", fields[1], "HH:mm", fields[2]);
		
			//set value from fields 3
			contentHandler.setValue('.', fields[3]); 
			// Date and time are combined in the handler's default time zone. For example,
			// "04/10/2011" and "15:12" give 4 Oct 2011 15:12.
			contentHandler.applyCurrentFields();
		}
	}
}
