package nl.ixvodex.util.geodatum;

/**
 * A point on the earth: latitude and longitude in WGS 1984 degrees, and a height z (NaN when unknown).
 */
public interface GeoPoint {
    double getLatitude();

    double getLongitude();

    double getZ();
}
