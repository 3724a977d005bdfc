/*
 * Reads space-separated hourly rows of station, year, month, day and hour followed by nineteen
 * readings, and emits each reading under its fixed parameter at the row's time; readings
 * containing a slash become NaN, which is registered as missing.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * UruguayInmetTimeSeriesParser  - fews - .sintetica files
 * 
 * An example of the expected line (space-separated fields) :   A801 2011 11 01 06  12.7 13  13.3  13.5  13.3  79  82  79   9.8  10.3   9.8 1017.3 1017.4 1017.2  1.6 126  5.0 -3.540    0.0 / //// ///// ///// =
 * An example of the expected file name: A801_2011110200.sintetica
 */
public class UruguayInmetTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	/**
	 * Order matters: entry i is read from field i + 5, so the 19 entries fill fields 5 to 23.
	 */
	private static final String[] PARAMETERS = new String[] { "BAT", "TCPU", "T", "TMax", "TMin", "RH", "RHMax", "RHMin", "TDEW", "TDEWMax", "TDEWMin", "p", "pMax", "pMin", "u", "uDir", "uMax", "RAD", "P" };

	public UruguayInmetTimeSeriesParser()
	{	}

	@Override
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception
	{
		contentHandler.addMissingValue(Float.NaN);

		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		String[] fields = new String[24];
		int fieldCount;
		while ((fieldCount = reader.readLine(' ', fields)) != -1)
		{
			// Five station and time fields plus one field per parameter make 24.
			if (fieldCount!=24)
			{
				throw new IOException("Wrong format at line " + reader.getLineNumber() + ". Example of the expected line (space is column separator) :  A801 2011 11 01 06  12.7 13  13.3  13.5  13.3  79  82  79   9.8  10.3   9.8 1017.3 1017.4 1017.2  1.6 126  5.0 -3.540    0.0 / //// ///// ///// =");
			}
			//strDate year month day time
			header.setLocationId(fields[0]);
			// Year, month and day are rejoined with spaces, for example 2011, 11 and 01 into 2011
			// 11 01, and parsed together with an hour field such as 06.
			String strDate =  fields[1] + " " + fields[2] + " " + fields[3];
			contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyy MM dd", strDate, "HH",fields[4]);
		
			//values
			for (int i = 0, ii = PARAMETERS.length; i < ii; i++)
			{
				header.setParameterId(PARAMETERS[i]);
				contentHandler.setTimeSeriesHeader(header);
				// Any slash in the token, as in ////, marks the reading as absent.
				if (fields[i + 5].indexOf('/') > -1)
				{
					contentHandler.setValue(Float.NaN);
				}
				else
				{
					contentHandler.setValue('.', fields[i + 5]);
				}
				contentHandler.applyCurrentFields();
			}
		}
	}
}
