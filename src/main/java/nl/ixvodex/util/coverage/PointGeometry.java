/*
 * Presents one GeoPoint as a one-cell Geometry, so code that walks geometries by index can treat a
 * single location like a 1 by 1 grid, with coordinates read straight from the point.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * The geometry of a single point: one row, one column, index 0.
 */
public final class PointGeometry implements Geometry {
    private final GeoPoint point;

    public PointGeometry(GeoPoint point) {
        // Rejecting null here lets every getter, equals and hashCode dereference the point without
        // further checks.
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
        // The index is not consulted: any index answers this point's longitude, which fits a size
        // of 1.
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
        // Equality rests on GeoPoint.equals, and hashCode uses the same point, so equal geometries
        // hash alike.
        return point.equals(((PointGeometry) o).point);
    }

    @Override
    public int hashCode() {
        return point.hashCode();
    }

    /** E.g. "point lat 52.1 lon 5.2". */
    @Override
    public String toString() {
        return "point " + point;
    }
}
