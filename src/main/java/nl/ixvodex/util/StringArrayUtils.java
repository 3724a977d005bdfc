package nl.ixvodex.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * String array helpers.
 */
public final class StringArrayUtils {
    public static final String[] EMPTY_ARRAY = new String[0];

    private StringArrayUtils() {
    }

    public static boolean contains(String[] array, String s) {
        return indexOf(array, s) != -1;
    }

    /** A copy of {@code length} elements starting at {@code offset}. */
    public static String[] copyOfRange(String[] array, int offset, int length) {
        return Arrays.copyOfRange(array, offset, offset + length);
    }

    /** Element-wise equality (elements may be null). */
    public static boolean equals(String[] a, String[] b) {
        return Arrays.equals(a, b);
    }

    /** The index of the first element equal to {@code s}, -1 when absent. */
    public static int indexOf(String[] array, String s) {
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], s)) return i;
        }
        return -1;
    }
}
