package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * UruguayAnaTimeSeriesParser -of- Uruguay observed time series files (obs files)
 * An example of the expected line (tab is column separator) :  74100000	03/10/2011	12:00	0.0	249	1566.10
 * 
 * Certain data erroneous data values are coded in these files. They are as below
 *  	249 == isolated peak exceeding physical limit on one side, but no influence on time series. (or) failure in sensor reading variation
		250 == rate of change superior to limit for that station: super elevated increase during more than 1 hour
		251 == doubtful
		252 == special signs on the original paper records
		255 == isolated peak exceeding physical limit on one side, influence on time series
 */
public class UruguayAnaTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	/**
	 * The order must match the value columns. Index i reads fields[3 + i], so Precipitacion is
	 * column 3, Nivel column 4 and Caudal column 5.
	 */
	private static final String[] PARAMETERS = new String[] { "Precipitacion","Nivel","Caudal"};
	
	public UruguayAnaTimeSeriesParser()
	{	}

	@Override
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception
	{
		contentHandler.addMissingValue("nan");//TODO - what values are defined in uruguay ana for missingValue

		// One header is reused for every row. Location and parameter are overwritten before each
		// setTimeSeriesHeader call.
		DefaultTimeSeriesHeader rootHeader = new DefaultTimeSeriesHeader();
		// There are seven slots, but exactly six fields are required. The count check below
		// rejects any other number.
		String[] fields = new String[7];

		int fieldCount;
		while ((fieldCount = reader.readLine('\t', fields)) != -1)
		{
			if (fieldCount != 6)
			{
				throw new IOException("Wrong format at line " + reader.getLineNumber() + ". Example of the expected line (tab is column separator) :  74100000	03/10/2011	12:00	0.0	249	1566.10");
			}
			//set property values to root heaer and time
			rootHeader.setLocationId(fields[0]);
			// The time is set once per line and shared by all three parameter values applied
			// below.
			contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyyy", fields[1] ,"HH:mm", fields[2]);

			//for each var:  set header, value and quality which uses same date time
			for (int i = 0, ii= PARAMETERS.length; i < ii; i++)
			{
				// Each parameter is applied as its own row with the same location and time.
				rootHeader.setParameterId(PARAMETERS[i]);
				contentHandler.setTimeSeriesHeader(rootHeader);
				contentHandler.setValue('.', fields[3 + i]); 
				
				//TODO - what adjustQuality ?? should we take into account q_finarray[i] variable ??  is 249-255 error handled by common parser ??
				
				contentHandler.applyCurrentFields();
			}
		}
	}
}
