/*
 * Reads a SWAN version 1 wave spectrum text file and sends its spectra to a content handler. The
 * header sections are read in a fixed order: optional TIME, then LOCATIONS or LONLAT, then AFREQ
 * or RFREQ, then optional NDIR or CDIR, then QUANT. These calls store the locations, frequency and
 * direction axes, quantities, units and exception values in fields. After that, each time block
 * holds a date-time line and then one spectrum per location, and the block is repeated until input
 * ends. Without a direction section each spectrum is 1D, with one row per frequency and one column
 * per quantity. Otherwise it is 2D, with one row per frequency and one column per direction,
 * scaled by a factor. For stationary files every block gets the time passed to setTimeZero.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.CharArrayUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.coverage.PointGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class SwanSpectrumTimeSeriesParser implements TextParser<TimeSeriesContentHandler>, TimeZeroConsumer {

	private LineReader reader = null;
	private TimeSeriesContentHandler contentHandler = null;
	/**
	 * Time given to every spectrum when the file has no TIME section.
	 */
	private long timeZero = 0;
	private boolean stationary = false;
	private PointGeometry[] locations = null;
	private String frequencyParameter = null;
	private float[] frequencies = null;
	/**
	 * Smallest decimal resolution found among the frequency values, or NaN until the frequencies
	 * are read.
	 */
	private float frequencyValueResolution = Float.NaN;
	private String directionParameter = null;
	private float[] directions = null;
	private float directionValueResolution = Float.NaN;
	private String[] quantities = null;
	private String[] units = null;
	private float[] exceptionValues = null;
	private DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
	/**
	 * Holds one 2D spectrum in frequency-major order and is reused across locations and time
	 * steps.
	 */
	private float[] buffer = FloatArrayUtils.EMPTY_ARRAY;
	/**
	 * columns[k][i] holds quantity k at frequency i for the current 1D spectrum.
	 */
	private float[][] columns = new float[0][];
	/**
	 * Shared raw line buffer that grows by half whenever a line does not fit, for example from 10
	 * to 15 to 22 chars, and keeps its larger size afterwards.
	 */
	private char[] line = new char[10];

	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
		this.reader = reader;
		this.contentHandler = contentHandler;
		reader.setCommentLinePrefix('$');
		reader.setSkipEmptyLines(true);
		// The first non-comment line must be "SWAN 1". Lines starting with '$' and blank lines are
		// skipped.
		String[] firstLine = reader.readLine(' ');
		if(firstLine.length == 0 || !TextUtils.equals(firstLine[0], "SWAN"))
			throw new IOException("File should start with text SWAN");
		if(firstLine.length == 1) throw new IOException("version number is missing");
		if (!TextUtils.equals(firstLine[1], "1")) throw new IOException("Unsupported file format version " + firstLine[1]);
		parseTimeCoding();
		parseLocations();
		parseFrequencies();
		parseDirections();
		parseQuantities();
		while (hasNext()) {
			parseDateTime();
			// parseDirections leaves directions empty only when no direction section exists, and
			// that choice selects 1D spectra.
			if (directions.length == 0) parse1DSpectra();
			else parse2DSpectra();
		}

	}

	/**
	 * Peeks one line and resets the reader, so parseDateTime or the spectrum parsers still read
	 * that line.
	 */
	private boolean hasNext() throws IOException {
		reader.mark(50);
		try {
			return reader.readLine() != null;
		} finally {
			reader.reset();
		}
	}

	private void parse1DSpectra() throws Exception {
		header.setDomainParameterIds(new String[]{frequencyParameter});
		header.setDomainUnits(new String[]{"Hz"});
		contentHandler.setDomainAxesValueResolutions(new float[]{frequencyValueResolution});
		contentHandler.setDomainAxesValues(new float[][]{frequencies});
		// The columns are reallocated for each time block and shared by all locations in that
		// block. Each location fills every row before its values are sent.
		columns = new float[quantities.length][frequencies.length];
		for (int i = 0; i < locations.length; i++) {
			header.setGeometry(locations[i]);
			create1DHeaders();
			parse1DSpectrum(i);
		}
	}

	/**
	 * Registers one alias per quantity, with the quantity index as alias id. It runs again for
	 * each location because the geometry in the shared header changes.
	 */
	private void create1DHeaders() {
		for (int i = 0; i < quantities.length; i++) {
			header.setParameterId(quantities[i]);
			header.setUnit(units[i]);
			contentHandler.createTimeSeriesHeaderAlias(i, header);
		}
	}

	private void parse1DSpectrum(int locationIndex) throws Exception {
		String[] tag = reader.readLine(' ');
		// Each 1D spectrum must start with "LOCATION n", where n is 1-based, so the first location
		// must read "LOCATION 1".
		if (!StringArrayUtils.equals(tag, new String[]{"LOCATION", TextUtils.toString(locationIndex + 1)}))
			throw new IOException("LOCATION " + (locationIndex + 1) + " expected;" + TextUtils.join(tag, " "));
		// One resolution, the smallest seen in any valid value of this location, is applied to
		// every quantity of the spectrum.
		float minValueResolution = Float.POSITIVE_INFINITY;
		char[] line = this.line;
		for (int i = 0; i < frequencies.length; i++) {
			int length;
			// A result of -2 means the line did not fit the buffer, so a larger buffer is tried. A
			// result of -1 means end of input.
			while ((length = reader.readLine(line)) == -2) {
				line = new char[line.length * 3 / 2];
				this.line = line;
			}
			if (length == -1) throw new EOFException();
			int sepPos = -1;

			int c;
			int k = 0;
			// Splits on spaces by hand. sepPos marks the last separator, and j == length ends the
			// last token. For "0.1  2.5" the space at j=3 yields "0.1", the space at j=4 gives end
			// < start and only moves sepPos, and j=8 yields "2.5".
			for (int j = 0; j <= length; j++) {
				c = line[j];
				if (c == ' ' || j == length) {
					int start = sepPos + 1;
					int end = j - 1;
					if (end < start) sepPos = j;
					else {
						if (start != length) {
							if (k >= quantities.length) throw new IOException("More values than quantities expected;" + k);
							float value;
							int len = end - start + 1;
							value = (float) TextUtils.parseDouble(line, start, len, '.');
							// Values equal to the quantity's exception value become NaN and do not
							// affect the resolution.
							if (Float.isNaN(value) || value == exceptionValues[k]) value = Float.NaN;
							else {
								float valueResolution = TextUtils.getValueResolution(line, start, len, '.');
								if (valueResolution < minValueResolution) minValueResolution = valueResolution;
							}
							columns[k++][i] = value;
						}
						sepPos = j;
					}
				}
			}
			// Each frequency row must hold exactly one value per quantity.
			if (k != quantities.length) throw new IOException("Value for every quantity expected;" + k);
		}
		for (int i = 0; i < quantities.length; i++) {
			contentHandler.setTimeSeriesHeader(i);
			contentHandler.setValueResolution(minValueResolution);
			contentHandler.setValues(columns[i]);
			contentHandler.applyCurrentFields();
		}
	}

	private void parse2DSpectra() throws Exception {
		contentHandler.setDomainAxesValueResolutions(new float[]{frequencyValueResolution, directionValueResolution});
		contentHandler.setDomainAxesValues(new float[][]{frequencies, directions});
		// 2D spectra use only the first quantity, unit and exception value.
		assert quantities.length == 1;
		header.setParameterId(quantities[0]);
		header.setUnit(units[0]);
		header.setDomainParameterIds(new String[]{frequencyParameter, directionParameter});
		header.setDomainUnits(new String[]{"Hz", "degree"});
		for (int i = 0; i < locations.length; i++) {
			header.setGeometry(locations[i]);
			contentHandler.setTimeSeriesHeader(header);
			parse2DSpectrum();
		}
	}

	private void parse2DSpectrum() throws Exception {
		int bufferSize = frequencies.length * directions.length;
		if (buffer.length != bufferSize) buffer = new float[bufferSize];
		float exceptionValue;
		// The tag index selects the handling: 0 (NODATA) gives an all-NaN spectrum, 1 (ZERO) gives
		// an all-zero spectrum, and 2 (FACTOR) is followed by a factor line and the scaled rows.
		int tag = parseTag("NODATA", "ZERO", "FACTOR");
		if (tag == 0) {
			Arrays.fill(buffer, Float.NaN);
			contentHandler.setValues(buffer);
			contentHandler.applyCurrentFields();
			return;
		}
		if (tag == 1) {
			Arrays.fill(buffer, 0);
			contentHandler.setValues(buffer);
			contentHandler.applyCurrentFields();
			return;
		}
		assert tag == 2;
		String factorText = reader.readLine();
		if (factorText == null) throw new EOFException();
		double factor = TextUtils.tryParseDouble(factorText, Double.NaN);
		if (Double.isNaN(factor)) throw new IOException("Number expected for factor;" + factorText);
		assert exceptionValues.length == 1;
		exceptionValue = exceptionValues[0];
		char[] line = this.line;
		int k = 0;
		// The buffer is filled frequency-major, k = i * directions.length + p. With 3 directions,
		// frequency 1 and direction 2 land at k = 5.
		for (int i = 0; i < frequencies.length; i++) {
			int length;
			while ((length = reader.readLine(line)) == -2) {
				line = new char[line.length * 3 / 2];
				this.line = line;
			}
			if (length == -1) throw new EOFException();
			int sepPos = -1;

			int c;
			int p = 0;
			for (int j = 0; j <= length; j++) {
				c = line[j];
				if (c == ' ' || j == length) {
					int start = sepPos + 1;
					int end = j - 1;
					if (end < start) sepPos = j;
					else {
						if (start != length) {
							if (p >= directions.length) throw new IOException("More values at row than directions");
							float value;
							int len = end - start + 1;
							value = (float) TextUtils.parseDouble(line, start, len, '.');
							// The exception value is compared with the raw number before scaling.
							// With factor 0.001, a raw 250 becomes 0.25.
							if (value == exceptionValue) value = Float.NaN;
							else value = (float) (value * factor);
							buffer[k++] = value;
							p++;
						}
						sepPos = j;
					}
				}
			}
			// Each row must hold exactly one value per direction. Extra values fail inside the
			// loop and missing values fail here.
			if (p < directions.length) throw new IOException("Less values (" + p + ") at row than directions (" + directions.length + ')');
		}
		// Raw values are written as whole multiples of the factor, so the factor serves as the
		// resolution of the scaled values.
		contentHandler.setValueResolution((float) factor);
		contentHandler.setValues(buffer);
		contentHandler.applyCurrentFields();
	}

	private void parseTimeCoding() throws Exception {
		// Without a TIME line the file is stationary, and parseOptionalTag rewinds so that line is
		// read as the locations tag.
		int tag = parseOptionalTag("TIME");
		stationary = tag == -1;
		if (stationary) return;
		String coding = parseTextValue("time coding");
		if (!TextUtils.equals(coding, "1")) throw new IOException("Only time coding 1 is supported (ISO-notation)");
	}

	private void parseLocations() throws Exception {
		int tag = parseTag("LOCATIONS", "LONLAT");
		String[] countLine = reader.readLine(' ');
		if (countLine == null) throw new EOFException();
		// The fallback -1 makes a non-numeric count fail the same positive check as zero.
		int count = TextUtils.tryParseInt(countLine[0], 0, countLine[0].length(), -1);
		if (count <= 0) throw new IOException("Positive number expected for number of locations " + countLine[0]);
		// Tag 0 (LOCATIONS) uses the handler's default datum. Tag 1 (LONLAT) means longitude and
		// latitude in WGS 1984.
		GeoDatum geoDatum = tag == 0 ? contentHandler.getDefaultGeoDatum() : GeoDatum.WGS_1984;
		locations = new PointGeometry[count];
		// The array leaves room for a third token, so a line with three tokens returns 3 and is
		// rejected.
		String[] coordinateLine = new String[3];
		for (int i = 0; i < locations.length; i++) {
			int numberCount = reader.readLine(' ', coordinateLine);
			if (numberCount != 2) throw new IOException("Two numbers expected for coordinate;" + numberCount);
			double x = TextUtils.tryParseDouble(coordinateLine[0], Double.NaN);
			if (Double.isNaN(x)) throw new IOException("Number expected for x coordinate;" + coordinateLine[0]);
			double y = TextUtils.tryParseDouble(coordinateLine[1], Double.NaN);
			if (Double.isNaN(y)) throw new IOException("Number expected for y coordinate;" + coordinateLine[1]);
			locations[i] = new PointGeometry(geoDatum.createXYZ(x, y, 0));
		}
	}

	private void parseFrequencies() throws Exception {
		String[] ids = {"AFREQ", "RFREQ"};
		int tag = parseTag(ids);
		// The parameter id is the tag text itself, so it is "AFREQ" or "RFREQ".
		frequencyParameter = ids[tag];
		frequencies = new float[parseCount("frequencies")];
		frequencyValueResolution = parseDomainValues(frequencies, "frequencies");
	}

	private void parseDirections() throws Exception {
		String[] ids = {"NDIR", "CDIR"};
		int tag = parseOptionalTag(ids);
		if (tag == -1) {
			directionParameter = null;
			directions = FloatArrayUtils.EMPTY_ARRAY;
		} else {
			// Only nautical directions are accepted. A CDIR section stops parsing with an
			// exception.
			if(!"NDIR".equals(ids[tag])) {
				throw new UnsupportedOperationException(getClass().getSimpleName()
						+ " only supports reading of nautical directions. " +
						"Please use NDIR (nautical directions) instead of " + ids[tag] +
						" in the data to import.");
			}

			directionParameter = ids[tag];
			directions = new float[parseCount("directions")];
			directionValueResolution = parseDomainValues(directions, "direction");

		}
	}

	/**
	 * Reads one value per line from the first token and ignores the rest of the line. It returns
	 * the smallest resolution reported by getValueResolution over all values.
	 */
	private float parseDomainValues(float[] array, String name) throws IOException {
		float minValueResolution = Float.POSITIVE_INFINITY;
		char[] line = this.line;
		LineReader reader = this.reader;
		for (int i = 0; i < array.length; ) {
			int length;
			while ((length = reader.readLine(line)) == -2) {
				line = new char[line.length * 3 / 2];
				this.line = line;
			}
			if (length == -1) throw new EOFException();
			int start = CharArrayUtils.indexOfNot(line, 0, length, ' ');
			// A line of only spaces is rejected, because a value is expected on every line.
			if (start == -1) throw new IOException(name + " expected");
			// The search runs from start over the rest of the line, and the token length is
			// measured up to the next space or the line end.
			int end = CharArrayUtils.indexOf(line, start, length - start, ' ');
			if (end != -1) length = end - start;
			else length -= start;
			float valueResolution = TextUtils.getValueResolution(line, start, length, '.');
			if (valueResolution < minValueResolution) minValueResolution = valueResolution;
			try {
				float value = (float) TextUtils.parseDouble(line, start, length, '.');
				array[i++] = value;
			} catch (NumberFormatException e) {
				throw new IOException("Number expected for " + name + ';' + new String(line, start, length));
			}
		}
		return minValueResolution;
	}

	/**
	 * After the QUANT tag and count, each quantity takes three lines: name, unit and exception
	 * value. The fields are assigned only after all quantities are read.
	 */
	private void parseQuantities() throws Exception {
		parseTag("QUANT");
		int count = parseCount("quantities");
		String[] quantities = new String[count];
		String[] units = new String[count];
		float[] exceptionValues = new float[count];
		for (int i = 0; i < quantities.length; i++) {
			quantities[i] = parseTextValue("quantity");
			units[i] = parseTextValue("unit");
			exceptionValues[i] = parseNumberValue("exception value");
		}
		this.quantities = quantities;
		this.units = units;
		this.exceptionValues = exceptionValues;
	}

	private void parseDateTime() throws Exception {
		if (stationary) {
			contentHandler.setTime(timeZero);
			return;
		} else {
			String dateTimeText = reader.readLine();
			if (dateTimeText == null) throw new EOFException();
			// Non-stationary times are parsed as "yyyyMMdd.HHmmss" in the handler's default time
			// zone.
			contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMdd.HHmmss", dateTimeText);
		}
	}

	/**
	 * Returns the index of the line's first token in allowedTags and throws when the token is not
	 * listed.
	 */
	private int parseTag(String... allowedTags) throws Exception {
		String[] line = reader.readLine(' ');
		if (line == null) throw new EOFException();
		assert line.length > 0;
		int res = StringArrayUtils.indexOf(allowedTags, line[0]);
		if (res == -1) throw new IOException(TextUtils.join(allowedTags, " or ") + " expected instead of " + line[0]);
		return res;
	}

	/**
	 * Returns -1 and rewinds to the mark when the first token is not an allowed tag, so the next
	 * parser reads the same line.
	 */
	private int parseOptionalTag(String... allowedTags) throws Exception {
		reader.mark(80);
		String[] line = reader.readLine(' ');
		if (line == null) throw new EOFException();
		assert line.length > 0;
		int res = StringArrayUtils.indexOf(allowedTags, line[0]);
		if (res == -1) reader.reset();
		return res;
	}

	private int parseCount(String name) throws Exception {
		String[] line = reader.readLine(' ');
		if (line == null) throw new EOFException();
		assert line.length > 0;
		int res = TextUtils.tryParseInt(line[0], 0, line[0].length(), -1);
		if (res <= 0) throw new IOException("Positive number expected for number of " + name + ';' + line[0]);
		return res;
	}

	private String parseTextValue(String name) throws Exception {
		String[] line = reader.readLine(' ');
		if (line == null) throw new EOFException(name + " is missing");
		assert line.length > 0;
		return line[0];
	}

	private float parseNumberValue(String name) throws Exception {
		String[] line = reader.readLine(' ');
		if (line == null) throw new EOFException();
		assert line.length > 0;
		float res = (float) TextUtils.tryParseDouble(line[0], Double.NaN);
		if (Double.isNaN(res)) throw new IOException("Number expected for " + name + ';' + line[0]);
		return res;
	}

	/**
	 * Must be called before parse for a stationary file, because parseDateTime uses this value for
	 * every block.
	 */
	public void setTimeZero(long timeZero) {
		this.timeZero = timeZero;
	}

}
