package nl.ixvodex.util;

/**
 * Int array helpers.
 */
public final class IntArrayUtils {

    private IntArrayUtils() {
    }

    /** The array {from, from + 1, ..., to}, both included; empty when to < from. */
    public static int[] create(int from, int to) {
        int[] res = new int[Math.max(0, to - from + 1)];
        for (int i = 0; i < res.length; i++) res[i] = from + i;
        return res;
    }
}
