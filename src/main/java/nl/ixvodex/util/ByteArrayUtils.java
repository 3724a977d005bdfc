package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public final class ByteArrayUtils {
    public static final byte[] EMPTY_ARRAY = new byte[0];

    private ByteArrayUtils() {
    }

    /** A copy of {@code length} elements starting at {@code offset}. */
    public static byte[] copyOfRange(byte[] array, int offset, int length) {
        return Arrays.copyOfRange(array, offset, offset + length);
    }
}
