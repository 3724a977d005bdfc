package nl.ixvodex.util;

/**
 * Char array helpers that search within {@code array[pos, pos + length)}; they answer an index into the whole array.
 */
public final class CharArrayUtils {

    private CharArrayUtils() {
    }

    /** The first index in {@code [pos, pos + length)} holding {@code c}, -1 when none. */
    public static int indexOf(char[] array, int pos, int length, char c) {
        for (int i = pos, end = pos + length; i < end; i++) {
            if (array[i] == c) return i;
        }
        return -1;
    }

    /** The first index in {@code [pos, pos + length)} not holding {@code c}, -1 when none. */
    public static int indexOfNot(char[] array, int pos, int length, char c) {
        for (int i = pos, end = pos + length; i < end; i++) {
            if (array[i] != c) return i;
        }
        return -1;
    }
}
