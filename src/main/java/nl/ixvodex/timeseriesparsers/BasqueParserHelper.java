package nl.ixvodex.timeseriesparsers;

import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Hands the value and signal quality of a Basque (URA) data line to the content handler.
 */
final class BasqueParserHelper {

    private BasqueParserHelper() {
    }

    /**
     * Sets the value, with '.' as decimal separator, and the signal quality text as the flag; the host maps flag texts.
     */
    static void setValueAndQuality(TimeSeriesContentHandler contentHandler, String value, String signalQuality) {
        contentHandler.setValue('.', value);
        contentHandler.setFlag(signalQuality);
    }
}
