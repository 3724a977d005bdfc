package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

/**
 * A grid of equal cells along latitude and longitude. The first cell is the north-west one, a row runs east and the
 * rows run south; cell index = row * cols + col.
 */
public final class RegularGridGeometry implements Geometry {
    private final GeoDatum geoDatum;
    private final double firstCellLat;
    private final double firstCellLon;
    private final double cellWidth;
    private final double cellHeight;
    private final int rows;
    private final int cols;

    private RegularGridGeometry(GeoDatum geoDatum, double firstCellLat, double firstCellLon, double cellWidth,
                                double cellHeight, int rows, int cols) {
        this.geoDatum = geoDatum;
        this.firstCellLat = firstCellLat;
        this.firstCellLon = firstCellLon;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.rows = rows;
        this.cols = cols;
    }

    /**
     * @param firstCellCenter the centre of the north-west cell
     * @param cellWidth       degrees of longitude per column
     * @param cellHeight      degrees of latitude per row
     */
    public static RegularGridGeometry create(GeoDatum geoDatum, GeoPoint firstCellCenter, double cellWidth,
                                             double cellHeight, int rows, int cols) {
        if (geoDatum == null) throw new IllegalArgumentException("geoDatum == null");
        if (firstCellCenter == null) throw new IllegalArgumentException("firstCellCenter == null");
        return new RegularGridGeometry(geoDatum, firstCellCenter.getLatitude(), firstCellCenter.getLongitude(),
                cellWidth, cellHeight, rows, cols);
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public int size() {
        return rows * cols;
    }

    @Override
    public int getRows() {
        return rows;
    }

    @Override
    public int getCols() {
        return cols;
    }

    /** The longitude of the centre of the cell. */
    @Override
    public double getX(int index) {
        return firstCellLon + (index % cols) * cellWidth;
    }

    /** The latitude of the centre of the cell. */
    @Override
    public double getY(int index) {
        return firstCellLat - (index / cols) * cellHeight;
    }

    @Override
    public double getZ(int index) {
        return Double.NaN;
    }

    /** The index of the cell that holds the point, -1 when it lies outside the grid. */
    @Override
    public int indexOfClosestPoint(GeoPoint point) {
        double col = Math.floor((point.getLongitude() - firstCellLon) / cellWidth + 0.5);
        double row = Math.floor((firstCellLat - point.getLatitude()) / cellHeight + 0.5);
        if (col < 0 || col >= cols || row < 0 || row >= rows) return -1;
        return (int) row * cols + (int) col;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegularGridGeometry)) return false;
        RegularGridGeometry other = (RegularGridGeometry) o;
        return geoDatum == other.geoDatum && Double.compare(firstCellLat, other.firstCellLat) == 0
                && Double.compare(firstCellLon, other.firstCellLon) == 0 && Double.compare(cellWidth, other.cellWidth) == 0
                && Double.compare(cellHeight, other.cellHeight) == 0 && rows == other.rows && cols == other.cols;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(firstCellLat);
        h = 31 * h + Double.hashCode(firstCellLon);
        h = 31 * h + Double.hashCode(cellWidth);
        h = 31 * h + Double.hashCode(cellHeight);
        return 31 * (31 * h + rows) + cols;
    }

    /** E.g. "grid 100 x 100, first cell lat 0.0 lon 0.0, cell 1.0 x 1.0 (WGS 1984)". */
    @Override
    public String toString() {
        return "grid " + rows + " x " + cols + ", first cell lat " + firstCellLat + " lon " + firstCellLon
                + ", cell " + cellHeight + " x " + cellWidth + " (" + geoDatum + ')';
    }
}
