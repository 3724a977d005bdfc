/*
 * Holds the descriptive fields of one time series in a mutable object: parsers set fields one by
 * one, pass the header on, and may call clear() to start the next series on the same instance.
 * Arrays given to setters are cloned, so later changes by the caller do not reach the header, and
 * null arrays become the shared zero-length EMPTY. The copy constructor reads the TimeSeriesHeader
 * getters and, from another DefaultTimeSeriesHeader, also takes its time step and domain units
 * directly. equals, hashCode and toString all cover the same eleven fields, including the time
 * step, which this class has no getter for.
 */
package nl.ixvodex.util.timeseries;

import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;

/**
 * A mutable time series header that parsers fill and hand to the content handler. Equality is by value over all
 * fields, so one instance can be changed and passed again, and a copy equals its original.
 */
public class DefaultTimeSeriesHeader implements TimeSeriesHeader {
    /**
     * Zero length, so sharing one instance among all headers cannot let a change in one header
     * reach another.
     */
    private static final String[] EMPTY = new String[0];

    private String locationId = null;
    private String parameterId = null;
    private String[] qualifierIds = EMPTY;
    private String unit = null;
    /**
     * Long.MIN_VALUE marks an unset time, and toString leaves such a time out.
     */
    private long forecastTime = Long.MIN_VALUE;
    /**
     * Only the copy constructor and clear() assign this field, so on a header built empty it stays
     * Long.MIN_VALUE.
     */
    private long forecastCreationTime = Long.MIN_VALUE;
    private String ensembleMemberId = null;
    private SimpleEquidistantTimeStep timeStep = null;
    private Geometry geometry = null;
    private String[] domainParameterIds = EMPTY;
    /**
     * Kept apart from domainParameterIds, so the two lengths may differ; getDomainUnit indexes
     * this array alone.
     */
    private String[] domainUnits = EMPTY;

    public DefaultTimeSeriesHeader() {
    }

    /**
     * Copies what {@link TimeSeriesHeader} exposes, and the time step and all domain units (which may be fewer or more
     * than the domain parameters) when the header is a DefaultTimeSeriesHeader, so that the copy equals the original.
     */
    public DefaultTimeSeriesHeader(TimeSeriesHeader header) {
        if (header == null) throw new IllegalArgumentException("header == null");
        locationId = header.getLocationId();
        parameterId = header.getParameterId();
        // Sized from getQualifierCount, so the copy has exactly the source's count, null entries
        // included.
        qualifierIds = new String[header.getQualifierCount()];
        for (int i = 0; i < qualifierIds.length; i++) {
            qualifierIds[i] = header.getQualifierId(i);
        }
        unit = header.getUnit();
        forecastTime = header.getForecastTime();
        forecastCreationTime = header.getForecastCreationTime();
        ensembleMemberId = header.getEnsembleMemberId();
        geometry = header.getGeometry();
        int n = header.getDomainParameterCount();
        domainParameterIds = new String[n];
        for (int i = 0; i < n; i++) {
            domainParameterIds[i] = header.getDomainParameterId(i);
        }
        // Only here is the time step reachable, and the units array is taken whole, so a source
        // with two parameters and three units keeps all three; sharing the array holds because
        // setDomainUnits replaces the array rather than writing into it.
        if (header instanceof DefaultTimeSeriesHeader) {
            timeStep = ((DefaultTimeSeriesHeader) header).timeStep;
            domainUnits = ((DefaultTimeSeriesHeader) header).domainUnits;
        } else {
            // Other headers give units only through getDomainUnit, so exactly one per domain
            // parameter is read, and the time step stays null.
            domainUnits = new String[n];
            for (int i = 0; i < n; i++) {
                domainUnits[i] = header.getDomainUnit(i);
            }
        }
    }

    /** Resets all fields to their initial state. */
    public void clear() {
        // Sets the same values as the field initialisers, so a cleared header equals a newly built
        // one.
        locationId = null;
        parameterId = null;
        qualifierIds = EMPTY;
        unit = null;
        forecastTime = Long.MIN_VALUE;
        forecastCreationTime = Long.MIN_VALUE;
        ensembleMemberId = null;
        timeStep = null;
        geometry = null;
        domainParameterIds = EMPTY;
        domainUnits = EMPTY;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public String getLocationId() {
        return locationId;
    }

    /** The location id: no other name is known. */
    @Override
    public String getLocationName() {
        return locationId;
    }

    /** Always null: nothing sets attributes. */
    @Override
    public Properties getAttributes() {
        return null;
    }

    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    @Override
    public String getParameterId() {
        return parameterId;
    }

    /** Copies the array; null entries are kept, null means no qualifiers. */
    public void setQualifierIds(String[] qualifierIds) {
        // The clone means a caller that refills its array for the next line does not change this
        // header, and entries are stored as given, nulls included.
        this.qualifierIds = qualifierIds == null ? EMPTY : qualifierIds.clone();
    }

    @Override
    public int getQualifierCount() {
        return qualifierIds.length;
    }

    @Override
    public String getQualifierId(int index) {
        // The index must lie in 0 to getQualifierCount() - 1; otherwise the array access throws.
        return qualifierIds[index];
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    /** Epoch milliseconds, Long.MIN_VALUE for none. */
    public void setForecastTime(long forecastTime) {
        this.forecastTime = forecastTime;
    }

    /** Parses the forecast time from text with a FastDateFormat of the pattern in the time zone. */
    public void setForecastTime(TimeZone timeZone, String pattern, String text) throws ParseException {
        if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
        // Assigned only after parsing returns, so a ParseException leaves the previous forecast
        // time in place.
        forecastTime = FastDateFormat.getInstance(pattern, timeZone, Locale.US, null).parseToMillis(text);
    }

    @Override
    public long getForecastTime() {
        return forecastTime;
    }

    @Override
    public long getForecastCreationTime() {
        return forecastCreationTime;
    }

    /** Sets the ensemble member id to the text of the index. */
    public void setEnsembleMemberIndex(int ensembleMemberIndex) {
        // E.g. index 3 gives id "3" and index -1 gives "-1"; equals then compares the id as a
        // string.
        ensembleMemberId = Integer.toString(ensembleMemberIndex);
    }

    @Override
    public String getEnsembleMemberId() {
        return ensembleMemberId;
    }

    public void setTimeStep(SimpleEquidistantTimeStep timeStep) {
        this.timeStep = timeStep;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    /** Copies the array; null means no domain parameters. */
    public void setDomainParameterIds(String[] domainParameterIds) {
        this.domainParameterIds = domainParameterIds == null ? EMPTY : domainParameterIds.clone();
    }

    /** Copies the array; null means no domain units. */
    public void setDomainUnits(String[] domainUnits) {
        this.domainUnits = domainUnits == null ? EMPTY : domainUnits.clone();
    }

    @Override
    public int getDomainParameterCount() {
        return domainParameterIds.length;
    }

    @Override
    public String getDomainParameterId(int domainIndex) {
        return domainParameterIds[domainIndex];
    }

    @Override
    public String getDomainUnit(int domainIndex) {
        // Indexes domainUnits, whose length can differ from getDomainParameterCount, so an index
        // valid for parameters can still be out of range here.
        return domainUnits[domainIndex];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultTimeSeriesHeader)) return false;
        DefaultTimeSeriesHeader other = (DefaultTimeSeriesHeader) o;
        // The primitive times are compared first; arrays are compared by content with
        // Arrays.equals, so a copy with its own cloned arrays still matches.
        return forecastTime == other.forecastTime
                && forecastCreationTime == other.forecastCreationTime
                && Objects.equals(locationId, other.locationId)
                && Objects.equals(parameterId, other.parameterId)
                && Arrays.equals(qualifierIds, other.qualifierIds)
                && Objects.equals(unit, other.unit)
                && Objects.equals(ensembleMemberId, other.ensembleMemberId)
                && Objects.equals(timeStep, other.timeStep)
                && Objects.equals(geometry, other.geometry)
                && Arrays.equals(domainParameterIds, other.domainParameterIds)
                && Arrays.equals(domainUnits, other.domainUnits);
    }

    @Override
    public int hashCode() {
        // Uses every field that equals uses, with arrays hashed by content, so equal headers give
        // equal hashes.
        int res = Objects.hash(locationId, parameterId, unit, forecastTime, forecastCreationTime, ensembleMemberId, timeStep, geometry);
        res = 31 * res + Arrays.hashCode(qualifierIds);
        res = 31 * res + Arrays.hashCode(domainParameterIds);
        return 31 * res + Arrays.hashCode(domainUnits);
    }

    /** The fields that are set, e.g. {@code location=H1 parameter=Q unit=m3/s}. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, "location", locationId);
        append(sb, "parameter", parameterId);
        // Empty arrays and unset times are skipped as well as nulls, so only fields that carry a
        // value appear.
        if (qualifierIds.length > 0) append(sb, "qualifiers", Arrays.toString(qualifierIds));
        append(sb, "unit", unit);
        if (forecastTime != Long.MIN_VALUE) append(sb, "forecastTime", Instant.ofEpochMilli(forecastTime).toString());
        if (forecastCreationTime != Long.MIN_VALUE) append(sb, "forecastCreationTime", Instant.ofEpochMilli(forecastCreationTime).toString());
        append(sb, "ensembleMember", ensembleMemberId);
        if (timeStep != null) append(sb, "timeStep", timeStep.toString());
        if (geometry != null) append(sb, "geometry", geometry.toString());
        if (domainParameterIds.length > 0) append(sb, "domainParameters", Arrays.toString(domainParameterIds));
        if (domainUnits.length > 0) append(sb, "domainUnits", Arrays.toString(domainUnits));
        // E.g. a header after clear() gives "empty header", and one with only location H1 gives
        // "location=H1".
        return sb.length() == 0 ? "empty header" : sb.toString();
    }

    private static void append(StringBuilder sb, String name, String value) {
        // A null value writes nothing, and a space goes only before a later pair, so the result
        // never has a leading or doubled space.
        if (value == null) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(name).append('=').append(value);
    }
}
