package nl.ixvodex.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers that read or skip an exact number of bytes.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads exactly {@code byteCount} bytes and returns them as ASCII text up to the first NUL byte.
     *
     * @throws EOFException when the stream ends first
     */
    public static String readTextFully(InputStream is, int byteCount) throws IOException {
        byte[] bytes = is.readNBytes(byteCount);
        if (bytes.length < byteCount) throw new EOFException("Expected " + byteCount + " bytes, got " + bytes.length);
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) length++;
        return new String(bytes, 0, length, StandardCharsets.US_ASCII);
    }

    /**
     * Skips exactly {@code byteCount} bytes.
     *
     * @throws EOFException when the stream ends first
     */
    public static void skipFully(InputStream is, long byteCount) throws IOException {
        is.skipNBytes(byteCount);
    }
}
