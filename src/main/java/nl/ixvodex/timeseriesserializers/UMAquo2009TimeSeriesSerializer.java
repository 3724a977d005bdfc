/*
 * Writes time series as a UM-AQUO 2009 XML document: a GML FeatureCollection with an optional
 * bounding envelope and, for each non-empty series, three linked features (a MeetObject, a
 * MonsterObject and a WaardeReeksTijd holding one TijdWaarde per available time). The public
 * serialize stores the content and writer in fields and sets missing-value handling and time
 * zones. The private serialize then drives SAX events through an XMLSerializer content handler
 * that all helpers share. Feature ids come from the series header in writeMeetobject and get the
 * suffixes .1 and .1.1, so the xlink:href references between the three features resolve. Per-call
 * state lives in instance fields, so one instance handles one call at a time.
 */
package nl.ixvodex.timeseriesserializers;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.TextSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Serializes time series to UM-AQUO2009 format
 */
public
class UMAquo2009TimeSeriesSerializer implements TextSerializer<TimeSeriesContent> {
    //<editor-fold desc="Private members">
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The Z pattern yields an offset without a colon, such as +0100, which writeEvent reformats.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ssZ");

    /**
     * Per-call state set by the public serialize and read by every helper; the helpers also move
     * the content object's series and time cursors as they go.
     */
    private TimeSeriesContent timeSeriesContent = null;
    private LineWriter writer = null;
    private ContentHandler xmlContentHandler = null;

    /**
     * One attribute list is reused for every element, so each element must clear it before adding
     * its own attributes, or the previous element's attributes would be written again.
     */
    private final AttributesImpl attributesBuffer = new AttributesImpl();
    //</editor-fold>

    //<editor-fold desc="Interface TextSerializer">
    @Override
    public
    void serialize(TimeSeriesContent timeSeriesContent, final LineWriter writer, String virtualFileName) throws Exception {
        // The helpers read these fields, so they must be assigned before the private serialize
        // runs.
        this.timeSeriesContent = timeSeriesContent;
        this.writer = writer;

        // Unreliable values worden als missing values weggeschreven.
        if (TextUtils.equals(timeSeriesContent.getDefaultMissingValue('.'), "NaN"))
            timeSeriesContent.setMissingValue(-999f);
        timeSeriesContent.setUnreliablesAsMissings(true);

        // Both formatters use a zone built from the raw offset of the content's default time zone,
        // so every event date and time is printed with that fixed offset.
        TimeZone timeZone = TimeZoneUtils.getTimeZone(this.timeSeriesContent.getDefaultTimeZone().getRawOffset());
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);

        serialize();
    }
    //</editor-fold>

    //<editor-fold desc="Private helper methods">
    private void serialize() throws Exception {
        String meetobjectid;

        // Create the XML serializer
        final XMLSerializer serializer = new XMLSerializer();
        // The third argument turns on indentation; the output is UTF-8 XML written to the supplied
        // LineWriter.
        final OutputFormat outputFormat = new OutputFormat("XML", "UTF-8", true);
        serializer.setOutputFormat(outputFormat);
        serializer.setOutputCharStream(writer);
        xmlContentHandler = serializer.asContentHandler();

        //<editor-fold desc="UMAquo2009 header requirements">
        xmlContentHandler.startDocument();

        // Namespace declarations go on the root element as plain attributes, because the handler
        // is driven with qualified names only.
        attributesBuffer.clear();
        addAttribute("xmlns:umam", "http://www.idsw.nl/umam2009");
        addAttribute("xmlns:gml", "http://www.opengis.net/gml");
        addAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        addAttribute("xsi:schemaLocation", "http://www.opengis.net/gml http://schemas.opengis.net/gml/3.1.1/base/gml.xsd " +
                                           "http://www.idsw.nl/umam2009 http://www.idsw.nl/Aquo/schemas/uma2009.xsd");

        xmlContentHandler.startElement("", "gml:FeatureCollection", "gml:FeatureCollection", attributesBuffer);
        //</editor-fold>

        //<editor-fold desc="FeatureCollection">
        writeEnvelope();

        // writeEnvelope has already moved the series cursor, so each iteration sets the index
        // again before reading from it.
        final int n = timeSeriesContent.getTimeSeriesCount();
        for (int i = 0; i < n; i++) {
            timeSeriesContent.setTimeSeriesIndex(i);

            // Empty series get no features, which matches writeEnvelope, where they are also
            // skipped when the bounds are computed.
            if (timeSeriesContent.isTimeSeriesEmpty()) {
                continue;
            }

            final TimeSeriesHeader header = timeSeriesContent.getTimeSeriesHeader();
            meetobjectid = writeMeetobject(header);

            // there is just one monster object for each meetobject id:
            writeMonsterObject(header, meetobjectid);

            writeWaardeReeksTijd(header, meetobjectid);
        }
        //</editor-fold>

        //<editor-fold desc="Write UM-AQUO footer">
        xmlContentHandler.endElement(null, null, "gml:FeatureCollection");
        xmlContentHandler.endDocument();
        //</editor-fold>
    }

    private
    void writeEnvelope() throws Exception {
        // The bounds start at the opposite extremes, so the first point sets both the minimum and
        // the maximum.
        int minx = Integer.MAX_VALUE;
        int miny = Integer.MAX_VALUE;
        int maxx = Integer.MIN_VALUE;
        int maxy = Integer.MIN_VALUE;
        boolean containsData = false;

        final int n = timeSeriesContent.getTimeSeriesCount();
        for (int i = 0; i < n; i++) {
            timeSeriesContent.setTimeSeriesIndex(i);
            if (timeSeriesContent.isTimeSeriesEmpty()) {
                continue;
            }

            containsData = true;
            final TimeSeriesHeader header = timeSeriesContent.getTimeSeriesHeader();
            final Geometry geometry = header.getGeometry();
            // A series without geometry counts as the point 0,0, and the cast truncates
            // coordinates to integers.
            final int x = geometry == null ? 0 : (int) geometry.getX(0);
            final int y = geometry == null ? 0 : (int) geometry.getY(0);

            if (x < minx) {
                minx = x;
            }
            if (x > maxx) {
                maxx = x;
            }
            if (y < miny) {
                miny = y;
            }
            if (y > maxy) {
                maxy = y;
            }
        }

        // The envelope is written only when some series is non-empty; otherwise the collection has
        // no boundedBy element. The box is widened by 100 on each side, so points 1000,2000 and
        // 1500,2500 give lowerCorner 900 1900 and upperCorner 1600 2600.
        if (containsData) {
            minx -= 100;
            miny -= 100;
            maxx += 100;
            maxy += 100;
            xmlContentHandler.startElement(null, null, "gml:boundedBy", null);
            attributesBuffer.clear();
            addAttribute("srsName", "urn:ogc:def:crs:EPSG::28992");
            addAttribute("srsDimension", "2");
            xmlContentHandler.startElement(null, null, "gml:Envelope", attributesBuffer);
            writeElement("gml:lowerCorner", String.format("%d %d", minx, miny));
            writeElement("gml:upperCorner", String.format("%d %d", maxx, maxy));
            xmlContentHandler.endElement(null, null, "gml:Envelope");
            xmlContentHandler.endElement(null, null, "gml:boundedBy");
        }
    }

    private String writeMeetobject(final TimeSeriesHeader header) throws Exception {
        String meetobjectid;
        xmlContentHandler.startElement(null, null, "gml:featureMember", null);

        //<editor-fold desc="Fill meetobjectid">
        attributesBuffer.clear();

        // Qualifier 3 must exist and hold at least two ';'-separated parts. Otherwise the
        // exception ends the whole serialization, after the start of the document has already been
        // written.
        if (header.getQualifierCount() < 4)
            throw new Exception("externalQualifiers not set, configure the external qualifiers in the id map");

        String[] _externalQualifiers = TextUtils.split(header.getQualifierId(3), ';');
        if (_externalQualifiers.length < 2)
            throw new Exception("externalQualifiers not set, configure the external qualifiers in the id map");
        // Only the first ';'-separated part of the location id is used.
        String[] _locationId = TextUtils.split(header.getLocationId(), ';');

        // For example, qualifier 3 A;B and location L1;X give the id A.umam.B.L1. The same id also
        // names the MonsterObject (A.umam.B.L1.1) and the WaardeReeksTijd (A.umam.B.L1.1.1).
        meetobjectid = String.format("%s.umam.%s.%s", _externalQualifiers[0], _externalQualifiers[1], _locationId[0]);
        addAttribute("gml:id", meetobjectid);
        //</editor-fold>

        xmlContentHandler.startElement(null, null, "umam:MeetObject", attributesBuffer);
        writeElement("umam:identificatie", meetobjectid);

        //<editor-fold desc="write locationNaam">
        xmlContentHandler.startElement(null, null, "umam:locatie", null);

        xmlContentHandler.startElement(null, null, "umam:LocatieNaam", null);
        writeElement("umam:locatieNaam", header.getLocationName());
        xmlContentHandler.endElement(null, null, "umam:LocatieNaam");

        xmlContentHandler.endElement(null, null, "umam:locatie");
        //</editor-fold>

        //<editor-fold desc="write geometriePunt">
        xmlContentHandler.startElement(null, null, "umam:geometriePunt", null);
        xmlContentHandler.startElement(null, null, "gml:Point", null);

        final Geometry geometry = header.getGeometry();
        // Uses the same fallback and truncation as writeEnvelope, so the point always lies inside
        // the written envelope.
        final int x = geometry == null ? 0 : (int) geometry.getX(0);
        final int y = geometry == null ? 0 : (int) geometry.getY(0);
        writeElement("gml:pos", String.format("%d %d", x, y));

        xmlContentHandler.endElement(null, null, "gml:Point");
        xmlContentHandler.endElement(null, null, "umam:geometriePunt");
        //</editor-fold>

        attributesBuffer.clear();
        addAttribute("xlink:type", "simple");
        // Points at the MonsterObject id built in writeMonsterObject; both places append .1 to
        // meetobjectid, so changing one suffix means changing the other.
        addAttribute("xlink:href", String.format("#%s.%d", meetobjectid, 1));
        xmlContentHandler.startElement(null, null, "umam:heeftMonsterObject", attributesBuffer);
        xmlContentHandler.endElement(null, null, "umam:heeftMonsterObject");

        xmlContentHandler.endElement(null, null, "umam:MeetObject");
        xmlContentHandler.endElement(null, null, "gml:featureMember");
        return meetobjectid;
    }

    private
    void writeMonsterObject(TimeSeriesHeader header, String meetobjectid) throws Exception {
        attributesBuffer.clear();
        xmlContentHandler.startElement(null, null, "gml:featureMember", null);
        // The buffer was cleared before the featureMember start, which passes no attributes, and
        // it is filled here for the MonsterObject element.
        addAttribute("gml:id", String.format("%s.1", meetobjectid));
        xmlContentHandler.startElement(null, null, "umam:MonsterObject", attributesBuffer);
        writeElement("umam:identificatie", String.format("%s.1", meetobjectid));
        // Qualifier 2 supplies the compartment, while writeWaardeReeksTijd takes the unit from
        // qualifier 0 and hoedanigheid from qualifier 1.
        writeElement("umam:compartiment", header.getQualifierId(2));

        attributesBuffer.clear();
        addAttribute("xlink:type", "simple");
        // Forward link to the WaardeReeksTijd id that writeWaardeReeksTijd uses; the link below
        // points back to the MeetObject.
        addAttribute("xlink:href", String.format("#%s.1.1", meetobjectid));
        xmlContentHandler.startElement(null, null, "umam:heeftWaardeReeks", attributesBuffer);
        xmlContentHandler.endElement(null, null, "umam:heeftWaardeReeks");

        attributesBuffer.clear();
        addAttribute("xlink:type", "simple");
        addAttribute("xlink:href", String.format("#%s", meetobjectid));
        xmlContentHandler.startElement(null, null, "umam:hoortBijMeetObject", attributesBuffer);
        xmlContentHandler.endElement(null, null, "umam:hoortBijMeetObject");

        xmlContentHandler.endElement(null, null, "umam:MonsterObject");
        xmlContentHandler.endElement(null, null, "gml:featureMember");
    }

    private
    void writeWaardeReeksTijd(TimeSeriesHeader header, String meetobjectid) throws Exception {
        attributesBuffer.clear();
        xmlContentHandler.startElement(null, null, "gml:featureMember", null);
        // The id matches the .1.1 link written in writeMonsterObject, and the
        // hoortBijMonsterObject link below points back to that .1 feature.
        addAttribute("gml:id", String.format("%s.1.1", meetobjectid));
        xmlContentHandler.startElement(null, null, "umam:WaardeReeksTijd", attributesBuffer);
        writeElement("umam:identificatie", String.format("%s.1.1", meetobjectid));

        //<editor-fold desc="write parameter element">
        xmlContentHandler.startElement(null, null, "umam:kwaliteitsElementOfParameter", null);
        xmlContentHandler.startElement(null, null, "umam:ParameterTyperingDataType", null);

        xmlContentHandler.startElement(null, null, "umam:parameterGrootheid", null);
        xmlContentHandler.startElement(null, null, "umam:ParameterGrootheidDataType", null);

        writeElement("umam:grootheid", header.getParameterId());

        xmlContentHandler.endElement(null, null, "umam:ParameterGrootheidDataType");
        xmlContentHandler.endElement(null, null, "umam:parameterGrootheid");
        xmlContentHandler.endElement(null, null, "umam:ParameterTyperingDataType");
        xmlContentHandler.endElement(null, null, "umam:kwaliteitsElementOfParameter");
        //</editor-fold>

        writeElement("umam:eenheid", header.getQualifierId(0));
        writeElement("umam:hoedanigheid", header.getQualifierId(1));
        attributesBuffer.clear();
        addAttribute("xlink:type", "simple");
        addAttribute("xlink:href", String.format("#%s.1", meetobjectid));
        xmlContentHandler.startElement(null, null, "umam:hoortBijMonsterObject", attributesBuffer);
        xmlContentHandler.endElement(null, null, "umam:hoortBijMonsterObject");

        // Write all events:
        writeEvents();

        xmlContentHandler.endElement(null, null, "umam:WaardeReeksTijd");
        xmlContentHandler.endElement(null, null, "gml:featureMember");
    }

    private
    void writeEvents() throws Exception {
        // Works on the series selected by the caller's loop and moves the content time cursor,
        // which writeEvent then reads for the value and the flag.
        final int n = timeSeriesContent.getContentTimeCount();

        for (int i = 0; i < n; i++) {
            timeSeriesContent.setContentTimeIndex(i);
            // Times that are not available produce no TijdWaarde, so a series may contribute fewer
            // events than its time count.
            if (!timeSeriesContent.isTimeAvailable())
                continue;

            writeEvent(timeSeriesContent.getTime());
        }
    }

    private
    void writeEvent(final long time) throws Exception {
        xmlContentHandler.startElement(null, null, "umam:reekswaarde", null);
        xmlContentHandler.startElement(null, null, "umam:TijdWaarde", null);

        // begintijd
        xmlContentHandler.startElement(null, null, "umam:beginTijd", null);
        xmlContentHandler.startElement(null, null, "umam:DatumTijdDataType", null);
        writeElement("umam:datum", dateFormat.format(time));
        // The offset is split before its last two characters, so 12:00:00+0100 becomes
        // 12:00:00+01:00.
        String timeText = timeFormat.format(time);
        // insert a colon into the time zone offset
        writeElement("umam:tijd", timeText.substring(0, timeText.length() - 2) + ':' + timeText.substring(timeText.length() - 2));
        xmlContentHandler.endElement(null, null, "umam:DatumTijdDataType");
        xmlContentHandler.endElement(null, null, "umam:beginTijd");

        xmlContentHandler.startElement(null, null, "umam:numeriekeWaarde", null);
        xmlContentHandler.startElement(null, null, "umam:WaardeDataType", null);
        // The value comes from the current time index with '.' as the decimal separator; missing
        // and unreliable values give the missing-value text set up in serialize.
        writeElement("umam:getalswaarde", timeSeriesContent.getValue('.'));
        xmlContentHandler.endElement(null, null, "umam:WaardeDataType");
        xmlContentHandler.endElement(null, null, "umam:numeriekeWaarde");


        // The flag at the same time index selects the quality text.
        writeElement("umam:kwaliteitsOordeel", getKwaliteitsOordeel(timeSeriesContent.getFlag()));

        xmlContentHandler.endElement(null, null, "umam:TijdWaarde");
        xmlContentHandler.endElement(null, null, "umam:reekswaarde");
    }

    /**
     * Return quality parameter represented as String from quality parsed as int
     *
     * @param flag quality flag of the value
     * @return Matching name of quality according UM-AQUO2009 standard
     */
    private String getKwaliteitsOordeel(int flag) {
        String kwaliteitsOordeel = "";
        switch (flag) {
            case 0:
                kwaliteitsOordeel = "00;Normale waarde";
                break;
            case 3:
                kwaliteitsOordeel = "03;Waarde heeft een grotere spreiding dan beschreven";
                break;
            case 4:
                kwaliteitsOordeel = "04;Bepaald met hele detectiegrens";
                break;
            case 5:
                kwaliteitsOordeel = "05;Bepaald met halve detectiegrens";
                break;
            case 6:
                kwaliteitsOordeel = "06;Bepaald met nul waarde voor detectiegrens";
                break;
            case 10:
                kwaliteitsOordeel = "10;In de ruimte ge\u00efnterpoleerde waarde";
                break;
            case 20:
                kwaliteitsOordeel = "20;In de tijd ge\u00efnterpoleerde waarde";
                break;
            case 25:
                kwaliteitsOordeel = "25;In ruimte en tijd ge\u00efnterpoleerde waarde";
                break;
            case 30:
                kwaliteitsOordeel = "30;Gebaggerd";
                break;
            case 50:
                kwaliteitsOordeel = "50;Niet-plausibele waarde";
                break;
            case 98:
                kwaliteitsOordeel = "98;Waarde bepaald op onvolledige basis";
                break;
            case 99:
                kwaliteitsOordeel = "99;Hiaat waarde";
                break;
            // Any flag not listed above gets the same text as flag 99.
            default:
                kwaliteitsOordeel = "99;Hiaat waarde";
                break;
        }
        return kwaliteitsOordeel;
    }

    /**
     * value must be non-null, because toCharArray is called on it; a null header field passed here
     * would end the serialization with a NullPointerException.
     */
    private void writeElement(final String element, final String value) throws SAXException {
        xmlContentHandler.startElement(null, null, element, null);
        xmlContentHandler.characters(value.toCharArray(), 0, value.length());
        xmlContentHandler.endElement(null, null, element);
    }

    private void writeAttributes(final String element) throws SAXException {
        xmlContentHandler.startElement("", element, element, attributesBuffer);
        xmlContentHandler.endElement(null, null, element);
    }

    private
    void addAttribute(String key, String val) {
        // Uses an empty namespace URI and the CDATA type; the qualified name carries any prefix,
        // the same way element names do.
        attributesBuffer.addAttribute("", key, key, "CDATA", val);
    }
    //</editor-fold>
}
