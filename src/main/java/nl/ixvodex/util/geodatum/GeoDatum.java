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
        return new EditablePoint();
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class EditablePoint implements EditableGeoPoint {
        private double lat = 0;
        private double lon = 0;
        private double z = Double.NaN;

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
        public String toString() {
            return Wgs1984Point.toString(lat, lon, z);
        }
    }
}
