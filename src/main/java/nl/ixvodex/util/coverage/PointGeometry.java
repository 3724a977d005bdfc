package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * The geometry of a single point: one row, one column, index 0.
 */
public final class PointGeometry implements Geometry {
    private final GeoPoint point;

    public PointGeometry(GeoPoint point) {
        if (point == null) throw new IllegalArgumentException("point == null");
        this.point = point;
    }

    /** WGS 1984, the datum of every GeoPoint. */
    @Override
    public GeoDatum getGeoDatum() {
        return GeoDatum.WGS_1984;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public int getRows() {
        return 1;
    }

    @Override
    public int getCols() {
        return 1;
    }

    @Override
    public double getX(int index) {
        return point.getLongitude();
    }

    @Override
    public double getY(int index) {
        return point.getLatitude();
    }

    @Override
    public double getZ(int index) {
        return point.getZ();
    }

    /** Always 0: the only point is the closest one. */
    @Override
    public int indexOfClosestPoint(GeoPoint point) {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PointGeometry)) return false;
        PointGeometry other = (PointGeometry) o;
        return Double.compare(point.getLatitude(), other.point.getLatitude()) == 0
                && Double.compare(point.getLongitude(), other.point.getLongitude()) == 0
                && Double.compare(point.getZ(), other.point.getZ()) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Double.hashCode(point.getLatitude()) + Double.hashCode(point.getLongitude()))
                + Double.hashCode(point.getZ());
    }

    /** E.g. "point lat 52.1 lon 5.2". */
    @Override
    public String toString() {
        return "point " + point;
    }
}
