/*
 * Runs each climate index parser through PluginRun on fixture text and checks the printed series,
 * where each value is a "date time value" line. The same fixtures are then served by a loopback
 * http server, and the output from the URL must equal the output from the file. Files without a
 * header line must end in an IOException whose message starts with a given text. The fixtures are
 * static strings shared by all tests, and the http test reads PluginRun.requests in the order its
 * jobs run.
 */
package nl.ixvodex.timeseriesparsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import nl.ixvodex.PluginRun;

import org.junit.Test;

/**
 * The climate index parsers (MEI, MJO, PDO, QBO/SOI) from a file through the runner, and from an http URL.
 */
public class ClimateIndexParsersTest {
    /**
     * Tab-separated, with twelve two-month columns; a full 1950 row plus a 1951 row with only two
     * values gives 12 + 2 = 14 values.
     */
    private static final String MEI = "Multivariate ENSO Index\n"
            + "YEAR    DECJAN  JANFEB  FEBMAR  MARAPR  APRMAY  MAYJUN  JUNJUL  JULAUG  AUGSEP  SEPOCT  OCTNOV  NOVDEC\n"
            + "1950\t-1.022\t-1.146\t-1.289\t-1.058\t-1.418\t-1.366\t-1.327\t-1.052\t-0.634\t-0.419\t-1.156\t-1.245\n"
            + "1951\t-1.066\t-1.196\n";
    /**
     * Columns are year, month, day, RMM1, RMM2, phase and amplitude; the second row holds the
     * missing markers named in the header line, which must print as NaN.
     */
    private static final String MJO = "RMM values up to \"real-time\"\n"
            + "year, month, day, RMM1, RMM2, phase, amplitude.  Missing Value= 1.E36 or 999\n"
            + " 1974  6  1  1.63447  1.20304  5  2.02948  Final_value:__OLR_&_NCEP_winds\n"
            + " 1978  3 17  9.9999996E+35  9.9999996E+35  999  9.9999996E+35  Missing_value\n";
    /**
     * The 1900 year carries a "**" suffix, 2017 stops after March with -9999 for February, and a
     * trailing "Notes" line follows; 12 + 3 = 15 values are expected.
     */
    private static final String PDO = "PDO INDEX\n"
            + "YEAR     JAN    FEB    MAR    APR    MAY    JUN    JUL    AUG    SEP    OCT    NOV    DEC\n"
            + "1900**  0.04   1.32   0.49   0.35   0.77   0.65   0.95   0.14  -0.24   0.23  -0.44   1.19\n"
            + "2017    0.77 -9999   0.74\n"
            + "Notes\n";
    /**
     * Header line shared by every QBO and SOI block.
     */
    private static final String YEAR = "YEAR   JAN   FEB   MAR   APR   MAY   JUN   JUL   AUG   SEP   OCT   NOV   DEC\n";
    /**
     * Two blocks, each opened by its parameter name line; the 2016 row comes before the 2015 row,
     * -999.9 marks December 2015 missing, and a trailer follows the last block.
     */
    private static final String QBO = "Equatorial zonal mean zonal winds (QBO)\nORIGINAL\n" + YEAR
            + "2016 -14.18 -15.71 -15.85 -17.07 -20.23 -22.43 -23.10 -22.83 -23.01 -21.44 -15.70 -11.12\n"
            + "2015  -7.06  -6.56  -6.17  -7.71 -11.87 -13.54 -13.92 -10.60  -3.25  -1.29  -1.33 -999.9\n"
            + "\nANOMALY\n" + YEAR
            + "2016  -1.18  -2.71\nNotes: a trailer after the last block\n";
    /**
     * In "-3.2-999.9" no space separates the two values, so only fixed six-character columns can
     * split them; the second block's title spans two lines.
     */
    private static final String SOI = " SOUTHERN OSCILLATION INDEX\n ANOMALY\n" + YEAR
            + "1951   2.5   1.5  -0.2  -0.5  -1.1   0.3  -1.7  -0.4  -1.8  -1.6  -1.3  -1.2\n"
            + "2016  -3.2-999.9\n"
            + " (STAND TAHITI - STAND DARWIN) SEA LEVEL PRESS\n STANDARDIZED    DATA\n" + YEAR
            + "1951   1.5   0.9\n";

    @Test
    public void meiMonthPairsLandOnTheFirstOfTheirMonthInGmt() throws Exception {
        // With GMT+01:00 given, the first of each month prints at 01:00, i.e. midnight GMT.
        String out = PluginRun.run("MeiClimateIndexTimeSeriesParser", "mei.txt", MEI, "timeZone=GMT+01:00");
        // DECJAN lands on January and NOVDEC on December, so each row's twelve values run January
        // to December.
        assertTrue(out, out.contains("1950-01-01 01:00:00 -1.022\n1950-02-01 01:00:00 -1.146\n"));
        assertTrue(out, out.contains("1950-12-01 01:00:00 -1.245\n1951-01-01 01:00:00 -1.066\n1951-02-01 01:00:00 -1.196"));
        // Subtracting one line from the split leaves the 14 values of the fixture.
        assertEquals(14, out.split("\n").length - 1);
    }

    @Test
    public void mjoColumnsAreRmm1Rmm2PhaseAmplitude() throws Exception {
        String out = PluginRun.run("MjoClimateIndexTimeSeriesParser", "mjo.txt", MJO, "timeZone=GMT+01:00");
        assertTrue(out, out.contains("parameter=RMM1\n"));
        // Unlike MEI, days print at midnight of the given zone.
        assertTrue(out, out.contains("1974-06-01 00:00:00 1.63447\n1978-03-17 00:00:00 NaN\n"));
        assertTrue(out, out.contains("1974-06-01 00:00:00 1.20304\n"));
        // Phase 5 prints as the float 5.0, and the 999 phase becomes NaN.
        assertTrue(out, out.contains("parameter=phase\n") && out.contains("1974-06-01 00:00:00 5.0\n1978-03-17 00:00:00 NaN\n"));
        assertTrue(out, out.contains("parameter=amplitude\n") && out.contains("1974-06-01 00:00:00 2.02948\n1978-03-17 00:00:00 NaN"));
    }

    @Test
    public void pdoMonthsInSevenWideColumns() throws Exception {
        String out = PluginRun.run("PdoClimateIndexTimeSeriesParser", "pdo.txt", PDO, "timeZone=GMT+01:00");
        // The "**" after 1900 does not stop the year from being read.
        assertTrue(out, out.contains("1900-01-01 00:00:00 0.04\n1900-02-01 00:00:00 1.32\n"));
        assertTrue(out, out.contains("1900-12-01 00:00:00 1.19\n2017-01-01 00:00:00 0.77\n2017-02-01 00:00:00 NaN\n2017-03-01 00:00:00 0.74"));
        assertEquals(15, out.split("\n").length - 1);
    }

    @Test
    public void qboBlocksPerParameter() throws Exception {
        // The fileType option selects the QBO layout of this shared parser.
        String out = PluginRun.run("QboSoiClimateIndexTimeSeriesParser", "qbo.txt", QBO, "fileType=QBO");
        assertTrue(out, out.contains("parameter=ORIGINAL\n"));
        // Output runs in time order: November and December 2015 (the -999.9 as NaN) come directly
        // before January 2016, although the file lists 2016 first.
        assertTrue(out, out.contains("2015-11-01 00:00:00 -1.33\n2015-12-01 00:00:00 NaN\n2016-01-01 00:00:00 -14.18\n"));
        assertTrue(out, out.contains("2016-12-01 00:00:00 -11.12\n"));
        // a parameter line right after the data of the block before
        assertTrue(out, out.contains("parameter=ANOMALY\n") && out.contains("2016-01-01 00:00:00 -1.18\n2016-02-01 00:00:00 -2.71"));
    }

    @Test
    public void soiSixWideColumns() throws Exception {
        String out = PluginRun.run("QboSoiClimateIndexTimeSeriesParser", "soi.txt", SOI, "fileType=SOI");
        assertTrue(out, out.contains("parameter=ANOMALY\n"));
        // The run-together "-3.2-999.9" yields -3.2 for January and NaN for February.
        assertTrue(out, out.contains("1951-12-01 00:00:00 -1.2\n2016-01-01 00:00:00 -3.2\n2016-02-01 00:00:00 NaN\n"));
        assertTrue(out, out.contains("parameter=STANDARDIZED\n") && out.contains("1951-01-01 00:00:00 1.5\n1951-02-01 00:00:00 0.9"));
    }

    @Test
    public void fromAnHttpUrlAsFromTheFile() throws Exception {
        HttpServer server = PluginRun.serve(Map.of("/mei", MEI, "/mjo", MJO, "/pdo", PDO, "/qbo", QBO, "/soi", SOI));
        try {
            String[][] jobs = {{"MeiClimateIndexTimeSeriesParser", "mei", MEI}, {"MjoClimateIndexTimeSeriesParser", "mjo", MJO},
                    {"PdoClimateIndexTimeSeriesParser", "pdo", PDO}, {"QboSoiClimateIndexTimeSeriesParser", "qbo", QBO, "fileType=QBO"},
                    {"QboSoiClimateIndexTimeSeriesParser", "soi", SOI, "fileType=SOI"}};
            for (String[] job : jobs) {
                // Only the QBO and SOI jobs carry a fourth element, their fileType option.
                String[] options = job.length > 3 ? new String[]{job[3]} : new String[0];
                String fromUrl = PluginRun.runOn(job[0], PluginRun.url(server, "/" + job[1]), options);
                // Without a timeZone option each fixture yields a line at midnight on the first of
                // a month, so an empty result fails here before the comparison.
                assertTrue(fromUrl, fromUrl.contains("-01 00:00:00 "));
                assertEquals(PluginRun.run(job[0], job[1] + ".txt", job[2], options), fromUrl);
            }
            // The fifth request recorded is the SOI job's path with no Authorization header,
            // logged as null.
            assertEquals("/soi null", PluginRun.requests.get(4));
        } finally {
            // Stopping with no delay frees the port even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void fileWithoutHeaderLineEndsInIOException() throws Exception {
        // The PDO parser reports a different message from the other two when no header is found.
        String[][] jobs = {{"MeiClimateIndexTimeSeriesParser", "1950\t-1.022\n", "No header line found"},
                {"PdoClimateIndexTimeSeriesParser", "1900    0.04\n", "No header or data found"},
                {"QboSoiClimateIndexTimeSeriesParser", "ORIGINAL\n2016 -14.18\n", "No header line found", "fileType=QBO"}};
        for (String[] job : jobs) {
            try {
                PluginRun.run(job[0], "nohead.txt", job[1], job.length > 3 ? new String[]{job[3]} : new String[0]);
                fail(job[0]);
            } catch (IOException e) {
                // The check uses startsWith, so the message may carry more detail after the
                // expected text.
                assertTrue(e.getMessage(), e.getMessage().startsWith(job[2]));
            }
        }
    }
}
