package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer of text lines to a wrapped writer. Lines end in "\n" on every platform, so exported files do not depend on
 * the machine that wrote them.
 */
public class LineWriter extends Writer {
    private final Writer out;

    public LineWriter(Writer out) {
        super(out);
        this.out = out;
    }

    /** Writes the line separator "\n". */
    public void newLine() throws IOException {
        out.write('\n');
    }

    /** Writes the text followed by "\n". */
    public void writeLine(String line) throws IOException {
        out.write(line);
        out.write('\n');
    }

    /** Writes the text followed by "\n". */
    public void writeLine(CharSequence line) throws IOException {
        out.append(line);
        out.write('\n');
    }

    /** Writes the fields joined by the separator, followed by "\n". */
    public void writeLine(String[] fields, char separator) throws IOException {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) out.write(separator);
            out.write(fields[i]);
        }
        out.write('\n');
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(cbuf, off, len);
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        out.write(str, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
