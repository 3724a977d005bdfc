/*
 * Runs the forecast text parsers by name through PluginRun.run. The call takes a file name, the
 * file's text and options, and returns the printed series: a header line with location, parameter,
 * unit and forecast time or member, then one time and value per line. The success tests compare
 * that text, either whole or by prefix and fragments. The error test only checks that the thrown
 * message contains a phrase. In the NHC case the timeZone option moves the times, so 1800Z prints
 * as 19:00 under GMT+01:00.
 */
package nl.ixvodex.timeseriesparsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import nl.ixvodex.PluginRun;

/**
 * Jobs of the forecast text parsers (SSARR temperature, Met Office WW3, NHC advisory, QPF, NWS datacard hindcast),
 * each run through the runner, and one error path of each.
 */
public class ForecastTextParsersTest {
    /**
     * The value lines hold a 1998 and a 1999 series in one card. The first line names -999.00 as
     * the missing marker and -998.00 as the accumulated marker.
     */
    private static final String CARD = "$ MISSING DATA=-999.00 ACCUMULATED DATA=-998.00\n"
            + "DATACARD      MAP       MM   24   LOC1        X\n"
            + "03  1998 04   1999  4   F9.2\n"
            + "LOC1         398   1     1.00     2.00  -999.00     4.00\n"
            + "LOC1         398   1     5.00  -998.00    12.00\n"
            + "LOC1         399   1    10.00    20.00    30.00  -999.00\n";

    /**
     * If the run returns, fail() throws an AssertionError. That is an Error, so it passes the
     * catch (Exception) untouched. Only a thrown exception reaches the catch, and its message must
     * contain the given text.
     */
    private static void assertFails(String parser, String fileName, String text, String message) throws Exception {
        try {
            fail(PluginRun.run(parser, fileName, text));
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void ssarrTemperature() throws Exception {
        String out = PluginRun.run("SsarrTemperatureTimeSeriesParser", "ssarr.txt", "* comment\nDate: March 2021\n15 16\n"
                + "STATION MEAN MAX MIN MEAN\nABC  5.5  9.0  1.0  5.0\n", "timeZone=GMT+01:00");
        assertEquals("location=ABC parameter=MeanTemperature forecastTime=2021-03-15 00:00:00\n"
                + "2021-03-15 00:00:00 5.5\n2021-03-16 00:00:00 5.0\n"
                + "location=ABC parameter=MaximumTemperature forecastTime=2021-03-15 00:00:00\n2021-03-16 00:00:00 9.0\n"
                + "location=ABC parameter=MinimumTemperature forecastTime=2021-03-15 00:00:00\n2021-03-16 00:00:00 1.0\n", out);
    }

    @Test
    public void metOfficeWw3() throws Exception {
        // Latitude and longitude come from the Data Point line and print as geometry lat,lon. Each
        // column after MN becomes its own series, and a NaN in the file stays NaN. The 00 and 03
        // hours print unshifted, unlike the UTC times of the NHC test.
        String out = PluginRun.run("MetOfficeWW3TimeSeriesParser", "ww3.txt", "WW3 point output\n"
                + "Data Point :          6176     49.979      -3.750\nYYYY MM DD HH MN Hs Tp\n"
                + "2020 01 01 00 00 1.50 8.0\n2020 01 01 03 00 1.75 NaN\n", "timeZone=GMT+01:00");
        assertEquals("parameter=Hs geometry=49.979,-3.75\n2020-01-01 00:00:00 1.5\n2020-01-01 03:00:00 1.75\n"
                + "parameter=Tp geometry=49.979,-3.75\n2020-01-01 00:00:00 8.0\n2020-01-01 03:00:00 NaN\n", out);
    }

    /** Times count on from the UTC line in GMT, whatever the default zone; the day may change between forecasts. */
    @Test
    public void nhcAdvisory() throws Exception {
        String out = PluginRun.run("NHCTimeSeriesParser", "nhc.txt", "HURRICANE FLOYD FORECAST/ADVISORY NUMBER  20\n"
                + "0900 UTC THU SEP 09 1999\nHURRICANE CENTER LOCATED NEAR 25.0N  71.0W AT 09/0900Z\n\n"
                + "FORECAST VALID 09/1800Z 26.0N  73.5W\nMAX WIND 125 KT...GUSTS 150 KT.\n64 KT... 45NE  35SE  25SW  35NW.\n\n"
                + "FORECAST VALID 10/1800Z 27.0N  77.5W\nMAX WIND  90 KT...GUSTS 110 KT.\n\n"
                + "OUTLOOK VALID 11/0600Z 30.0N  80.1W\nMAX WIND  45 KT...GUSTS  55 KT.\n\nNEXT ADVISORY AT 09/1500Z\n",
                "timeZone=GMT+01:00");
        // The track gives lat and lon series at every forecast time. 09/1800Z prints as 19:00 and
        // the outlook 11/0600Z as 1999-09-11 07:00. The third lon value is not checked because
        // startsWith stops before it.
        assertTrue(out, out.startsWith("location=XXX parameter=lat\n1999-09-09 19:00:00 26.0\n1999-09-10 19:00:00 27.0\n"
                + "1999-09-11 07:00:00 30.0\nlocation=XXX parameter=lon\n1999-09-09 19:00:00 73.5\n1999-09-10 19:00:00 77.5\n"));
        assertTrue(out, out.contains("parameter=maxWind\n1999-09-09 19:00:00 125.0\n1999-09-10 19:00:00 90.0\n"));
        assertTrue(out, out.contains("parameter=maxGusts\n1999-09-09 19:00:00 150.0\n"));
        // The 64 KT radii line appears only under the first forecast, so each R64 series holds
        // that one time.
        assertTrue(out, out.contains("parameter=R64NE\n1999-09-09 19:00:00 45.0\nlocation=XXX parameter=R64SE\n1999-09-09 19:00:00 35.0\n"));
    }

    /** A block of 12 hours is two 6-hourly values, each half the amount; values may run over lines. */
    @Test
    public void qpf() throws Exception {
        // The date comes from the END OF DATA line. The n-th value of a block goes to location
        // C01, C02 and so on. In the 06-18 block, 1.00 splits into 0.5 at 12:00 and 0.5 at 18:00,
        // and 3.00 into 1.5 and 1.5.
        String out = PluginRun.run("QPFTimeSeriesParser", "qpf.txt", "QPF\nPCPN 00-06\n  0.10\n  0.20\n\n"
                + "PCPN 06-18\n  1.00  3.00\nEND OF DATA FOR 15/03/21\n", "timeZone=GMT+01:00");
        assertEquals("location=C01 parameter=PCPN unit=mm forecastTime=2021-03-15 00:00:00\n2021-03-15 06:00:00 0.1\n"
                + "2021-03-15 12:00:00 0.5\n2021-03-15 18:00:00 0.5\n"
                + "location=C02 parameter=PCPN unit=mm forecastTime=2021-03-15 00:00:00\n2021-03-15 06:00:00 0.2\n"
                + "2021-03-15 12:00:00 1.5\n2021-03-15 18:00:00 1.5\n", out);
    }

    /**
     * One member per year, each laid on the month of the file name; values up to the forecast time are left out, a
     * missing value waits for the next value, an accumulated one shares it.
     */
    @Test
    public void nwsDataCardHindcast() throws Exception {
        // Trace for 1998: 1.00 falls before the forecast time 2000-03-03 12:00 and is dropped.
        // -999.00 prints NaN because 4.00 follows it. -998.00 and 12.00 share the 12 as 6.0 and
        // 6.0. For 1999, 10.00 is dropped, and the trailing -999.00, with no value after it,
        // prints nothing.
        String out = PluginRun.run("NwsDataCardHindcastTimeSeriesParser", "20000302_loc1.txt", CARD);
        assertEquals("location=LOC1 parameter=MAP  unit=MM   forecastTime=2000-03-03 12:00:00 member=1998\n"
                + "2000-03-03 12:00:00 2.0\n2000-03-04 12:00:00 NaN\n2000-03-05 12:00:00 4.0\n"
                + "2000-03-06 12:00:00 5.0\n2000-03-07 12:00:00 6.0\n2000-03-08 12:00:00 6.0\n"
                + "location=LOC1 parameter=MAP  unit=MM   forecastTime=2000-03-03 12:00:00 member=1999\n"
                + "2000-03-03 12:00:00 20.0\n2000-03-04 12:00:00 30.0\n", out);
    }

    @Test
    public void errors() throws Exception {
        // Marts is not a month name the date format accepts.
        assertFails("SsarrTemperatureTimeSeriesParser", "ssarr.txt", "Date: Marts 2021\n15\nS M\nABC 5.5\n", "Unparseable date");
        // This short file has only a Data Point line after the title, and it fails in the location
        // check.
        assertFails("MetOfficeWW3TimeSeriesParser", "ww3.txt", "WW3\nData Point: 6176 49.979 -3.750\n",
                "Locations are not specified correctly");
        // SEX is not a month abbreviation, so the UTC line cannot be parsed.
        assertFails("NHCTimeSeriesParser", "nhc.txt", "0900 UTC THU SEX 09 1999\n", "Unparseable date");
        // The success test takes its date from the END OF DATA line, and here that line is absent.
        assertFails("QPFTimeSeriesParser", "qpf.txt", "PCPN 00-06\n  0.10\n", "END OF DATA line missing");
        // The same card passes under a name that starts with a date. loc1_card.txt does not start
        // with one, so no forecast time can be read from it.
        assertFails("NwsDataCardHindcastTimeSeriesParser", "loc1_card.txt", CARD, "should start with 'yyyMMdd'");
    }
}
