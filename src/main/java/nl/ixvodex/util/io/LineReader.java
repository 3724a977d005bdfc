package nl.ixvodex.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;

/**
 * A buffered reader of text lines that skips comment lines and (by default) empty lines, splits lines into trimmed
 * fields and counts the physical lines read, for messages that name the file and line.
 * <p>
 * Fields are split as by {@link TextUtils#split(String, char)}: with separator ' ' runs of blanks count as one
 * separator and leading and trailing blanks are ignored; any other separator keeps empty fields. A line holding only
 * blanks counts as empty and has no fields.
 * <p>
 * The line reads honour the filters, {@link #mark(int)} and {@link #reset()}; the inherited char reads
 * ({@code read()}, {@code skip}) read the underlying text directly and are not meant to be mixed with them.
 */
public class LineReader extends BufferedReader {
    /** Skipped lines and long lines may exceed a small mark limit of a caller that re-reads one line, so a mark keeps at least this. */
    private static final int MIN_READ_AHEAD_LIMIT = 8192;

    private final String virtualFileName;
    private char commentLinePrefix = 0;
    private boolean hasCommentLinePrefix = false;
    private boolean skipEmptyLines = true;

    private int physicalLineNumber = 0;
    private int lineNumber = 0;
    private String currentLine = null;
    private Line lastLine = null;

    // lines to deliver again before reading on: after reset(), or a line that did not fit in readLine(char[])
    private final ArrayDeque<Line> pending = new ArrayDeque<>();

    // the lines returned since mark(), to deliver again after reset()
    private boolean marked = false;
    private boolean markInvalidated = false;
    private int readAheadLimit = 0;
    private final ArrayList<Line> recorded = new ArrayList<>();
    private int recordedChars = 0;
    private int markedLineNumber = 0;
    private String markedCurrentLine = null;

    public LineReader(Reader reader, String virtualFileName) {
        super(reader);
        this.virtualFileName = virtualFileName;
    }

    public LineReader(InputStream inputStream, Charset charset, String virtualFileName) {
        this(new InputStreamReader(inputStream, charset), virtualFileName);
    }

    public String getVirtualFileName() {
        return virtualFileName;
    }

    /** Lines that start with this char are skipped by every read. */
    public void setCommentLinePrefix(char prefix) {
        this.commentLinePrefix = prefix;
        this.hasCommentLinePrefix = true;
    }

    /** When true (the default) lines that are empty or hold only blanks are skipped by every read. */
    public void setSkipEmptyLines(boolean skipEmptyLines) {
        this.skipEmptyLines = skipEmptyLines;
    }

    /** The number of physical lines read so far, skipped lines included: the number of the last line returned. */
    public int getLineNumber() {
        return lineNumber;
    }

    /** The text of the last line returned, null before the first. */
    public String getCurrentLine() {
        return currentLine;
    }

    /** E.g. "file.txt line 12". */
    public String getFileAndLineNumber() {
        if (virtualFileName == null) return "line " + lineNumber;
        return virtualFileName + " line " + lineNumber;
    }

    /**
     * The next line that is not skipped, null at end of input. The line separator is not included.
     */
    @Override
    public String readLine() throws IOException {
        synchronized (lock) {
            Line line = pending.pollFirst();
            if (line == null) {
                line = readUnskippedLine();
                if (line == null) {
                    lineNumber = physicalLineNumber;
                    return null;
                }
            }
            lineNumber = line.number;
            currentLine = line.text;
            lastLine = line;
            if (marked) {
                recorded.add(line);
                recordedChars += line.text.length() + 1;
                if (recordedChars > readAheadLimit) {
                    marked = false;
                    markInvalidated = true;
                    recorded.clear();
                }
            }
            return line.text;
        }
    }

    private Line readUnskippedLine() throws IOException {
        for (;;) {
            // BufferedReader.readLine() reads one physical line from its own buffer, without calling this.readLine()
            String text = super.readLine();
            if (text == null) return null;
            physicalLineNumber++;
            if (hasCommentLinePrefix && !text.isEmpty() && text.charAt(0) == commentLinePrefix) continue;
            if (skipEmptyLines && text.trim().isEmpty()) continue;
            return new Line(text, physicalLineNumber);
        }
    }

    /**
     * Reads the next line and returns all its fields, null at end of input.
     */
    public String[] readLine(char separator) throws IOException {
        String line = readLine();
        if (line == null) return null;
        return split(line, separator, (char) 0, false);
    }

    /**
     * Reads the next line into the buffer: fills at most buffer.length fields and returns how many it filled, -1 at
     * end of input. The slots past that count are set to "", as empty trailing fields would be.
     */
    public int readLine(char separator, String[] buffer) throws IOException {
        String line = readLine();
        if (line == null) return -1;
        return copyFields(split(line, separator, (char) 0, false), buffer);
    }

    /**
     * As {@link #readLine(char, String[])}, for fields that may be enclosed in quote chars: the separator has no
     * meaning inside them, a doubled quote char stands for one, and the enclosing quotes are removed. The slots past
     * the count are set to "" here too.
     */
    public int readLine(char separator, char quote, String[] buffer) throws IOException {
        String line = readLine();
        if (line == null) return -1;
        return copyFields(split(line, separator, quote, true), buffer);
    }

    /**
     * Copies the next line, untrimmed, into the buffer and returns its length. Returns -1 at end of input, and -2 when
     * the line does not fit: then the line is not consumed and the next read returns it again. The line fits when it
     * is shorter than the buffer, so buffer[length] can always be read.
     */
    public int readLine(char[] buffer) throws IOException {
        synchronized (lock) {
            int previousLineNumber = lineNumber;
            String previousLine = currentLine;
            String text = readLine();
            if (text == null) return -1;
            int length = text.length();
            if (length >= buffer.length) {
                pending.addFirst(lastLine);
                if (marked) {
                    recorded.remove(recorded.size() - 1);
                    recordedChars -= length + 1;
                }
                lineNumber = previousLineNumber;
                currentLine = previousLine;
                return -2;
            }
            text.getChars(0, length, buffer, 0);
            return length;
        }
    }

    /**
     * Skips count lines; comment lines and (by default) empty lines do not count, as with every read.
     */
    public void skipLines(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            if (readLine() == null) return;
        }
    }

    /**
     * Marks the present line: after {@link #reset()} the lines read since are returned again, and the line number
     * and current line are those of this moment. The limit counts the chars of the lines returned (skipped lines do
     * not count); it is at least 8192.
     */
    @Override
    public void mark(int readAheadLimit) throws IOException {
        if (readAheadLimit < 0) throw new IllegalArgumentException("readAheadLimit < 0");
        synchronized (lock) {
            this.readAheadLimit = Math.max(readAheadLimit, MIN_READ_AHEAD_LIMIT);
            marked = true;
            markInvalidated = false;
            recorded.clear();
            recordedChars = 0;
            markedLineNumber = lineNumber;
            markedCurrentLine = currentLine;
        }
    }

    /**
     * Returns to the mark, with the line number and current line of that moment. The mark stays.
     */
    @Override
    public void reset() throws IOException {
        synchronized (lock) {
            if (!marked) throw new IOException(markInvalidated ? "Mark invalid" : "Stream not marked");
            for (int i = recorded.size() - 1; i >= 0; i--) {
                pending.addFirst(recorded.get(i));
            }
            recorded.clear();
            recordedChars = 0;
            lineNumber = markedLineNumber;
            currentLine = markedCurrentLine;
        }
    }

    private static int copyFields(String[] fields, String[] buffer) {
        int n = Math.min(fields.length, buffer.length);
        System.arraycopy(fields, 0, buffer, 0, n);
        Arrays.fill(buffer, n, buffer.length, "");
        return n;
    }

    /** A line that was not skipped, with its physical line number. */
    private static final class Line {
        final String text;
        final int number;

        Line(String text, int number) {
            this.text = text;
            this.number = number;
        }
    }

    /** The trimmed fields of the line, as {@link TextUtils#split}; none for a blank line. */
    private static String[] split(String line, char separator, char quote, boolean quoted) {
        if (line.trim().isEmpty()) return StringArrayUtils.EMPTY_ARRAY;
        return quoted ? TextUtils.split(line, separator, quote) : TextUtils.split(line, separator);
    }
}
