/*
 * Writes 2D spectral time series as a Swan spectral text file. serialize checks that the first
 * series has exactly two domain axes, then writes header, time coding, locations, frequency and
 * direction axes, quantity and values in that order. Each section selects series and time indices
 * on the shared content before reading it. Labels padded to 40 characters followed by a title form
 * most lines. The spectra are written as integers with a scaling factor per series per time step.
 */
package nl.ixvodex.timeseriesserializers;

import java.io.IOException;

import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.TextSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * Serializes a content whose domain parameters should be the
 * <code>AFREQ</code> or <code>RFREQ</code> parameter for frequencies and the
 * <code>NDIR</code> or <code>CDIR</code> parameter for directions, and
 * gives a Swan directional 2D file format.
 */
public class SwanSpectrumTimeSeriesSerializer implements TextSerializer<TimeSeriesContent> {

    /**
     * Written in place of NaN energies; matches the exception value written in writeQuantity.
     */
    public static final int MISSING_VALUE = -99;
    /**
     * Padding source for writeValue, so a field can be padded by at most 15 spaces.
     */
    private final char[] spaces = TextUtils.space(15).toCharArray();
    private final char[] charBuffer = new char[20];
    private LineWriter writer = null;
    private TimeSeriesContent content = null;
    /**
     * Reused across time steps and series; write2DSpectrum reallocates it only when the
     * frequency-by-direction size changes.
     */
    private float[] buffer = FloatArrayUtils.EMPTY_ARRAY;

    @Override
    public void serialize(TimeSeriesContent content, LineWriter writer, String virtualFileName) throws Exception {
        this.content = content;
        this.writer = writer;

        content.setContentTimeIndex(0);
        content.setTimeSeriesIndex(0);
        if (content.getTimeSeriesHeader().getDomainParameterCount() != 2)
            throw new UnsupportedOperationException("Only 2D spectra are supported");
        // Set missings to NaN
        content.setMissingValue(Float.NaN);
        content.setUnreliablesAsMissings(true);

        writeHeader();
        writeTimeCoding();
        writeLocations();
        writeDomainValues(0, "frequencies", false, "AFREQ", "RFREQ");
        writeDomainValues(1, "directions", true, "NDIR", "CDIR");
        writeQuantity();
        writeValues();
    }

    private void writeHeader() throws Exception {
        writeLine("SWAN   1", "Swan standard spectral file, version");
        writer.writeLine("$   Data exported by FEWS for SWAN");
        writer.writeLine("$   Project:                 ;  run number:     ");
    }

    private void writeTimeCoding() throws Exception {
        writeLine("TIME", "time-dependent data");
        writeLine(TextUtils.padLeft("1", 6), "time coding option");
    }

    private void writeLocations() throws Exception {
        content.setTimeSeriesIndex(0);

        // The first series' geo datum decides the heading and is used for every location.
        GeoDatum geoDatum = content.getTimeSeriesHeader().getGeometry().getGeoDatum();
        if (geoDatum == GeoDatum.WGS_1984)
            writeLine("LONLAT", "locations in spherical coordinates");
        else
            writeLine("LOCATIONS", "locations in " + geoDatum);
        int n = content.getTimeSeriesCount();
        writeLine(TextUtils.padLeft(TextUtils.toString(n), 6), "number of locations");
        for (int i = 0; i < n; i++) {
            content.setTimeSeriesIndex(i);
            TimeSeriesHeader header = content.getTimeSeriesHeader();
            Geometry geometry = header.getGeometry();
            double lat = geometry.getY(0);
            double lon = geometry.getX(0);
            // Longitudes above 180 are shifted into the -180..180 range, for example 350 becomes
            // -10.
            if (geoDatum == GeoDatum.WGS_1984 && lon > 180.0)
                lon -= 360.0;
            writeValue(lon, 12, 7);
            writer.write(" ");
            writeValue(lat, 12, 7);
            writer.newLine();
        }
    }

    /**
     * Validates and writes one axis from the first series at time 0. The id must be one of
     * allowedIds; it is written as the label with the axis unit as title, followed by the value
     * count and one value per line, 10 wide with 4 decimals.
     */
    private void writeDomainValues(int domainIndex, String axisName, boolean reverse, String... allowedIds) throws Exception {
        content.setTimeSeriesIndex(0);
        content.setContentTimeIndex(0);

        TimeSeriesHeader header = content.getTimeSeriesHeader();
        String id = header.getDomainParameterId(domainIndex);
        if (!StringArrayUtils.contains(allowedIds, id))
            throw new Exception("Use parameter id mapping to map " +
                    axisName + " to " +
                    TextUtils.join(allowedIds, " or "));

        writeLine(id, header.getDomainUnit(domainIndex));

        int count = content.getDomainAxisValueCount(domainIndex);
        writeLine(TextUtils.padLeft(TextUtils.toString(count), 6), "number of " + axisName);

        float[] values = new float[count];
        content.readDomainAxisValues(domainIndex, values);
        // Directions are written in reversed order; write2DSpectrum reorders the value columns to
        // follow this axis.
        if (reverse) FloatArrayUtils.reverse(values);
        for (int i = 0; i < count; i++) {
            writeValue(values[i], 10, 4);
            writer.newLine();
        }
    }

    private void writeQuantity() throws IOException {
        content.setTimeSeriesIndex(0);
        final TimeSeriesHeader header = content.getTimeSeriesHeader();

        writer.writeLine("QUANT");
        writeLine(TextUtils.padLeft("1", 6), "number of quantities in table");
        writeLine(header.getParameterId(), "id");
        writeLine(header.getUnit(), "unit");
        writeLine("   -0.9900E+02", "exception value");
    }

    private void writeValues() throws IOException {
        content.setContentTimeIndex(0);
        for (int j = 0, m = content.getContentTimeCount(); j < m; j++) {
            content.setContentTimeIndex(j);
            write2DSpectrum();
        }
    }

    private void write2DSpectrum() throws IOException {
        int nFreqs = content.getDomainAxisValueCount(0);
        int nDirs = content.getDomainAxisValueCount(1);
        if (buffer.length != nFreqs * nDirs)
            buffer = new float[nFreqs * nDirs];

        writeLine(content.getTime(content.getDefaultTimeZone(), "yyyyMMdd.HHmmss"), "date and time");
        for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
            content.setTimeSeriesIndex(i);
            // A series with no value at this time step writes nothing, not even NODATA.
            if (!content.isTimeAvailable())
                continue;

            content.readValues(buffer);
            // NaN here means every energy is missing, which gives NODATA.
            float max = FloatArrayUtils.maxSkipNaN(buffer);

            if (Float.isNaN(max)) {
                writer.writeLine("NODATA");
                continue;
            }

            writer.writeLine("FACTOR");
            GridUtils.reverseOrderCols(buffer, nFreqs, nDirs);

            // Determine factor between integers in buffer
            // and values in buffer.
            float factor = content.getValueResolution();
            // The value resolution is used when it keeps max/factor below six digits. Otherwise
            // factor = max / 99999 maps the maximum to about 99999. For example, max 500 with
            // resolution 0.001 gives 500000 (six digits), so the factor becomes about 0.005.
            if (Float.isNaN(factor) ||
                    TextUtils.getNumberOfDigits(MathUtils.round(max / factor)) >= 6) {
                factor = max / 99999.0f;
            }

            // Float rounding can still give 100000; each factor of ten removes a digit until every
            // integer fits the 6-wide field.
            while (TextUtils.getNumberOfDigits(MathUtils.round(max / factor)) >= 6) {
                factor *= 10.0f;
            }

            writer.writeLine(TextUtils.padLeft(Float.toString(factor), 16));
            // For every frequency
            int index = 0;
            // Buffer layout is frequency-major: one output line per frequency, holding nDirs
            // values.
            for (int f = 0; f < nFreqs; f++) {
                // For every direction
                for (int d = 0; d < nDirs; d++) {
                    float energy = buffer[index++];
                    if (Float.isNaN(energy))
                        writeValue(MISSING_VALUE, 6, 0);
                    else {
                        int energyInt = Math.round(energy / factor);
                        // Energies are expected to be non-negative; a negative scaled value aborts
                        // the export.
                        if (energyInt < 0)
                            throw new IOException("Energy should be a positive number");
                        writeValue(energyInt, 6, 0);
                    }
                }
                writer.writeLine("");
            }
        }
    }

    /**
     * Right-aligns the value in a field of the given width. A formatted text wider than the
     * column, or padding over 15, does not fit the buffers used.
     */
    private void writeValue(double value, int column, int decimals) throws IOException {
        int i = TextUtils.format(charBuffer, 0, value, '.', decimals, decimals);
        writer.write(spaces, 0, column - i);
        writer.write(charBuffer, 0, i);
    }

    private void writeLine(String label, String title) throws IOException {
        // Labels longer than 40 characters are not padded further.
        writer.writeLine(TextUtils.padRight(label, 40) + title);
    }
}
