package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;

/**
 * Identifies a time series: location, parameter, qualifiers, unit, forecast, ensemble member, geometry and domain axes.
 */
public interface TimeSeriesHeader {
    String getLocationId();

    String getLocationName();

    /** Location attributes, null when none. */
    Properties getAttributes();

    String getParameterId();

    int getQualifierCount();

    String getQualifierId(int index);

    String getUnit();

    /** Long.MIN_VALUE when the series is no forecast. */
    long getForecastTime();

    /** Long.MIN_VALUE when not known. */
    long getForecastCreationTime();

    /** Null when the series is no ensemble member. */
    String getEnsembleMemberId();

    /** Null when not known. */
    Geometry getGeometry();

    int getDomainParameterCount();

    String getDomainParameterId(int domainIndex);

    String getDomainUnit(int domainIndex);
}
