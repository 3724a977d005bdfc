/*
 * Reads semicolon-separated rows, each holding a combined location-and-parameter code, a
 * day/month/two-digit-year timestamp, a value and a signal quality, and applies each row to the
 * content handler as one event.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parser for Uruguay ugurDatav3.dat files
 * Example file:
file ugurDatav3.dat
1. auch0001;D;C;E;L
16/03/18 06:55;2.42;06
16/03/18 07:00;2.41;06
16/03/18 07:05;2.4;06
2. auch0002;D;C;E;L
16/03/18 06:55;2.8;06
16/03/18 07:00;2.79;06
16/03/18 07:05;2.78;06

loc_param;dateTime;value;signalQuality
col 0=loc_param;col 1=time;col 2=value;col3=signalQuality
 */
public class UraTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{

	public UraTimeSeriesParser()
	{	}

	@Override
	public void parse(final LineReader reader, final String virtualFileName,
			final TimeSeriesContentHandler contentHandler) throws IOException {
		// Values from -999.9999 to -999 are registered as missing before any row is read.
		contentHandler.addMissingValueRange(-999.9999f, -999f);
		String[] fields = new String[4];

		while (reader.readLine(';', fields) != -1)
		{
			// A fresh header per row, since location and parameter can change from one row to the
			// next.
			DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
			// Location is the first four characters and parameter the trimmed last five, so a
			// nine-character code such as abcdXYZ01 yields location abcd and parameter XYZ01;
			// anything shorter is rejected.
			if (fields[0].length() < 9)    //check for correct locationAndParameters
			{
				throw new IOException("location and parameter '" + fields[0] + "' should be specified in a field " +	"of at least 9 characters.\n" + reader.getFileAndLineNumber());
			}
			//1. location
			header.setLocationId(fields[0].substring(0, 4)); //4 first chars
			//2. parameter
			header.setParameterId(fields[0].substring(fields[0].length()-5).trim()); //last five chars
			contentHandler.setTimeSeriesHeader(header);
			//3. time
			contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yy HH:mm",fields[1]);
			//4. value and signalQuality
			String value = fields[2];
			String signalQuality = fields[3].trim();
			// The untrimmed value and the trimmed quality go together to the shared helper before
			// applyCurrentFields commits the row.
			BasqueParserHelper.setValueAndQuality(contentHandler,value,signalQuality);

			//apply row
			contentHandler.applyCurrentFields();
		}
	}

}
