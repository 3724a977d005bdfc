/*
 * Reads one little-endian binary radar mosaic: a header of integers and fixed-width text fields,
 * followed by a body of 16-bit integers. parseHeader passes the time, grid geometry, value
 * resolution and a series header (parameter and unit) to the content handler. parse then asks the
 * handler whether that series is rejected for this time, and if so it returns without reading the
 * body. Otherwise one layer of nx1 by ny1 cells is decoded to floats, its rows are flipped, and it
 * is handed over as coverage values. The values and byteBuffer arrays are kept between calls and
 * replaced only when the cell count changes.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.LittleEndianDataInputStream;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

@SuppressWarnings({ "PointlessArithmeticExpression", "UnusedDeclaration" })
public class MosaicRadarTimeSeriesParser implements BinaryParser<TimeSeriesContentHandler> {

    private static final Logger log = Logger.getLogger(MosaicRadarTimeSeriesParser.class);

    // Set by parseHeader; parse uses its size to size the buffers and decode the body.
    private Geometry geometry = null;
    private int nx1 = 0;
    private int ny1 = 0;
    private int nz1 = 0;
    private String projection = null;
    private int scale = 0;
    private int trulat1 = 0;
    private int trulat2 = 0;
    private int trulon = 0;
    private float nwLon = 0;
    private float nwLat = 0;
    private float xyScale = 0;
    private float dx1 = 0;
    private float dy2 = 0;
    private int iBbMode = 0;
    private String varName = null;
    private String varUnit = null;
    private int varScale = 0;
    private int imissing = 0;
    private int nradars = 0;
    private String[] radarNames = null;
    private float dxyScale = 0;
    private int size = 0;
    // Stays Long.MIN_VALUE until a header has been read.
    private long time = Long.MIN_VALUE;

    private float[] values = FloatArrayUtils.EMPTY_ARRAY;
    private byte[] byteBuffer = ByteArrayUtils.EMPTY_ARRAY;

    private LittleEndianDataInputStream is = null;
    private TimeSeriesContentHandler contentHandler = null;

    public MosaicRadarTimeSeriesParser() {
    }

    @Override
    public void parse(BufferedInputStream inputStream, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.contentHandler = contentHandler;
        is = new LittleEndianDataInputStream(inputStream);
        parseHeader();

        // By now the header, time and geometry are already on the handler, so the handler can
        // decide using this series and time.
        if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
            return; // get out as quickly as possible

        // Read the body data
        if (values.length != geometry.size()) {
            values = new float[geometry.size()];
            byteBuffer = new byte[geometry.size() * 2];
        }
        // one layer, the size of the geometry; the bytes of further layers are left unread
        is.readFully(byteBuffer);
        // Decodes geometry.size() 16-bit values using the factor 1/varScale; with varScale 10, a
        // stored 253 becomes 25.3.
        BinaryUtils.copy(
                byteBuffer, 0,
                geometry.size() * 2,
                values, 0,
                geometry.size(),
                NumberType.INT16, 0, 1f / varScale, imissing * varScale,
                ByteOrder.LITTLE_ENDIAN
        );
        // Leftover bytes, such as those of further layers when nz1 > 1, are only logged and are
        // not treated as an error.
        if (is.available() > 0 && log.isDebugEnabled())
            log.debug("Too many bytes available in " + virtualFileName);
        // Flips the row order so that the first row lines up with the geometry's first cell at the
        // north-west corner.
        GridUtils.reverseOrderRows(values, geometry);

        contentHandler.setCoverageValues(values);
        contentHandler.applyCurrentFields();
    }

    private void parseHeader() throws IOException {
        final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();

        // year, month, day, hour, minute, second
        final int year = is.readInt(), month = is.readInt(), day = is.readInt();
        final int hour = is.readInt(), minute = is.readInt(), second = is.readInt();
        final GregorianCalendar calendar = new GregorianCalendar(TimeZoneUtils.GMT);
        // clear() zeroes every field, including milliseconds, so the time comes only from the six
        // values read.
        calendar.clear();
        // The file's month counts from 1 while Calendar counts from 0, hence month - 1.
        calendar.set(year, month - 1, day, hour, minute, second);
        time = calendar.getTimeInMillis();
        contentHandler.setTime(time);
        nx1 = is.readInt();
        ny1 = is.readInt();
        nz1 = is.readInt();
        // The sizes are checked in long arithmetic so that the skip of 4 * nz1 bytes and the cell
        // byte count fit in an int; max(nz1, 1) still checks one layer when nz1 is 0. For example,
        // 7000 x 3500 x 1 x 2 = 49000000 passes.
        if (nx1 < 0 || ny1 < 0 || nz1 < 0
                || 4L * nz1 > Integer.MAX_VALUE
                || (long) nx1 * ny1 * Math.max(nz1, 1) * 2L > Integer.MAX_VALUE)
            throw new IOException("Invalid grid dimensions in header: " + nx1 + " x " + ny1 + " x " + nz1);
        projection = IOUtils.readTextFully(is, 4).trim();
        scale = is.readInt();
        trulat1 = is.readInt();
        trulat2 = is.readInt();
        trulon = is.readInt();
        // Coordinates are stored as integers times scale; casting to float before dividing avoids
        // integer division, so a raw -130500 with scale 1000 gives -130.5.
        nwLon = (float) is.readInt() / scale;
        nwLat = (float) is.readInt() / scale;
        xyScale = is.readInt();
        final int dx1int = is.readInt();
        final int dy2int = is.readInt();
        dxyScale = is.readInt();
        // dxyScale is a float, so this division keeps fractions: 10 / 1000 gives 0.01.
        dx1 = dx1int / dxyScale;
        dy2 = dy2int / dxyScale;
        // Skips four bytes for each of the nz1 levels without storing them.
        IOUtils.skipFully(is, 4 * nz1);
        iBbMode = is.readInt();
        // These 40 bytes, taken in two skips, are passed over without being stored.
        IOUtils.skipFully(is, 36);
        IOUtils.skipFully(is, 4);
        // The name and unit are read as 20 and 6 characters without the trim applied to the
        // projection and radar names.
        varName = IOUtils.readTextFully(is, 20);
        varUnit = IOUtils.readTextFully(is, 6);
        varScale = is.readInt();
        imissing = is.readInt();
        nradars = is.readInt();
        // When nradars is zero or negative, no names are read and radarNames is not assigned.
        if (nradars > 0) {
            final List<String> names = new ArrayList<String>();
            for (int i = 0; i < nradars; i++)
                names.add(IOUtils.readTextFully(is, 4).trim());
            radarNames = names.toArray(new String[names.size()]);
        }

        // This is the full volume over all levels; in the code shown it is only used in the debug
        // output.
        size = nx1 * ny1 * nz1;

        // Set the geometry
        // The center of the first (NW) cell lies half a cell from the NW point in the header
        final GeoPoint firstCellCenter = new Wgs1984Point(nwLat - dy2 / 2, nwLon + dx1 / 2);
        // The geometry holds ny1 rows by nx1 columns, a single layer, which is why the body read
        // covers only one layer.
        geometry = RegularGridGeometry.create(GeoDatum.WGS_1984, firstCellCenter, dx1, dy2, ny1, nx1);

        // Set geometry in content handler of parser
        contentHandler.setGeometry(geometry);
        // Set resolution of parsed values to content handler : the integer values are always decoded to float values and the resolution is calculated
        contentHandler.setValueResolution(1F / varScale);

        // Set TimeSeriesHeader in content handler of parser
        header.setParameterId(varName);
        header.setUnit(varUnit);
        contentHandler.setTimeSeriesHeader(header);

        // Called last so that every field it logs has already been assigned.
        debugHeader();
    }

    private void debugHeader() {
        // Returning early skips all the string building when debug logging is off.
        if (!log.isDebugEnabled()) return;
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Uses GMT to match the calendar that produced time.
        dateFormat.setTimeZone(TimeZoneUtils.GMT);
        final List<String> header = new ArrayList<String>(10);
        header.add(dateFormat.format(new Date(time)));
        header.add("nx1 = " + nx1);
        header.add("ny1 = " + ny1);
        header.add("nz1 = " + nz1);
        header.add("size = " + size);
        header.add("projection = " + projection);
        header.add("scale = " + scale);
        header.add("trulat1 = " + trulat1);
        header.add("trulat2 = " + trulat2);
        header.add("trulon = " + trulon);
        header.add("nw_lon = " + nwLon);
        header.add("nw_lat = " + nwLat);
        header.add("xy_scale = " + xyScale);
        header.add("dx1 = " + dx1);
        header.add("dy2 = " + dy2);
        header.add("i_bb_mode = " + iBbMode);
        header.add("varName = " + varName);
        header.add("varUnit = " + varUnit);
        header.add("var_scale = " + varScale);
        header.add("imissing = " + imissing);
        header.add("nradars = " + nradars);
        if (radarNames != null)
            for (int i = 0; i < radarNames.length; i++) {
                header.add("radarName = " + radarNames[i]);
            }
        header.add("dxyScale = " + dxyScale);
        log.debug(TextUtils.join(header, '\n'));
    }
}
