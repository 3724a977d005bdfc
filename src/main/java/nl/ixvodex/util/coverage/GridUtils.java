package nl.ixvodex.util.coverage;

/**
 * Operations on grid values stored row by row.
 */
public final class GridUtils {

    private GridUtils() {
    }

    /** Flips the order of the rows in place: the first row becomes the last. */
    public static void reverseOrderRows(float[] values, Geometry geometry) {
        int rows = geometry.getRows();
        int cols = geometry.getCols();
        for (int top = 0, bottom = rows - 1; top < bottom; top++, bottom--) {
            int a = top * cols;
            int b = bottom * cols;
            for (int j = 0; j < cols; j++) {
                float v = values[a + j];
                values[a + j] = values[b + j];
                values[b + j] = v;
            }
        }
    }

    /** Reverses the order of the values within each row, in place. */
    public static void reverseOrderCols(float[] values, int rows, int cols) {
        for (int i = 0; i < rows; i++) {
            int offset = i * cols;
            for (int left = offset, right = offset + cols - 1; left < right; left++, right--) {
                float v = values[left];
                values[left] = values[right];
                values[right] = v;
            }
        }
    }
}
