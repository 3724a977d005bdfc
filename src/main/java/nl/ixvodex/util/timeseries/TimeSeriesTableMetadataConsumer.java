package nl.ixvodex.util.timeseries;

/**
 * Implemented by plug-ins that take a table layout from the host.
 */
public interface TimeSeriesTableMetadataConsumer {
    void setTimeSeriesTableMetadata(TimeSeriesTableMetadata tableMetadata);
}
