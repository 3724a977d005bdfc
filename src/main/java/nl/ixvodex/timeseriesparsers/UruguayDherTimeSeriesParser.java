package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * UruguayDherTimeSeriesParser  - fews - DH.txt files
 * 
 * An example of the expected  line (tab is column separator):  HERCOL004	29
 * An example of the expected filename:  DH_20111003_1548.txt.
 * Which represents date 2011-10-03 and time 15:48, which is get from the filename
 */
public class UruguayDherTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	
	public UruguayDherTimeSeriesParser()
	{	}

	@Override
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception
	{
		// Values reading "nan" are treated as missing.
		contentHandler.addMissingValue("nan");

		//get date time from filename
		String[] eventInfoStr = getEventFromFileName(virtualFileName);

		// A filename without a readable date and time stops the whole file, because every row
		// depends on it.
		if (eventInfoStr == null)
		{
			throw new IOException("Cannot parse date/time from the filename '" + FileUtils.getNameWithoutExt(virtualFileName) + "' !  An example of the expected filename : DC_20111003_1548.txt");
		}

		//set event
		contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMdd", eventInfoStr[1], "HHmm", eventInfoStr[2]);

		//read lines
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		String[] fields = new String[2];
		int fieldCount;
		while ((fieldCount = reader.readLine('\t', fields)) != -1)
		{
			// Exactly two fields are required: location and value.
			if (fieldCount != 2)
			{
				throw new IOException("Wrong format at line " + reader.getLineNumber() + ". Example of the expected line (tab is column separator) : HERCOL004	29");
			}
			//set header from fields 0
			header.setLocationId(fields[0]);
			// Only the header and value change per row, so the time set above stays in effect.
			contentHandler.setTimeSeriesHeader(header);
			
			//set value from fields 1
			contentHandler.setValue('.', fields[1]);

			//apply row
			contentHandler.applyCurrentFields();
		}
	}

	/**
	 * Splits the filename (without extension) on '_' into prefix, date and time.
	 * Returns null when the name is too short or does not consist of three parts.
	 */
	private static String[] getEventFromFileName(final String fileName)
	{
		final String name = FileUtils.getNameWithoutExt(fileName);
		// The date and time parts with their separator alone take 13 characters ("20111003_1548"),
		// so shorter names cannot hold them.
		if (name.length() < 13)
		{
			return null;
		}

		String[] res = TextUtils.splitToWords(name, "_");
		// Three parts are required: prefix, date at index 1 and time at index 2. Any other count
		// returns null.
		if (res.length!=3)
		{
			return null; 
		}
		return res;
	}
}
