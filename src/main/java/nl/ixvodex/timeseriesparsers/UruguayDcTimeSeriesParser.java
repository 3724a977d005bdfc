package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * UruguayDcTimeSeriesParser files - shef - DC.txt
 * An example of the expected line (tab is column separator) :   DC210	14/11/2011	35.0
 * Filename example: DC.txt, obviously has no date in the filename 
 */
public class UruguayDcTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{

	public UruguayDcTimeSeriesParser()
	{	}

	@Override
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception
	{
		// Values reading "nan" are treated as missing.
		contentHandler.addMissingValue("nan");//TODO - what values are defined in uruguay for missingValue

		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		String[] fields = new String[3];

		int fieldCount;
		while ((fieldCount = reader.readLine('\t', fields)) != -1)
		{
			// Exactly three fields are required: location, date and value. There is no time-of-day
			// column.
			if (fieldCount != 3)
			{
				throw new IOException("Wrong format at line " + reader.getLineNumber() + ". Example of the expected line (tab is column separator) :   DC210	14/11/2011	35.0");
			}
			//set header property values 0
			header.setLocationId(fields[0]);
			//set time property values 1
			contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyyy", fields[1]);

			// The date has no time part, so all values for the same day and location get the same
			// timestamp.
			contentHandler.setTimeSeriesHeader(header);
			//value 2
			contentHandler.setValue('.', fields[2]);

			//apply row
			contentHandler.applyCurrentFields();
		}
	}

}
