package nl.ixvodex.util.geodatum;

/**
 * A point that can be moved, reused for many look-ups.
 */
public interface EditableGeoPoint extends GeoPoint {
    void setLatLongZ(double lat, double lon, double z);
}
