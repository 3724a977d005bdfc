/*
 * Writes time series as a Menyanthes text file in three blocks: a header, one description row per
 * series, then one value row per available time step of each series. serialize stores the content
 * and writer in fields, and the write methods then move through the content by setting its series
 * and time indices. The series rows read four location attributes by the names in the constants;
 * getDoubleAttribute returns NaN for an absent or non-numeric attribute, and the callers turn NaN
 * into a fallback text.
 */
package nl.ixvodex.timeseriesserializers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.ixvodex.util.Properties;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.TextSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.log4j.Logger;

/**
 * Creates a serializer that produces a Menyanthes file.
 * <p/>
 * First a header, then all time series descriptions, then all values.
 * <p/>
 * Four location attributes are read, see constants.
 * <p/>
 * If one of the 4 attributes is missing, a warning is logged once, further ones are logged at debug level.
 * If possible, NaN is substituted by FEWS related value: Maaiveld-NAP-> Geometry.z or "0".
 * Other attributes -> empty field.
 *
 */
public class MenyanthesTimeSeriesSerializer implements TextSerializer<TimeSeriesContent> {
    final private static Logger log = Logger.getLogger(MenyanthesTimeSeriesSerializer.class);

    public static final String LOCATION_ATTRIBUTE_MAAIVELD_NAP = "LOCATION_ATTRIBUTE_MAAIVELD_NAP";
    public static final String LOCATION_ATTRIBUTE_MEETPUNT_NAP = "LOCATION_ATTRIBUTE_MEETPUNT_NAP";
    public static final String LOCATION_ATTRIBUTE_BOVENKANT_FILTER = "LOCATION_ATTRIBUTE_BOVENKANT_FILTER";
    public static final String LOCATION_ATTRIBUTE_ONDERKANT_FILTER = "LOCATION_ATTRIBUTE_ONDERKANT_FILTER";
    /**
     * Per instance, so the first NaN attribute value met by this serializer is logged as a warning
     * and any later ones only at debug level.
     */
    private boolean missingAttributeWarningGiven = false;

    private LineWriter writer = null;
    private TimeSeriesContent content = null;
    private char decimalSeparator = '.';
    private char columnSeparator = ',';
    /**
     * Taken when the serializer is built, so every DATUM line written by this instance shows the
     * same moment unless setNow replaces it.
     */
    private long now = System.currentTimeMillis();
    /**
     * Cut with TextUtils.left to a width of 30; setUserName replaces it without that limit.
     */
    private String userName = TextUtils.left(SystemUtils.USER_NAME, 30);

    private static final String DATE_FORMAT_NOW = "yyyy/MM/dd";

    private static final String REEKS_LINE[] = new String[]{
            "LOCATIE", "FILTERNUMMER", "EXTERNE AANDUIDING", "X COORDINAAT", "Y COORDINAAT",
            "MAAIVELD NAP", "GESCHAT", "MEETPUNT NAP", "BOVENKANT FILTER", "ONDERKANT FILTER", "START DATUM", "EINDE DATUM"};

    private static final String EVENTS_LINE[] = new String[]{
            "LOCATIE", "FILTERNUMMER", "PEIL DATUM TIJD", "STAND (NAP)", "BIJZONDERHEID"};

    @Override
    public void serialize(TimeSeriesContent content, LineWriter writer, String virtualFileName) throws Exception {
        this.content = content;
        this.writer = writer;

        // Unreliable values are written as missing values in the event rows.
        content.setUnreliablesAsMissings(true);

        writeHeader();
        writeReeksen();
        writeEvents();
    }

    private void writeHeader() throws IOException {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        sdf.setTimeZone(TimeZoneUtils.GMT);

        writer.writeLine("TITEL: FEWS Menyanthes Export");
        writer.writeLine("GEBRUIKERSNAAM: " + userName);
        // The period is that of the whole content, formatted as date only in GMT.
        writer.writeLine("PERIODE: " + sdf.format(content.getContentPeriod().getStartDate())
                + "-" + sdf.format(content.getContentPeriod().getEndDate()));
        writer.writeLine("DATUM:" + now(DATE_FORMAT_NOW + " HH:mm:ss"));
        writer.writeLine("REFERENTIE: NAP");
        writer.newLine();
    }

    public String now(final String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZoneUtils.GMT);
        return sdf.format(new Date(now));
    }

    private void writeReeksen() throws IOException {
        writer.writeLine(REEKS_LINE, columnSeparator);

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        sdf.setTimeZone(TimeZoneUtils.GMT);

        // Reused for every series; all 12 slots are assigned on each pass, so no value carries
        // over from the previous series.
        String line[] = new String[12];
        for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
            content.setTimeSeriesIndex(i);
            TimeSeriesHeader header = content.getTimeSeriesHeader();
            Properties attributes = header.getAttributes();
            Geometry geometry = header.getGeometry();

            line[0] = header.getLocationId();
            // Only the first qualifier is used; a series without qualifiers gets filter number
            // "1".
            line[1] = header.getQualifierCount() >= 1 ? header.getQualifierId(0) : "1";
            line[2] = "n/a";
            // Only the first coordinate of the geometry is written; without a geometry both X and
            // Y become "0".
            line[3] = geometry == null ? "0" : Double.toString(geometry.getX(0));
            line[4] = geometry == null ? "0" : Double.toString(geometry.getY(0));
            line[5] = getMaaiveldNap(header, attributes, geometry);
            line[6] = ""; // Geschat, we do not know if this is estimated
            double meetPuntNap = getDoubleAttribute(header, attributes, LOCATION_ATTRIBUTE_MEETPUNT_NAP);
            line[7] = Double.isNaN(meetPuntNap) ? "" : String.valueOf(meetPuntNap);
            double bovenkantFilter = getDoubleAttribute(header, attributes, LOCATION_ATTRIBUTE_BOVENKANT_FILTER);
            line[8] = Double.isNaN(bovenkantFilter) ? "" : String.valueOf(bovenkantFilter);
            double onderkantFilter = getDoubleAttribute(header, attributes, LOCATION_ATTRIBUTE_ONDERKANT_FILTER);
            line[9] = Double.isNaN(onderkantFilter) ? "" : String.valueOf(onderkantFilter);
            // Start and end dates come from the content period, so they are the same on every
            // series row.
            line[10] = sdf.format(content.getContentPeriod().getStartDate());
            line[11] = sdf.format(content.getContentPeriod().getEndDate());
            writer.writeLine(line, columnSeparator);
        }
        writer.newLine();
    }

    /**
     * Falls back in two steps: attribute value, then the geometry's first Z, then "0". For
     * example, a NaN attribute with Z = 1.5 gives "1.5", and a NaN attribute without a geometry
     * gives "0".
     */
    private String getMaaiveldNap(TimeSeriesHeader header, Properties attributes, Geometry geometry) {
        double maaiveldNapDouble = getDoubleAttribute(header, attributes, LOCATION_ATTRIBUTE_MAAIVELD_NAP);
        return String.valueOf(Double.isNaN(maaiveldNapDouble) ?
                geometry != null && !Double.isNaN(geometry.getZ(0)) ? String.valueOf(geometry.getZ(0)) : "0"
                : maaiveldNapDouble);
    }

    /**
     * Returns NaN when there are no attributes, when the name is not among them, or when the
     * stored value is NaN. Only the last case is logged.
     */
    private double getDoubleAttribute(TimeSeriesHeader header, Properties attributes, String locationAttribute) {
        if ( attributes == null )  {
            return Double.NaN;
        }
        int attributeIndex = attributes.indexOf(locationAttribute);
        if ( attributeIndex == -1 ) {
             return Double.NaN;
        }
        double aDouble = attributes.getDouble(attributeIndex);
        if ( !Double.isNaN(aDouble) ) {
            return aDouble;
        } else {
            if ( !missingAttributeWarningGiven ) {
                missingAttributeWarningGiven = true;
                log.warn("Export.Warn: Location attribute: " + locationAttribute
                        + " defined for Menyanthes export but not found for location: " + header.getLocationId()
                        + ". This warning is only given once, see debug for other attributes, locations and time steps");
            } else if ( log.isDebugEnabled()) {
                log.debug("Location attribute: " + locationAttribute
                        + " defined for Menyanthes export but not found for location: " + header.getLocationId());
            }
        }
        return Double.NaN;
    }

    private void writeEvents() throws IOException {
        writer.writeLine(EVENTS_LINE, columnSeparator);

        // Reused across rows; all five slots are assigned before each write.
        String line[] = new String[5];
        for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
            content.setTimeSeriesIndex(i);
            TimeSeriesHeader header = content.getTimeSeriesHeader();

            for (int j = 0, m = content.getContentTimeCount(); j < m; j++) {
                content.setContentTimeIndex(j);
                // Time steps without a value for this series produce no row.
                if (content.isTimeAvailable()) {
                    line[0] = header.getLocationId();
                    line[1] = header.getQualifierCount() >= 1 ? header.getQualifierId(0) : "1";
                    line[2] = content.getTime(content.getDefaultTimeZone(), "yyyy/MM/dd HH:mm:ss");
                    // The value is formatted with a '.' decimal separator; with unreliables set as
                    // missing in serialize, those show as missing here.
                    line[3] = content.getValue(decimalSeparator);
                    line[4] = content.getStringFlag();
                    writer.writeLine(line, columnSeparator);
                }
            }
        }
    }

    /**
     * Lets a caller fix the DATUM timestamp, for example to get repeatable output.
     */
    public void setNow(final long timeInMilliSeconds) {
        now = timeInMilliSeconds;
    }

    public void setUserName(final String theUserName) {
        userName = theUserName;
    }
}
