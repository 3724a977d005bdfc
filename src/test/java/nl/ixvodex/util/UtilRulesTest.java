/*
 * Each test hands one helper a small literal input, with line input coming from an in-memory
 * reader, and asserts the exact result, so any change in skipping, splitting, date checking or
 * cell lookup fails here.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.text.ParseException;
import java.util.Locale;

import org.junit.Test;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.LineReader;

/**
 * The reading, splitting, date and grid rules that every parser rests on.
 */
public class UtilRulesTest {

    @Test
    public void lineReaderSkipsCommentsAndEmptyLinesAndSplitsBySeparator() throws Exception {
        LineReader reader = new LineReader(new StringReader("# c\n\n  a   b c\nx;;y\n1;2;3;4\n5\n"), "f.txt");
        reader.setCommentLinePrefix('#');
        // The comment line and the empty line are skipped, and leading or repeated spaces yield no
        // empty fields.
        assertArrayEquals(new String[]{"a", "b", "c"}, reader.readLine(' '));
        assertEquals("f.txt line 3", reader.getFileAndLineNumber());
        assertArrayEquals(new String[]{"x", "", "y"}, reader.readLine(';'));
        String[] buffer = new String[3];
        // The four-field line fills the three slots and returns 3; the last line then returns 1,
        // and its unused slots come back empty.
        assertEquals(3, reader.readLine(';', buffer));
        assertEquals(1, reader.readLine(';', buffer));
        assertArrayEquals(new String[]{"5", "", ""}, buffer);
        assertEquals(-1, reader.readLine(';', buffer));
        assertNull(reader.readLine(' '));
    }

    @Test
    public void lineReaderDeliversALineAgainAfterTooSmallBufferAndReset() throws Exception {
        LineReader reader = new LineReader(new StringReader("first line\nsecond\n"), "f.txt");
        // A four-char buffer cannot hold the ten chars of the first line, so -2 is returned and
        // the next call delivers that same line.
        assertEquals(-2, reader.readLine(new char[4]));
        char[] buffer = new char[20];
        assertEquals(10, reader.readLine(buffer));
        reader.mark(10);
        assertEquals("second", reader.readLine());
        reader.reset();
        assertEquals(1, reader.getLineNumber());
        assertEquals("second", reader.readLine());
        assertEquals(-1, reader.readLine(buffer));
    }

    @Test
    public void splitOnCharIsNotFixedWidth() {
        assertArrayEquals(new String[]{"YEAR", "JAN", "FEB"}, TextUtils.split("YEAR   JAN   FEB", ' '));
        // Width 6 cuts the text into '1950  ', '-1.3  ' and ' 2.1', each trimmed.
        assertArrayEquals(new String[]{"1950", "-1.3", "2.1"}, TextUtils.split("1950  -1.3   2.1", 6));
        assertArrayEquals(new String[]{"a;b", "c"}, TextUtils.split("\"a;b\";c", ';', '"'));
    }

    @Test(expected = ParseException.class)
    public void dateFormatIsNotLenient() throws Exception {
        // February has no 31st, so the parse must throw rather than roll over into March.
        FastDateFormat.getInstance("dd/MM/yyyy", TimeZoneUtils.GMT, Locale.US, null).parseToMillis("31/02/2011");
    }

    @Test
    public void gridCellHoldingAPoint() {
        Geometry grid = RegularGridGeometry.create(GeoDatum.WGS_1984, new Wgs1984Point(52, 4), 1, 1, 2, 3);
        // Read as 2 rows by 3 columns of 1-degree cells from 52,4, the point lies 0.8 south and
        // 2.4 east, in row 1 and column 2, so its index is 1*3+2 = 5; 53,4 lies a full cell north
        // of the grid and gives -1.
        assertEquals(5, grid.indexOfClosestPoint(new Wgs1984Point(51.2, 6.4)));
        assertEquals(-1, grid.indexOfClosestPoint(new Wgs1984Point(53, 4)));
    }
}
