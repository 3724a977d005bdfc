/*
 * Reads tab-separated station rows with a date, an hour and one to three values, and emits each
 * value present under its parameter in a fixed order, all at the row's time.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * UruguayFundagroTimeSeriesParser  - fews - .txt files
 * 
 * An example of the expected line (tab is column separator) :  FUNPEL005	14/11/2011	08:00	0.0	0.0	0.0
 */
public class UruguayFundagroTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	private static final String[] PARAMETERS = new String[] { "Precipitacion", "Nivel", "Vazao" };

	public UruguayFundagroTimeSeriesParser()
	{	}

	@Override
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception
	{
		contentHandler.addMissingValue("nan");//TODO - what values are defined in uruguay for missingValue

		// One header is reused across rows; location and parameter are overwritten before each
		// handoff.
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		String[] fields = new String[6];

		int fieldCount ;
		while ((fieldCount = reader.readLine('\t', fields)) != -1)
		{
			// The row needs three leading fields plus one to three values.
			if ( (fieldCount < 4) || (fieldCount> 6))
			{
				throw new IOException("Wrong format at line " + reader.getLineNumber() + ". The line should have at least one parameter and at most 3 parameters. An example (tab is column separator) :  FUNPEL005	14/11/2011	08:00	0.0");
			}
			//set header values
			header.setLocationId(fields[0]);
			contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyyy", fields[1], "HH:mm", fields[2]);

			// Values fill the parameters from the left, so a five-field row yields Precipitacion
			// and Nivel only; the min keeps the index inside the parameter list.
			int numPar = fieldCount-3;
			for (int i = 0, ii = Math.min(numPar, PARAMETERS.length); i < ii; i++)
			{
				header.setParameterId(PARAMETERS[i]);				
				contentHandler.setTimeSeriesHeader(header);
				contentHandler.setValue('.', fields[3 + i]);
				contentHandler.applyCurrentFields();
			}
		}
	}
}
