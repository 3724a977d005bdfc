/*
 * Runs the tagged and block text parsers through a local run() that names the file after the
 * parser. When no options are given, run() adds timeZone=GMT+01:00, and failures go through
 * assertFails. Each test checks the printed series, or that a bad line or block is skipped, or
 * that the exception message names the problem. LMW Wallonie and LMW weather data use their own
 * zones, which shows in how their hours shift in the output.
 */
package nl.ixvodex.timeseriesparsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import nl.ixvodex.PluginRun;

/**
 * Jobs of the tagged and block text parsers (MIS, MM3P, Meteo France, Pegel Online, LMW, Mactaquac), each run through
 * the runner in GMT+1 unless the format fixes its own zone.
 */
public class TaggedTextParsersTest {
    /**
     * STATION and SENSOR become location and parameter. The DATEFORMAT tag sets how the date field
     * of each line is read.
     */
    private static final String MIS_HEADER = "<STATION>0011037030</STATION><SENSOR>0230</SENSOR><DATEFORMAT>YYYYMMDD</DATEFORMAT>\n";
    /**
     * The fourth, fifth and sixth lines give location, parameter and unit. The Zeit#Wert line ends
     * the header, and # separates time from value in the lines that follow.
     */
    private static final String PEGEL_HEADER = "a\nb\nc\nMAXAU\nW\ncm\nh1\nh2\nh3\nh4\nZeit#Wert\n";

    private static String run(String parser, String text, String... options) throws Exception {
        // Any given option replaces the default zone rather than adding to it.
        return PluginRun.run(parser, parser + ".txt", text, options.length == 0 ? new String[]{"timeZone=GMT+01:00"} : options);
    }

    private static void assertFails(String parser, String text, String message) throws Exception {
        try {
            // An AssertionError from fail is not an Exception, so a run that returns is reported
            // rather than caught.
            fail(run(parser, text));
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void mis() throws Exception {
        // Times are read with or without colons, and 3,5 uses a decimal comma. A bracketed value
        // such as [2.80] prints NaN.
        String out = run("MisTimeSeriesParser", MIS_HEADER + "20120620;21:00:00;2.71\n20120620;220000;3,5\n20120620;23:00:00;[2.80]\n");
        assertEquals("location=0011037030 parameter=0230\n2012-06-20 21:00:00 2.71\n2012-06-20 22:00:00 3.5\n2012-06-20 23:00:00 NaN\n", out);
    }

    @Test
    public void misNeedsTheHeaderFirst() throws Exception {
        // Without the header line no date format is set before the first data line.
        assertFails("MisTimeSeriesParser", "20120620;21:00:00;2.71\n", "DateFormat is not initialized");
    }

    @Test
    public void mm3p() throws Exception {
        // Quotes around fields are removed and an empty value prints NaN. The qualifier column
        // splits the series, while the step column does not show in the output.
        String out = run("Mm3pCsvTimeSeriesParser", "location,parameter,step,qualifier,time,value\n"
                + "L1,H,1h,obs,2020-01-01 00:00,1.5\n\"L1\",H,1h,obs,2020-01-01 01:00,\nL1,H,15m,fc,2020-01-01 00:15,\"3\"\n");
        assertEquals("location=L1 parameter=H qualifiers=[obs]\n2020-01-01 00:00:00 1.5\n2020-01-01 01:00:00 NaN\n"
                + "location=L1 parameter=H qualifiers=[fc]\n2020-01-01 00:15:00 3.0\n", out);
    }

    @Test
    public void mm3pSkipsLinesWithoutTime() throws Exception {
        // The first line is skipped as a header, and the line with empty time and value makes no
        // series.
        String out = run("Mm3pCsvTimeSeriesParser", "header\nL2,Q,1h,obs,,\nL1,H,1h,obs,2020-01-01 00:00,7\n");
        assertEquals("location=L1 parameter=H qualifiers=[obs]\n2020-01-01 00:00:00 7.0\n", out);
    }

    @Test
    public void meteoFrance() throws Exception {
        // C: gives the location and each V: line declares a series, in order. An M: line has six
        // date and time fields, then a value and one more field per series. -999 prints NaN.
        String out = run("MeteoFranceAsciiTimeSeriesParser", "# comment\nC:07149;ORLY\nV:1;RR1;RR1;mm\nV:2;T;T;C\nZ:\n"
                + "M:2011;03;01;06;00;00;1.2;1;-999;9\nM:2011;03;01;07;00;00;0.0;1;5.5;1\n");
        assertEquals("location=07149 parameter=RR1\n2011-03-01 06:00:00 1.2\n2011-03-01 07:00:00 0.0\n"
                + "location=07149 parameter=T\n2011-03-01 06:00:00 NaN\n2011-03-01 07:00:00 5.5\n", out);
    }

    @Test
    public void meteoFranceSkipsBadDate() throws Exception {
        // Month 13 drops only that line; the next line is still read.
        String out = run("MeteoFranceAsciiTimeSeriesParser", "C:1\nV:1;R;R\nZ:\nM:2011;13;01;06;00;00;1;1\nM:2011;03;01;06;00;00;2;1\n");
        assertEquals("location=1 parameter=R\n2011-03-01 06:00:00 2.0\n", out);
    }

    @Test
    public void pegelOnline() throws Exception {
        // A date line and header start each block, and an empty line ends it. Blocks of the same
        // location and parameter join into one series, while the Q header opens a second one.
        // 512,5 reads as 512.5.
        String out = run("PegelOnlineTimeSeriesParser", "01.03.2011\n" + PEGEL_HEADER + "00:00#512,5\n00:15#513\n\n"
                + "02.03.2011\n" + PEGEL_HEADER + "00:00#514\n\n01.03.2011\n" + PEGEL_HEADER.replace("W\ncm", "Q\nm3/s") + "23:45#1200,25\n");
        assertEquals("location=MAXAU parameter=W unit=cm\n2011-03-01 00:00:00 512.5\n2011-03-01 00:15:00 513.0\n2011-03-02 00:00:00 514.0\n"
                + "location=MAXAU parameter=Q unit=m3/s\n2011-03-01 23:45:00 1200.25\n", out);
    }

    @Test
    public void pegelOnlineSkipsBadTime() throws Exception {
        // Hour 24 and minute 61 make only this line be skipped, not the whole block.
        String out = run("PegelOnlineTimeSeriesParser", "01.03.2011\n" + PEGEL_HEADER + "24:61#512\n00:15#513\n");
        assertEquals("location=MAXAU parameter=W unit=cm\n2011-03-01 00:15:00 513.0\n", out);
    }

    private static String wallonie(String locationId, String date) {
        // Builds one day: location in 11 columns, name in 21, then the date. Then come 24 hourly
        // values of 9 columns each, eight per line. Hour h holds h.5, except hour 3, which holds
        // *.***.
        StringBuilder sb = new StringBuilder(String.format("%-11s%-21s%s\n", locationId, "HAN-SUR-LESSE", date));
        for (int h = 0; h < 24; h++) sb.append(String.format("%9s", h == 3 ? "*.***" : h + ".5")).append(h % 8 == 7 ? "\n" : "");
        return sb.toString();
    }

    @Test
    public void lmwWallonieIsInGmtPlusOne() throws Exception {
        // The file hours are GMT+01:00, so with timeZone=GMT hour 0 prints at 2011-02-28 23:00 and
        // the *.*** at 02:00 prints NaN. 71320101 gives height in m and 71320105 rain in mm. The
        // 50 lines are 2 headers and 48 values.
        String out = run("LmwWallonieTimeSeriesParser", wallonie("71320101", "20110301") + wallonie("71320105", "20110301"), "timeZone=GMT");
        assertTrue(out, out.startsWith("location=71320101 parameter=height unit=m\n2011-02-28 23:00:00 0.5\n2011-03-01 00:00:00 1.5\n"
                + "2011-03-01 01:00:00 2.5\n2011-03-01 02:00:00 NaN\n"));
        assertTrue(out, out.contains("2011-03-01 22:00:00 23.5\nlocation=71320105 parameter=rain unit=mm\n2011-02-28 23:00:00 0.5\n"));
        assertEquals(50, out.split("\n").length);
    }

    @Test
    public void lmwWallonieSkipsBadDate() throws Exception {
        // The 2011xx01 block is dropped. The 25 lines are one header and 24 values, and under the
        // default GMT+01:00 hour 0 prints as 00:00.
        String out = run("LmwWallonieTimeSeriesParser", wallonie("71320102", "2011xx01") + wallonie("71320101", "20110301"));
        assertTrue(out, out.startsWith("location=71320101 parameter=height unit=m\n2011-03-01 00:00:00 0.5\n"));
        assertEquals(25, out.split("\n").length);
    }

    @Test
    public void lmwWeatherdataIsInGmt() throws Exception {
        // Each attribute of an element inside a GROUP becomes a parameter at that GROUP's TIME.
        // The time is read as GMT and printed an hour later. x prints NaN, and series appear in
        // the order first met.
        String out = PluginRun.run("LmwWeatherdataTimeSeriesParser", "wd.xml", "<?xml version=\"1.0\"?>\n<WEATHERDATA><PLATFORM NAME=\"S1\">\n"
                + "<GROUP TIME=\"2011-03-01 06:00\"><HDLEVEL1 H1=\"1.25\" H2=\"x\"/><METEO T=\"3.5\"/></GROUP>\n"
                + "<GROUP TIME=\"2011-03-01 07:00\"><HDLEVEL2 H3=\"2\"></HDLEVEL2><HYDRO Q=\"10.5\"/><METEO T=\"4\"/></GROUP>\n"
                + "</PLATFORM></WEATHERDATA>\n", "timeZone=GMT+01:00");
        assertEquals("location=S1 parameter=H1\n2011-03-01 07:00:00 1.25\nlocation=S1 parameter=H2\n2011-03-01 07:00:00 NaN\n"
                + "location=S1 parameter=T\n2011-03-01 07:00:00 3.5\n2011-03-01 08:00:00 4.0\nlocation=S1 parameter=H3\n2011-03-01 08:00:00 2.0\n"
                + "location=S1 parameter=Q\n2011-03-01 08:00:00 10.5\n", out);
    }

    @Test
    public void lmwWeatherdataNeedsItsRoot() throws Exception {
        try {
            // The WEATHER root is refused with a message naming WEATHERDATA.
            fail(PluginRun.run("LmwWeatherdataTimeSeriesParser", "wd.xml", "<WEATHER><PLATFORM NAME=\"S1\"/></WEATHER>"));
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("WEATHERDATA"));
        }
    }

    /**
     * The title is padded to 70 columns before the date 01 Mar 2011. The Hour line gives one
     * column per day.
     */
    private static final String MACTAQUAC = String.format("%-70s01 Mar 2011\"\n", "\"Mactaquac discharge forecast (CFS)")
            + "* comment\n\"model\"\n\n\"CFS\"\n\"Hour\",\"2011/03/01\",\"2011/03/02\"\n\"----\"\n";

    @Test
    public void mactaquacFromTheForecastTimeOn() throws Exception {
        // Each row holds one hour for both days, read down the day columns. The forecast time
        // prints as 07:00, and the first day's 01:00 value 100, which is earlier, is left out. The
        // series therefore runs 110, 200, 210.
        String out = run("MactaquacDischargeTimeSeriesParser", MACTAQUAC + "\"  01:00\",100,200,\n\"  07:00\",110,210,\n");
        assertEquals("location=Mactaquac parameter=Q unit=CFS forecastTime=2011-03-01 07:00:00\n"
                + "2011-03-01 07:00:00 110.0\n2011-03-02 01:00:00 200.0\n2011-03-02 07:00:00 210.0\n", out);
    }

    @Test
    public void mactaquacBadForecastDate() throws Exception {
        // With Mrz the forecast date cannot be read, and the message quotes the date text.
        assertFails("MactaquacDischargeTimeSeriesParser", MACTAQUAC.replace("Mar", "Mrz"), "01 Mrz 2011");
    }
}
