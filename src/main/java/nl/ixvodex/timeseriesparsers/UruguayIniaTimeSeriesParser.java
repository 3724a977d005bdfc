/*
 * Reads tab-separated daily rows of station, date and three values, and emits each value under its
 * fixed parameter at the row's date, with no hour part.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * UruguayIniaTimeSeriesParser  - fews - INIA.txt files
 *
 * An example of the expected line (tab is column separator) :  INIA001	 02/10/2011   3.8   6.71   0.0  
 */
public class UruguayIniaTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	private static final String[] PARAMETERS = new String[] { "TankEvaporation", "PenmanEvapotranspiration", "AccumulatedPrecipitation" };

	public UruguayIniaTimeSeriesParser()
	{	}

	@Override
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception
	{
		contentHandler.addMissingValue("nan");

		// One header is reused; location and parameter are reset before each value is handed over,
		// so nothing carries over between rows.
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		String[] fields = new String[5]; //location (station) , date,  values

		int fieldCount ;
		while ((fieldCount = reader.readLine('\t', fields)) != -1)
		{
			// The row needs exactly five fields: station, date and one value per parameter.
			if (fieldCount != 5)
			{
				throw new IOException("Wrong format at line " + reader.getLineNumber() + ". Example of the expected line (tab is column separator) :  INIA001  02/10/2011   3.8   6.71   0.0");
			}
			//time
			contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyyy", fields[1]);
			header.setLocationId(fields[0]);
			
			//values
			for (int i = 0, ii =PARAMETERS.length; i < ii; i++)
			{
				header.setParameterId(PARAMETERS[i]);
				contentHandler.setTimeSeriesHeader(header);
				// Value i sits at field 2 + i, so TankEvaporation comes from the third field.
				contentHandler.setValue('.', fields[2+i]);
				contentHandler.applyCurrentFields();
			}
		}
	}
	
}
