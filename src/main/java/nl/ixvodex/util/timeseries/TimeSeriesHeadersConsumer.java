package nl.ixvodex.util.timeseries;

/**
 * Implemented by plug-ins that take the wanted series (location, parameter, qualifiers) from the host.
 */
public interface TimeSeriesHeadersConsumer {
    void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders);
}
