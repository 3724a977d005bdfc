package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * The points or cells that a series or a grid of coverage values refers to, in cell order.
 */
public interface Geometry {
    GeoDatum getGeoDatum();

    /** Number of points or cells (the length of the coverage value arrays). */
    int size();

    int getRows();

    int getCols();

    /** X of point i: the longitude for WGS 1984. */
    double getX(int index);

    /** Y of point i: the latitude for WGS 1984. */
    double getY(int index);

    /** Z of point i, NaN when unknown. */
    double getZ(int index);

    /** The index of the cell that holds the point, -1 when no cell does. */
    int indexOfClosestPoint(GeoPoint point);
}
