package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Float array helpers.
 */
public final class FloatArrayUtils {
    public static final float[] EMPTY_ARRAY = new float[0];

    private FloatArrayUtils() {
    }

    /** The same array when it holds at least {@code minCapacity} elements, else a larger copy (contents kept). */
    public static float[] ensureCapacity(float[] array, int minCapacity) {
        if (array.length >= minCapacity) return array;
        return Arrays.copyOf(array, Math.max(minCapacity, array.length * 2));
    }

    /** The maximum ignoring NaN; NaN when every element is NaN or the array is empty. */
    public static float maxSkipNaN(float[] array) {
        float res = Float.NaN;
        for (float v : array) {
            if (!Float.isNaN(v) && (Float.isNaN(res) || v > res)) res = v;
        }
        return res;
    }

    /** A new array of exactly {@code length} elements, the first ones copied (padded with 0). */
    public static float[] resize(float[] array, int length) {
        return Arrays.copyOf(array, length);
    }

    /** Reverses the order of the elements in place. */
    public static void reverse(float[] array) {
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            float v = array[i];
            array[i] = array[j];
            array[j] = v;
        }
    }
}
