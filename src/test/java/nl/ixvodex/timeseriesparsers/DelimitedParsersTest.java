/*
 * Runs the delimited-line parsers on small inline files through PluginRun and compares the printed
 * series, a header line per location and parameter followed by "date time value" lines. Each
 * parser test shows where location, parameter and time come from (columns, the file name or a
 * header line), and that its missing markers (nan, ////, -999, \N) print as NaN. The last test
 * feeds each parser a malformed file and expects an IOException naming the fault.
 */
package nl.ixvodex.timeseriesparsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import nl.ixvodex.PluginRun;

/**
 * Jobs of the delimited-line parsers (Uruguay, URA, NRW Wiski, NEA), each run through the runner in GMT-3, so a time
 * parsed in another zone than the given one would print shifted.
 */
public class DelimitedParsersTest {

    /**
     * Every test uses this one zone, so times in the file and in the output must read the same.
     */
    private static String run(String parser, String fileName, String text) throws Exception {
        return PluginRun.run(parser, fileName, text, "timeZone=GMT-03:00");
    }

    /**
     * Each part must appear somewhere in the output; the order between parts is not checked.
     */
    private static void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out, out.contains(part));
    }

    @Test
    public void ana() throws Exception {
        // After location, date and time come three values: Precipitacion, Nivel and Caudal;
        // 1566.10 prints as the float 1566.1.
        String out = run("UruguayAnaTimeSeriesParser", "obs.txt", "74100000\t03/10/2011\t12:00\t0.0\t249\t1566.10\n74100000\t03/10/2011\t13:00\tnan\t250\t1567\n");
        assertHas(out, "location=74100000 parameter=Precipitacion\n2011-10-03 12:00:00 0.0\n2011-10-03 13:00:00 NaN\n",
                "parameter=Nivel\n2011-10-03 12:00:00 249.0\n", "parameter=Caudal\n2011-10-03 12:00:00 1566.1\n2011-10-03 13:00:00 1567.0\n");
    }

    @Test
    public void datawise() throws Exception {
        String out = run("UruguayDatawiseTimeSeriesParser", "x_dw.txt", "100\t04/10/2011\t15:12\t175\n100\t04/10/2011\t15:27\tnan\n101\t04/10/2011\t15:12\t3.5\n");
        // The whole output is compared, so a new location must start a new series header, and this
        // parser's header names no parameter.
        assertEquals("location=100\n2011-10-04 15:12:00 175.0\n2011-10-04 15:27:00 NaN\nlocation=101\n2011-10-04 15:12:00 3.5\n", out);
    }

    @Test
    public void dc() throws Exception {
        // Rows give a date only, so events land at 00:00.
        String out = run("UruguayDcTimeSeriesParser", "DC.txt", "DC210\t14/11/2011\t35.0\nDC210\t15/11/2011\tnan\n");
        assertEquals("location=DC210\n2011-11-14 00:00:00 35.0\n2011-11-15 00:00:00 NaN\n", out);
    }

    @Test
    public void dherTakesTheTimeFromTheFileName() throws Exception {
        // "DH_20111003_1548" gives 2011-10-03 15:48, the time of every row.
        String out = run("UruguayDherTimeSeriesParser", "DH_20111003_1548.txt", "HERCOL004\t29\nHERCOL005\tnan\n");
        assertEquals("location=HERCOL004\n2011-10-03 15:48:00 29.0\nlocation=HERCOL005\n2011-10-03 15:48:00 NaN\n", out);
    }

    @Test
    public void fdcTakesTheYearFromTheFileName() throws Exception {
        // the class comment's example line, with its two trailing tabs
        String out = run("UruguayFdcTimeSeriesParser", "FDC_2011_dw.txt", "03/10\t16:00\t264.71\t1803\t1935\t076\t\t\n03/10\t17:00\tnan\t1803\t1935\t076\n");
        assertHas(out, "parameter=Nivel\n2011-10-03 16:00:00 264.71\n2011-10-03 17:00:00 NaN\n", "parameter=CaudalVertido\n2011-10-03 16:00:00 76.0\n");
    }

    @Test
    public void fundagroReadsOneToThreeParameters() throws Exception {
        // The first row holds three values and the second only one, so Vazao has no 09:00 event.
        String out = run("UruguayFundagroTimeSeriesParser", "f.txt", "FUNPEL005\t14/11/2011\t08:00\t0.5\t1.0\t2.0\nFUNPEL005\t14/11/2011\t09:00\tnan\n");
        assertHas(out, "location=FUNPEL005 parameter=Precipitacion\n2011-11-14 08:00:00 0.5\n2011-11-14 09:00:00 NaN\n",
                "parameter=Vazao\n2011-11-14 08:00:00 2.0\n");
        // Handler fields stay set until changed, so this guards against 2.0 from 08:00 leaking
        // into the 09:00 Vazao event.
        assertFalse(out, out.contains("09:00:00 2.0"));
    }

    @Test
    public void hermes() throws Exception {
        // Of seven fields, Nivel is the fourth and RSI the seventh, so 26 prints as 26.0.
        String out = run("UruguayHermesTimeSeriesParser", "h.txt", "55\t14/11/2011\t12:30\t3.685\t394090\t12.491\t26\n55\t14/11/2011\t12:45\tnan\t394091\t12.4\t27\n");
        assertHas(out, "location=55 parameter=Nivel\n2011-11-14 12:30:00 3.685\n2011-11-14 12:45:00 NaN\n", "parameter=RSI\n2011-11-14 12:30:00 26.0\n");
    }

    @Test
    public void inia() throws Exception {
        // TankEvaporation is the first value and AccumulatedPrecipitation the third; days land at
        // 00:00.
        String out = run("UruguayIniaTimeSeriesParser", "INIA.txt", "INIA001\t02/10/2011\t3.8\t6.71\t0.0\nINIA001\t03/10/2011\tnan\t6.5\t1.2\n");
        assertHas(out, "location=INIA001 parameter=TankEvaporation\n2011-10-02 00:00:00 3.8\n2011-10-03 00:00:00 NaN\n",
                "parameter=AccumulatedPrecipitation\n2011-10-02 00:00:00 0.0\n2011-10-03 00:00:00 1.2\n");
    }

    @Test
    public void inmetReadsTheFirst24FieldsAndSlashesAreMissing() throws Exception {
        // the class comment's example line, whose trailing '/' fields lie past the 24 read
        String line = "A801 2011 11 01 06  12.7 13  13.3  13.5  13.3  79  82  79   9.8  10.3   9.8 1017.3 1017.4 1017.2  1.6 126  5.0 -3.540    0.0";
        // The second line changes the hour from 06 to 07 and replaces one 13.3 with "////", which
        // makes T NaN at 07:00; the first line's extra slash tokens follow the 24 fields.
        String out = run("UruguayInmetTimeSeriesParser", "A801_2011110200.sintetica", line + " / //// ///// ///// =\n" + line.replace("06  12.7 13  13.3", "07  12.7 13  ////") + "\n");
        // The 24 fields run from A801, year, month, day and hour through BAT 12.7 to RAD -3.540
        // (printed -3.54) and P 0.0 as the last field.
        assertHas(out, "location=A801 parameter=BAT\n2011-11-01 06:00:00 12.7\n", "parameter=T\n2011-11-01 06:00:00 13.3\n2011-11-01 07:00:00 NaN\n",
                "parameter=RAD\n2011-11-01 06:00:00 -3.54\n", "parameter=P\n2011-11-01 06:00:00 0.0\n");
    }

    @Test
    public void uraSetsValueAndSignalQuality() throws Exception {
        String out = run("UraTimeSeriesParser", "ugurDatav3.dat", "auch0001 NIVEL;16/03/18 06:55;2.42;06\nauch0001 NIVEL;16/03/18 07:00;-999;00\n");
        // Quality "06" prints as flag=6, the -999 value prints NaN with no flag, and "auch0001"
        // prints as location auch.
        assertEquals("location=auch parameter=NIVEL\n2018-03-16 06:55:00 2.42 flag=6\n2018-03-16 07:00:00 NaN\n", out);
    }

    @Test
    public void nrwWiskiSkipsCommentsAndReadsQuotedFields() throws Exception {
        String out = run("NRWWiskiParser", "w.txt", "? station list\n\n\"S;1\";2020-01-01 10:00;x;1.5;y\n\"S;1\";2020-01-01 11:00;x;\\N;y\n");
        // The '?' line and the empty line are skipped, the quoted field keeps its ';', \N is
        // missing, and the parameter is always Level.
        assertEquals("location=S;1 parameter=Level\n2020-01-01 10:00:00 1.5\n2020-01-01 11:00:00 NaN\n", out);
    }

    @Test
    public void neaTakesParametersAndUnitsFromTheHeader() throws Exception {
        String out = run("NeaTimeSeriesParser", "n.csv", "Station,Time,Temperature (degC),\"Rain (mm)\"\nS1,01/02/2020 10:00:00,12.5,-999\n");
        // "Temperature (degC)" splits into parameter and unit, 01/02/2020 is read day first, and
        // each value column becomes its own series.
        assertEquals("location=S1 parameter=Temperature unit=degC\n2020-02-01 10:00:00 12.5\nlocation=S1 parameter=Rain unit=mm\n2020-02-01 10:00:00 NaN\n", out);
    }

    @Test
    public void wrongFormatsAreRefused() throws Exception {
        // Each case gives parser, file name, text and a part of the expected message; for example,
        // DH_20111003 lacks the time part, and "auch0001" has only 8 characters before its ';'.
        String[][] cases = {
                {"UruguayAnaTimeSeriesParser", "a.txt", "1\t03/10/2011\t12:00\t0.0\t249\t1566.10\t7\n", "Wrong format at line 1"},
                {"UruguayDatawiseTimeSeriesParser", "d.txt", "100\t04/10/2011\t15:12\n", "Wrong format at line 1"},
                {"UruguayDcTimeSeriesParser", "DC.txt", "DC210\t35.0\n", "Wrong format at line 1"},
                {"UruguayDherTimeSeriesParser", "DH_20111003_1548.txt", "HERCOL004\t29\nHERCOL005\n", "Wrong format at line 2"},
                {"UruguayDherTimeSeriesParser", "DH_20111003.txt", "HERCOL004\t29\n", "Cannot parse date/time"},
                {"UruguayFdcTimeSeriesParser", "FDC_2011.txt", "03/10\t16:00\t264.71\n", "Wrong format at line 1"},
                {"UruguayFdcTimeSeriesParser", "FDC_dw.txt", "03/10\t16:00\t264.71\t1803\t1935\t076\n", "Cannot parse year"},
                {"UruguayFundagroTimeSeriesParser", "f.txt", "FUNPEL005\t14/11/2011\t08:00\n", "Wrong format at line 1"},
                {"UruguayHermesTimeSeriesParser", "h.txt", "55\t14/11/2011\t12:30\t3.685\t394090\t12.491\n", "Wrong format at line 1"},
                {"UruguayIniaTimeSeriesParser", "i.txt", "INIA001 02/10/2011 3.8 6.71 0.0\n", "Wrong format at line 1"},
                {"UruguayInmetTimeSeriesParser", "A801.sintetica", "A801 2011 11 01 06 12.7\n", "Wrong format at line 1"},
                {"UraTimeSeriesParser", "u.dat", "auch0001;D;C;E;L\n", "at least 9 characters"}};
        for (String[] c : cases) {
            try {
                run(c[0], c[1], c[2]);
                // fail throws an AssertionError, not an IOException, so it escapes the catch and
                // fails the test.
                fail(c[0] + " accepted " + c[2]);
            } catch (IOException e) {
                // Contains rather than startsWith, so text around the expected part does not
                // matter.
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[3]));
            }
        }
    }
}
