package nl.ixvodex.util;

/**
 * System constants.
 */
public final class SystemUtils {
    /** The name of the user running this program (system property user.name). */
    public static final String USER_NAME = System.getProperty("user.name");

    private SystemUtils() {
    }
}
