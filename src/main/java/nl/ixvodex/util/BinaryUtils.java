package nl.ixvodex.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes binary samples into float arrays.
 */
public final class BinaryUtils {

    private BinaryUtils() {
    }

    /**
     * Decodes {@code destCount} samples of {@code numberType} from {@code src[srcPos, srcPos + srcByteCount)} in the
     * given byte order into {@code dest[destPos, destPos + destCount)}: value = raw * scale + offset, and NaN where
     * the raw sample equals {@code rawMissingValue}.
     */
    public static void copy(byte[] src, int srcPos, int srcByteCount, float[] dest, int destPos, int destCount,
                            NumberType numberType, float offset, float scale, float rawMissingValue, ByteOrder byteOrder) {
        // INT16 is the only number type
        if (srcByteCount != destCount * 2) throw new IllegalArgumentException("srcByteCount != destCount * 2");
        ByteBuffer buffer = ByteBuffer.wrap(src, srcPos, srcByteCount).order(byteOrder);
        for (int i = 0; i < destCount; i++) {
            short raw = buffer.getShort();
            dest[destPos + i] = raw == rawMissingValue ? Float.NaN : raw * scale + offset;
        }
    }
}
