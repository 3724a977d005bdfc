/*
 * Reads tab-separated rows of day/month, hour and four values, completes each date with a year
 * taken from the file name, and emits one event per value under a fixed parameter list, all
 * sharing the row's time.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * UruguayFdcTimeSeriesParser files -shef- FDC_dw.txt
 * 
 * An example of the expected line (tab is column separator) :   03/10	16:00	264.71	1803	1935	076		
 * 
 */
public class UruguayFdcTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	private static final String[] PARAMETERS = new String[] { "Nivel", "CaudalAporte", "CaudalTurbinado", "CaudalVertido" };

	public UruguayFdcTimeSeriesParser()
	{	}

	@Override
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception
	{
		contentHandler.addMissingValue("nan");//TODO - what values are defined in uruguay shef for missingValue
		
		//get fields individually
		String strYear = getYearFromFileName(virtualFileName);
		if (strYear==null)
		{
			throw new IOException("Cannot parse year from the filename '" + FileUtils.getNameWithoutExt(virtualFileName) + "' ! An example of the expected filename : 'FDC_201151003_1548'");		
		}
		// One header is reused; its parameter id is overwritten before each value is handed to the
		// handler.
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		String[] fields = new String[6];
		int fieldCount;
		while ((fieldCount = reader.readLine('\t', fields)) != -1)
		{
			if (fieldCount != 6)
			{
				throw new IOException("Wrong format at line " + reader.getLineNumber()+ ". Example of the expected line (tab is column separator) :  03/10	16:00	264.71	1803	1935	076");
			}
			//strDate
			String strDate = fields[0] + "/" + strYear;
			// Day and month 03/10 with year 2011 become 03/10/2011, parsed together with an hour
			// field such as 16:00.
			contentHandler.setTime(contentHandler.getDefaultTimeZone(),  "dd/MM/yyyy",strDate, "HH:mm", fields[1] );
	        
			for (int i = 0, ii = PARAMETERS.length; i< ii; i++)
			{
				header.setParameterId(PARAMETERS[i]);
				contentHandler.setTimeSeriesHeader(header);
				// Values start at field 2, after the date and the hour.
				contentHandler.setValue('.', fields[2+i]);
				contentHandler.applyCurrentFields();
			}
		}
	}

	/**
	 * Returns the year from the filename, or null if it cannot be found.
	 */
	private static String getYearFromFileName(final String fileName)
	{
		final String name = FileUtils.getNameWithoutExt(fileName);
		if (name.length() < 6)
		{
			return null;
		}

		String[] res = TextUtils.splitToWords(name, "_");
		// A name such as FDC_20111003_1548 splits into FDC, 20111003 and 1548, and the first four
		// characters of the second part, 2011, are the year; shorter names, or a second part under
		// four characters, give null.
		if (res.length >= 2 && res[ 1 ].trim().length() >= 4)
		{
			return res[ 1 ].trim().substring(0, 4);
		}
		return null;
	}

}
