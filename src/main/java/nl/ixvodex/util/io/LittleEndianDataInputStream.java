package nl.ixvodex.util.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads binary numbers stored least significant byte first.
 */
public class LittleEndianDataInputStream extends FilterInputStream {

    public LittleEndianDataInputStream(InputStream in) {
        super(in);
    }

    /** Fills the whole array; EOFException when the input ends first. */
    public void readFully(byte[] b) throws IOException {
        int n = 0;
        while (n < b.length) {
            int count = in.read(b, n, b.length - n);
            if (count < 0) throw new EOFException();
            n += count;
        }
    }

    /** A 32-bit int, little-endian; EOFException when the input ends first. */
    public int readInt() throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        if ((b0 | b1 | b2 | b3) < 0) throw new EOFException();
        return b0 | b1 << 8 | b2 << 16 | b3 << 24;
    }
}
