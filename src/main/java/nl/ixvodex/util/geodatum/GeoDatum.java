package nl.ixvodex.util.geodatum;

/**
 * A geodetic datum in which coordinates are given. Only WGS 1984 exists: x is the longitude and y the latitude in
 * degrees. It is a singleton, so datums are compared with ==.
 */
public final class GeoDatum {
    public static final GeoDatum WGS_1984 = new GeoDatum("WGS 1984");

    private final String name;

    private GeoDatum(String name) {
        this.name = name;
    }

    /** The point (x, y, z) in this datum: for WGS 1984 x is the longitude and y the latitude. */
    public GeoPoint createXYZ(double x, double y, double z) {
        return new Wgs1984Point(y, x, z);
    }

    /** A point that can be moved, reused for many look-ups; it starts at (0, 0) with z NaN. */
    public EditableGeoPoint createEditablePoint() {
        return new Wgs1984Point(0, 0);
    }

    @Override
    public String toString() {
        return name;
    }
}
