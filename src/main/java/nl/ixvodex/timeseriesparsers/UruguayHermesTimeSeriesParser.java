package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * UruguayHermesTimeSeriesParser  - shef - .txt files
 * 
 * An example of the expected line (tab is column separator) :   55	14/11/2011	12:30	3.685	394090	12.491	26
 */
public class UruguayHermesTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	/**
	 * The order must match columns 3 to 6 of each line.
	 */
	private static final String[] PARAMETERS = new String[] { "Nivel", "Precipitaciones", "VoltajeBateria", "RSI"};

	public UruguayHermesTimeSeriesParser()
	{	}

	@Override
	public void parse(final LineReader reader,
			final String virtualFileName,
			final TimeSeriesContentHandler contentHandler) throws Exception {
		contentHandler.addMissingValue("nan");

		// One header is reused. The location is set per line and the parameter per value.
		DefaultTimeSeriesHeader rootHeader = new DefaultTimeSeriesHeader();
		String[] fields = new String[7];
		int fieldCount;
		while ((fieldCount = reader.readLine('\t', fields)) != -1) {
			// Exactly seven fields are required: location, date, time and four values.
			if (fieldCount != 7) {
				throw new IOException(
						"Wrong format at line "
								+ reader.getLineNumber()
								+ ". Example of the expected line (tab is column separator) :   55	14/11/2011	12:30	3.685	394090	12.491	26");
			}
			//set property values to root header and time
			rootHeader.setLocationId(fields[0]);
			// All four parameter rows of a line share this time and location.
			contentHandler.setTime(contentHandler.getDefaultTimeZone(),
					"dd/MM/yyyy", fields[1], "HH:mm", fields[2]);

			//for each var:  set header, value and quality which uses same date time and locid
			for (int i = 0, ii = PARAMETERS.length; i < ii; i++) {
				rootHeader.setParameterId(PARAMETERS[i]);
				contentHandler.setTimeSeriesHeader(rootHeader);							
				contentHandler.setValue('.', fields[3 + i]);
				//apply row
				contentHandler.applyCurrentFields();
			}
		}
	}
}
