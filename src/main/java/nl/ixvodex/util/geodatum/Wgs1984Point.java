package nl.ixvodex.util.geodatum;

/**
 * A point in WGS 1984: latitude and longitude in degrees and a height z (NaN when unknown). Only the point of
 * {@link GeoDatum#createEditablePoint()} is moved.
 */
public final class Wgs1984Point implements EditableGeoPoint {
    private double lat;
    private double lon;
    private double z;

    /** A point without height (z is NaN). */
    public Wgs1984Point(double lat, double lon) {
        this(lat, lon, Double.NaN);
    }

    public Wgs1984Point(double lat, double lon, double z) {
        this.lat = lat;
        this.lon = lon;
        this.z = z;
    }

    @Override
    public void setLatLongZ(double lat, double lon, double z) {
        this.lat = lat;
        this.lon = lon;
        this.z = z;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Wgs1984Point)) return false;
        Wgs1984Point other = (Wgs1984Point) o;
        return Double.compare(lat, other.lat) == 0 && Double.compare(lon, other.lon) == 0 && Double.compare(z, other.z) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Double.hashCode(lat) + Double.hashCode(lon)) + Double.hashCode(z);
    }

    /** E.g. "lat 52.1 lon 5.2" or "lat 52.1 lon 5.2 z 3.0". */
    @Override
    public String toString() {
        if (Double.isNaN(z)) return "lat " + lat + " lon " + lon;
        return "lat " + lat + " lon " + lon + " z " + z;
    }
}
