package nl.ixvodex.timeseriesparsers;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

/**
 * Reads WEATHERDATA/PLATFORM/GROUP XML. Every attribute of HDLEVEL1, HDLEVEL2, HYDRO and METEO
 * becomes one value. The attribute name is the parameter id and the time comes from the GROUP's
 * TIME.
 */
public class LmwWeatherdataTimeSeriesParser implements XmlParser<TimeSeriesContentHandler> {
    private static final Logger log = Logger.getLogger(LmwWeatherdataTimeSeriesParser.class);

    private TimeSeriesContentHandler contentHandler = null;
    private XMLStreamReader reader = null;
    private DefaultTimeSeriesHeader header = null;
    private long time = Long.MIN_VALUE;
    /**
     * GROUP times are read as GMT in the form yyyy-MM-dd HH:mm.
     */
    private final FastDateFormat dateFormat =
            FastDateFormat.getInstance("yyyy-MM-dd HH:mm", TimeZoneUtils.GMT, Locale.getDefault(), null);

    public void parse(XMLStreamReader reader, String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.contentHandler = contentHandler;
        header = new DefaultTimeSeriesHeader();
        reader.require(XMLStreamReader.START_DOCUMENT, null, null);
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, null, "WEATHERDATA");
        reader.nextTag();
        reader.require(XMLStreamReader.START_ELEMENT, null, "PLATFORM");
        header.setLocationId(reader.getAttributeValue(null, "NAME"));
        reader.nextTag();
        // The loop stops at the first element that is not a GROUP.
        while ( TextUtils.equals(reader.getLocalName(), "GROUP") ) {
            time = dateFormat.parse (reader.getAttributeValue(null,"TIME")).getTime();
            reader.nextTag();
            // Each call consumes its element only if the name matches. The children must therefore
            // come in this order, and an absent one is simply skipped.
            parseData("HDLEVEL1");
            parseData("HDLEVEL2");
            parseData("HYDRO");
            parseData("METEO");
            // Moves past the GROUP end tag to the next GROUP or the closing PLATFORM tag.
            reader.nextTag();
        }
    }

    private void parseData(String element) throws XMLStreamException {
        // Returns without moving the reader, so the next call can match the same element.
        if (! TextUtils.equals(reader.getLocalName(), element) ) return;
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            String parameter = reader.getAttributeLocalName(i);
            String stringValue = reader.getAttributeValue(i);
            try {
                float value =  Float.valueOf(stringValue);
                contentHandler.setValue(value);
            } catch ( NumberFormatException nfe ) {
                log.info("Parameter " + parameter+ " does not have valid value format: " +  stringValue
                        + ". Will be set to missing.");
                contentHandler.setValue(Float.NaN);
            }
            // The one header is reused. Its parameter id must be set before it is handed to the
            // content handler.
            header.setParameterId(parameter);
            contentHandler.setTimeSeriesHeader(header);
            contentHandler.setTime(time);
            contentHandler.applyCurrentFields();
        }
        // The two nextTag calls step over this element's end tag to the next start tag. This
        // expects the element to have no children.
        reader.nextTag();
        reader.nextTag();
    }
}
