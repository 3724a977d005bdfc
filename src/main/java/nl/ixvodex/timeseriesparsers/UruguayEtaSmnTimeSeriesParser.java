/*
 * Reads a gridded forecast table in four parts: a forecast time on the fourth line, a line of
 * column dates, a line of column hours, and then one row per grid point holding latitude,
 * longitude and one value per column. Each row is matched to the nearest cell of the geometry
 * supplied by the content handler and stored in a time-by-cell matrix. Each column is then pushed
 * as one coverage. The handler can reject the whole file once the forecast time is set, or reject
 * single times at the end.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

/**
 * Parser for forecast timeseries, uruguay 'eta smn' files.  Parser for ETA SMN .dat files in which the grid comes from grids.xml.
 */
public class UruguayEtaSmnTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	private static final Logger log = Logger.getLogger(UruguayEtaSmnTimeSeriesParser.class);

	/**
	 * Shared parser for stamps such as 28/ENE/2011 00UTC, read in GMT with Spanish month
	 * abbreviations.
	 */
	private static final FastDateFormat fastDateFormat = FastDateFormat.getInstance("dd/MMM/yyyy HH'UTC'",TimeZoneUtils.GMT,new Locale("es", "es"), null);
	
	public UruguayEtaSmnTimeSeriesParser()
	{	}

	@Override
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception
	{
		//forecast time line
		reader.skipLines(3);
		String[] fields = reader.readLine(' ');
		int fieldCount = fields.length;
		if (fieldCount < 2)
		{
			throw new IOException("Cannot read forecast time from line " + reader.getLineNumber() + ". Example of the expected line : BASADO EN EL ANALISIS DEL  28/ENE/2011 00UTC");
		}
		// The date and hour are the last two tokens, so any leading words on the line are ignored.
		long forecastTime = fastDateFormat.parseToMillis(fields[fieldCount-2]+" "+fields[fieldCount-1]);
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		header.setForecastTime(forecastTime);
		contentHandler.setTimeSeriesHeader(header);

		//check if we have to skip reading this file
		if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
		{
			if (log.isDebugEnabled()) {log.debug(virtualFileName + " is skipped. Header: " + header.toString());}
			// Returning here skips all grid rows when no time of this forecast can be accepted.
			return;
		}

		//time line
		reader.skipLines(1);
		String[] strDates = reader.readLine(' ');
		fields = reader.readLine(' ');
		// The date line has two tokens more than the hour line, lining up with the latitude and
		// longitude columns of the data rows; for example, 5 date tokens and 3 hours give 3 times
		// and data rows of 5 fields.
		if (strDates.length - 2 != fields.length)
		{
			throw new IOException("Wrong format at line " + (reader.getLineNumber() - 1) + " and/or " + reader.getLineNumber() + ". Number of dates is not the same as number of times: " + (strDates.length - 2) + " != " + fields.length);
		}

		long [] times = new long[fields.length];
		for (int i = 0, ii = fields.length; i < ii; i++)
		{
			times[i] = fastDateFormat.parseToMillis(strDates[i+2]+" "+fields[i]);
		}

		//init values matrix time, grid
		Geometry geometry = contentHandler.getOverrulingGeometry(); 
		if (geometry==null)
		{
			throw new IOException("Config error, no grid geometry defined for "+header.toString());
		}
		int geometrySize = geometry.size();
		float[][] values = new float[times.length][geometrySize];//times, geommetry size
		for (int i = 0, ii = times.length; i < ii; i++)
		{
			// NaN stays in every cell for which the file has no row, so those cells remain
			// missing.
			Arrays.fill(values[i],Float.NaN);//fill with missing values
		}
		
		EditableGeoPoint point = geometry.getGeoDatum().createEditablePoint();
		fields = new String[strDates.length];
		final int expectedFieldCount = strDates.length;
		int ignoredGridPoints = 0;
		while ((fieldCount = reader.readLine(' ',fields)) != -1)
		{
			if (fieldCount!= expectedFieldCount)
			{
				throw new IOException("Wrong format at line " + reader.getLineNumber() + ". The line should contain lat, lon and "+expectedFieldCount+" values, separated by spaces");
			}
			double lat = Double.parseDouble(fields[0]);
			double lon = Double.parseDouble(fields[1]);
			point.setLatLongZ(lat, lon, 0d);

			// Each row goes to its nearest cell; a later row that maps to the same cell overwrites
			// the earlier one.
			int cellIndex = geometry.indexOfClosestPoint(point); //-1 if no cell found
			if (cellIndex==-1)
			{
				if (log.isDebugEnabled()) {log.debug(virtualFileName + " : grid point " + point + " in the file does not match a cell in the geometry in grids.xml");}
				++ignoredGridPoints;
			}
			else //cell index was found
			{
				for (int i = 0, ii = times.length; i < ii; i++)
				{
					values[i][cellIndex] = TextUtils.parseFloat(fields[i+2]); //+2 because of lat and lon
				}
			}
		}
		if (ignoredGridPoints>0)
		{
			log.warn(virtualFileName + " : " +ignoredGridPoints + " grid points did not match a cell in the geometry in grids.xml. See debug messages for exact points");
		}

		//push result
		for (int i = 0, ii = times.length; i < ii; i++)
		{
			contentHandler.setTime(times[i]);
			// Rejection of single times is checked only here, after the whole file has been read.
			if (!contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
			{
				contentHandler.setCoverageValues(values[i]);
				contentHandler.applyCurrentFields();
			}
		}
	}

}
