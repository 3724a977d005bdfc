package nl.ixvodex.util;

/**
 * Math helpers.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /** The closest int, halves rounded up (as {@link Math#round(float)}). */
    public static int round(float value) {
        return Math.round(value);
    }
}
