/*
 * Runs the table and server parsers on files and on URLs of a loopback server from
 * PluginRun.serve. The server answers the mapped paths, records each request in PluginRun.requests
 * as a path and an authorization value, and is stopped in finally. GeneralCsv reads its columns
 * from a layout file passed as the table option. OPW builds one request per header option and
 * period. Noos takes its series headers from comment lines, both from a file and from a server.
 * Checks cover the printed series, exception messages, the recorded requests and the files left
 * behind.
 */
package nl.ixvodex.timeseriesparsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import nl.ixvodex.PluginRun;

/**
 * Jobs of the table and server parsers: GeneralCsv with a table layout from a file and a URL, OPW and Noos against a
 * loopback http server, Noos also from a file.
 */
public class TableAndServerParsersTest {
    /**
     * Each layout line is TYPE,name,pattern,locationId,parameterId,unit. Unnamed columns are taken
     * by position, so the two VALUE lines map the second and third CSV fields to H and Q of LOC1.
     */
    private static final String LAYOUT = "DATE_TIME,,dd-MM-yyyy HH:mm,,,\nVALUE,,,LOC1,H,m\nVALUE,,,LOC1,Q,m3/s\n";
    /**
     * The empty H field of the second row makes no event, as the server test's output shows.
     */
    private static final String ROWS = "01-02-2020 10:00,1.5,3.2\n01-02-2020 11:00,,4\n";
    /**
     * noos() fills the Location and Analyse time lines. Unit becomes the parameter and Source the
     * qualifier of the printed series.
     */
    private static final String NOOS_HEAD = "#----------\n# Location    : %s\n# Source      : dcsm\n# Unit        : waterlevel\n# Analyse time: %s\n#----------\n";

    private static String table(String layout) throws IOException {
        // Writes the layout to a file and returns its path as the table option.
        return "table=" + PluginRun.file("layout.txt", layout).getPath();
    }

    private static String noos(String location, String analysis, String rows) {
        return String.format(NOOS_HEAD, location, analysis) + rows;
    }

    @Test
    public void generalCsvMatchesNamedColumnsOfTheFirstLine() throws Exception {
        // Columns are found by the names in the CSV's first line, so their order can differ and
        // the Extra column is ignored. Semicolons separate fields and the comma is the decimal
        // sign: 1,5 gives 1.5, and <2,5 gives 2.5 below detection range. An empty flag or comment
        // prints nothing.
        String layout = "DATE,Datum,dd-MM-yyyy,,,\nTIME,Tijd,HH:mm,,,\nLOCATION_ID,Loc,,,,\nPARAMETER_ID,Par,,,,\nUNIT,Eenheid,,,,\n"
                + "QUALIFIER,Q1,,,,\nFLAG,Vlag,,,,\nCOMMENT,Opm,,,,\nVALUE,Waarde,,,,\n";
        String csv = "Opm;Waarde;Datum;Tijd;Loc;Par;Eenheid;Q1;Vlag;Extra\nok;1,5;01-02-2020;10:00;A;H;m;q1;3;z\n;<2,5;01-02-2020;11:00;B;Q;m3/s;q2;;z\n";
        assertEquals("location=A parameter=H unit=m qualifiers=[q1]\n2020-02-01 10:00:00 1.5 flag=3 comment=ok\n"
                + "location=B parameter=Q unit=m3/s qualifiers=[q2]\n2020-02-01 11:00:00 2.5 BELOW_DETECTION_RANGE\n",
                PluginRun.run("GeneralCsvTimeSeriesParser", "named.csv", csv, table(layout), "timeZone=GMT+01:00"));
        try {
            // Renaming the Vlag header leaves the FLAG column of the layout unmatched.
            PluginRun.run("GeneralCsvTimeSeriesParser", "named.csv", csv.replace("Vlag", "Flag"), table(layout));
            fail();
        } catch (IOException e) {
            assertEquals("Vlag column missing", e.getMessage());
        }
    }

    @Test
    public void generalCsvValuePrefixesSetOutOfDetectionRange() throws Exception {
        // n.a. gives no event at all, while < and > keep the number and mark it.
        String out = PluginRun.run("GeneralCsvTimeSeriesParser", "v.csv", "20200101,<1\n20200102,>9\n20200103,5\n20200104,n.a.\n",
                table("DATE_TIME,,yyyyMMdd,,,\nVALUE,,,L,H,\n"));
        assertEquals("location=L parameter=H\n2020-01-01 00:00:00 1.0 BELOW_DETECTION_RANGE\n"
                + "2020-01-02 00:00:00 9.0 ABOVE_DETECTION_RANGE\n2020-01-03 00:00:00 5.0\n", out);
    }

    @Test
    public void generalCsvWithoutValueColumnsImportsTheComments() throws Exception {
        // With no VALUE column each comment still makes an event, with NaN as its value.
        String out = PluginRun.run("GeneralCsvTimeSeriesParser", "c.csv", "01-02-2020 10:00,dry\n",
                table("DATE_TIME,,dd-MM-yyyy HH:mm,,,\nCOMMENT,,,LOC1,REMARK,\n"));
        assertEquals("location=LOC1 parameter=REMARK\n2020-02-01 10:00:00 NaN comment=dry\n", out);
    }

    @Test
    public void generalCsvServer() throws Exception {
        HttpServer server = PluginRun.serve(Map.of("/auth/data.csv", ROWS));
        try {
            String out = PluginRun.runOn("GeneralCsvTimeSeriesParser", PluginRun.url(server, "/auth/data.csv"), table(LAYOUT), "user=u", "password=p");
            assertEquals("location=LOC1 parameter=H unit=m\n2020-02-01 10:00:00 1.5\n"
                    + "location=LOC1 parameter=Q unit=m3/s\n2020-02-01 10:00:00 3.2\n2020-02-01 11:00:00 4.0\n", out);
            // the credentials were for that run only
            for (String path : new String[]{"/none.csv", "/auth/data.csv"}) {
                try {
                    // An unknown path and the served path without credentials must both end in the
                    // same reading error.
                    PluginRun.runOn("GeneralCsvTimeSeriesParser", PluginRun.url(server, path), table(LAYOUT));
                    fail(path);
                } catch (Exception e) {
                    assertTrue(e.getMessage(), e.getMessage().startsWith("Problems reading data from URL"));
                }
            }
        } finally {
            // stop(0) frees the port at once, also when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void opwServerAsksOneCsvPerHeaderAndKeepsCopies() throws Exception {
        File dir = Files.createTempDirectory("opw").toFile();
        // The two files differ in header case, separator and decimal sign. The empty value at
        // 10:15 gives no event. Each path is /day/ plus location_parameter.csv, taken from a
        // header option.
        HttpServer server = PluginRun.serve(Map.of("/day/0001_H.csv", "datetime,value\n2020-02-01 10:00,1.5\n2020-02-01 10:15,\n",
                "/day/0002_Q.csv", "Datetime;Value\n2020-02-01 10:00;2,5\n"));
        try {
            String out = PluginRun.runOn("OpwTimeSeriesServerParser", PluginRun.url(server, "/"), "header=0001,H", "header=0002,Q",
                    "period=2020-02-01 00:00,2020-02-02 00:00", "property.RequestsOutputDirectory=" + dir);
            assertEquals("location=0001 parameter=H\n2020-02-01 10:00:00 1.5\nlocation=0002 parameter=Q\n2020-02-01 10:00:00 2.5\n", out);
            // Each answer is kept in RequestsOutputDirectory under a name ending in
            // _location_parameter.csv, with the text as served.
            File[] copies = dir.listFiles((d, name) -> name.endsWith("_0002_Q.csv"));
            assertEquals("Datetime;Value\n2020-02-01 10:00;2,5\n", Files.readString(copies[0].toPath()));
            // /proc/self/fd lists this process's open descriptors. On Linux this passes only if
            // every copy was closed after writing.
            for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(fd.getCanonicalPath().startsWith(dir.getCanonicalPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void opwRequestPeriodFollowsTheImportPeriodUnlessTheUrlNamesIt() throws Exception {
        // An empty map makes every request a 404, so each run fails after its request is recorded.
        HttpServer server = PluginRun.serve(Map.of());
        try {
            // A 7-day period asks /week/ and a 19-day period asks /month/. A URL ending in /day/
            // keeps that path. null is the absent authorization.
            String[][] runs = {{"/", "period=2020-01-01 00:00,2020-01-08 00:00"}, {"/", "period=2020-01-01 00:00,2020-01-20 00:00"},
                    {"/day/", "period=2020-01-01 00:00,2020-01-20 00:00"}};
            for (String[] run : runs) {
                try {
                    PluginRun.runOn("OpwTimeSeriesServerParser", PluginRun.url(server, run[0]), "header=7,H", run[1]);
                    fail();
                } catch (IOException e) {
                    assertEquals("Invalid response code 404: Not Found.", e.getMessage());
                }
            }
            assertEquals("[/week/7_H.csv null, /month/7_H.csv null, /day/7_H.csv null]", PluginRun.requests.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noosFileTakesHeadersFromItsCommentLines() throws Exception {
        // The analyse time 'most recent' is accepted and a NaN value stays. Each block of comment
        // lines starts a new series.
        String out = PluginRun.run("NoosTimeSeriesServerParser", "noos.txt", noos("hoek", "most recent", "202002010000   0.53\n202002010010   NaN\n")
                + noos("vlis", "202002010000", "202002010000   -1.2\n"), "timeZone=GMT+01:00");
        assertEquals("location=hoek parameter=waterlevel qualifiers=[dcsm]\n2020-02-01 00:00:00 0.53\n2020-02-01 00:10:00 NaN\n"
                + "location=vlis parameter=waterlevel qualifiers=[dcsm]\n2020-02-01 00:00:00 -1.2\n", out);
    }

    @Test
    public void noosServerSkipsHeadersOfBlocksWithoutData() throws Exception {
        // The hoek block says no data found and has no rows, so only vlis is printed.
        HttpServer server = PluginRun.serve(Map.of("/noos/get_series.php", noos("hoek", "no data found", "") + noos("vlis", "202002010000", "202002010010 -1.3\n")));
        try {
            String out = PluginRun.runOn("NoosTimeSeriesServerParser", PluginRun.url(server, "/noos"), "header=hoek,waterlevel,dcsm",
                    "header=vlis,waterlevel,dcsm", "period=2020-02-01 00:00,2020-02-02 00:00", "timeZero=2020-02-01 06:00",
                    "property.add_current_time=true", "property.last_analysis=true", "user=u", "password=p", "timeZone=GMT+01:00");
            // The analysis 202002010000 is taken as GMT, so under GMT+01:00 the forecastTime
            // prints as 01:00 and the 00:10 value as 01:10.
            assertEquals("location=vlis parameter=waterlevel qualifiers=[dcsm] forecastTime=2020-02-01 01:00:00\n2020-02-01 01:10:00 -1.3\n", out);
            // One request serves both headers. loc joins the locations with ';'. The period from
            // 00:00 to 00:00 in GMT+01:00 becomes tstart and tstop in GMT. timeZero 06:00 becomes
            // anal_time 05:00, and last_analysis sets last_anal=1. The last part is the
            // authorization sent for user u and password p.
            assertEquals("[/noos/get_series.php?loc=hoek;vlis&source=dcsm&unit=waterlevel&tstart=202001312300&tstop=202002012300"
                    + "&timezone=gmt&anal_time=202002010500&last_anal=1 Basic dTpw]", PluginRun.requests.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noosServerNeedsAPeriodAndOneQualifierPerHeader() throws Exception {
        // The first run lacks a period and the second lacks a qualifier in its header. messages[i]
        // is the start of the message expected for runs[i].
        String[][] runs = {{"header=hoek,waterlevel,dcsm"}, {"header=hoek,waterlevel", "period=2020-02-01 00:00,2020-02-02 00:00"}};
        String[] messages = {"period should be specified", "Config error. Qualifier is missing in time series set for "};
        for (int i = 0; i < runs.length; i++) {
            try {
                // Port 9 is never reached. A connection failure would throw an IOException, which
                // this catch does not take, so both errors must come from the options.
                PluginRun.runOn("NoosTimeSeriesServerParser", "http://localhost:9/noos", runs[i]);
                fail();
            } catch (IllegalStateException | IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(messages[i]));
            }
        }
    }
}
