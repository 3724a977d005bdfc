/*
 * Drives the grid and spectrum parsers with three kinds of input: a little-endian binary radar
 * record built in memory, text files in a folder, and inline texts. Each test compares the printed
 * output: a header with parameter, unit, forecast time and geometry, then one bracketed list of
 * values per time. Grid geometry prints as rows x columns, with the first corner in brackets.
 * Point geometry prints as its two coordinates. Files are made with PluginRun.write or
 * PluginRun.file and read with PluginRun.runOn; texts go straight to PluginRun.run.
 */
package nl.ixvodex.timeseriesparsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import nl.ixvodex.PluginRun;

/**
 * The grid and spectrum jobs: mosaic radar, Taiwan CWB, Uruguay ETA SMN and SWAN spectra, run through the stand-in store.
 */
public class GridAndSpectrumParsersTest {

    @Test
    public void mosaicRadarScalesValuesMarksMissingAndTurnsRowsNorthFirst() throws Exception {
        for (int nz = 1; nz <= 2; nz++) { // of two layers the first is read
            ByteBuffer b = ByteBuffer.allocate(220).order(ByteOrder.LITTLE_ENDIAN);
            // The time 2021-03-04 05:06:07 prints as 06:06:07 under GMT+01:00. nx 3 and ny 2 give
            // the printed 2x3 grid.
            for (int i : new int[]{2021, 3, 4, 5, 6, 7, 3, 2, nz}) b.putInt(i); // time, nx, ny, nz
            b.put("LL  ".getBytes(StandardCharsets.US_ASCII));
            // scale, trulat1, trulat2, trulon, nw lon, nw lat, xy scale, dx, dy, dxy scale, z heights, bb mode
            for (int i : new int[]{1000, 0, 0, 0, -100000, 40000, 1000, 10, 20, 100, 500}) b.putInt(i);
            // A second layer needs a second z height so the rest of the header stays in place.
            if (nz == 2) b.putInt(1000);
            b.putInt(1).put(new byte[40]).put(name("mrefl", 20)).put(name("dBZ", 6));
            // Values are divided by the scale 10. -990 is the missing value -99 times that scale,
            // so it prints NaN.
            for (int i : new int[]{10, -99, 1}) b.putInt(i); // var scale, missing, radars
            b.put(name("KABC", 4));
            // The north row -990,50,65 prints before the south row 10,20,30. The last six shorts
            // lie beyond the first layer and never show in the output.
            for (int v : new int[]{10, 20, 30, -990, 50, 65, 1, 2, 3, 4, 5, 6}) b.putShort((short) v); // south row first
            // Only the written part of the 220-byte buffer goes to the file.
            File file = PluginRun.write("radar.bin", Arrays.copyOf(b.array(), b.position()));
            assertEquals("parameter=mrefl unit=dBZ geometry=2x3(39.9,-99.95)\n"
                    + "2021-03-04 06:06:07 [NaN,5.0,6.5,1.0,2.0,3.0]\n",
                    PluginRun.runOn("MosaicRadarTimeSeriesParser", file.getPath(), "timeZone=GMT+01:00"));
        }
    }

    private static byte[] name(String text, int length) {
        // Pads the ASCII text with zero bytes, or cuts it, to the fixed field width.
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), length);
    }

    /**
     * Each 'forecaset time' line starts a 2x3 grid. Leads 12 and 24 print 12 hours apart, and -1
     * stays a plain value.
     */
    private static final String TAIWAN = "21030400\n"
            + "The forecaset time is 12\n1 2 3\n4 5 6\n"
            + "The forecaset time is 24\n7 8 9\n10 -1 12\n";

    @Test
    public void taiwanReadsGridsOfTheGridOptionFromTheTxtFilesOfAFolder() throws Exception {
        // The folder is passed, not the file, and only a.txt yields grids.
        File file = PluginRun.file("taiwan/a.txt", TAIWAN);
        PluginRun.file("taiwan/b.dat", "not a forecast\n");
        // The option grid=2,3,25,121,0.1,0.1 gives the printed 2x3 geometry with origin (25,121).
        assertEquals("forecastTime=2021-03-03 12:00:00 geometry=2x3(25,121)\n"
                + "2021-03-04 00:00:00 [1.0,2.0,3.0,4.0,5.0,6.0]\n"
                + "2021-03-04 12:00:00 [7.0,8.0,9.0,10.0,-1.0,12.0]\n",
                PluginRun.runOn("TaiwanCwbAsciiForecastParser", file.getParent(), "grid=2,3,25,121,0.1,0.1"));
    }

    @Test
    public void taiwanWithoutGridOptionFails() {
        IOException e = assertThrows(IOException.class,
                () -> PluginRun.run("TaiwanCwbAsciiForecastParser", "forecast.txt", TAIWAN));
        assertEquals("Grid geometry for CwbAsciiForecast not found (add to grids.xml)", e.getMessage());
    }

    @Test
    public void uruguayEtaSmnPutsPointsInTheirGridCellsOneGridPerTimeColumn() throws Exception {
        // Trace with a 2x2 grid from (-34.5,-56.5) and cells of 0.5: (-34.5,-56.0) is entry 1 of
        // each list and (-35.0,-56.5) is entry 2. (-10,-10) lies outside the grid and is dropped.
        // The 00UTC and 12UTC columns print three hours earlier under GMT-03:00.
        String text = "PRONOSTICO ETA SMN\nPrecipitacion\nmm\n"
                + "BASADO EN EL ANALISIS DEL  28/SEP/2011 00UTC\n"
                + "PUNTOS\nLAT LON 28/SEP/2011 29/SEP/2011\n00UTC 12UTC\n"
                + "-34.5 -56.0 1.5 2.5\n-35.0 -56.5 NaN 3.0\n-10.0 -10.0 7 8\n";
        assertEquals("forecastTime=2011-09-27 21:00:00\n"
                + "2011-09-27 21:00:00 [NaN,1.5,NaN,NaN]\n"
                + "2011-09-29 09:00:00 [NaN,2.5,3.0,NaN]\n",
                PluginRun.run("UruguayEtaSmnTimeSeriesParser", "eta.dat", text,
                        "grid=2,2,-34.5,-56.5,0.5,0.5", "timeZone=GMT-03:00"));
    }

    @Test
    public void swan1DTimeDependentLonLatGivesASeriesPerLocationAndQuantity() throws Exception {
        // Two locations and three frequencies. Each LOCATION block holds one row per frequency,
        // with one column per quantity. The exception values -99 and -999 print NaN, and
        // 0.1000E-01 prints 0.01.
        String text = "SWAN   1    Swan standard spectral file, version\n$ comment\nTIME\n     1\n"
                + "LONLAT\n     2\n    4.500000   52.000000\n    4.600000   52.100000\n"
                + "AFREQ\n     3\n    0.0500\n    0.1000\n    0.2000\n"
                + "QUANT\n     2\nVaDens   variance densities\nm2/Hz\n   -0.9900E+02\nNDIR\ndegr\n   -0.9990E+03\n"
                + "20210304.120000\nLOCATION     1\n   0.1000E-01   270.0\n   0.02  -999.0\n   -99.0   280.0\n"
                + "LOCATION     2\n   0.0   90.5\n   1.5   91.0\n   2.25   92.0\n";
        assertEquals("parameter=VaDens unit=m2/Hz geometry=52,4.5\n2021-03-04 12:00:00 [0.01,0.02,NaN]\n"
                + "parameter=NDIR unit=degr geometry=52,4.5\n2021-03-04 12:00:00 [270.0,NaN,280.0]\n"
                + "parameter=VaDens unit=m2/Hz geometry=52.1,4.6\n2021-03-04 12:00:00 [0.0,1.5,2.25]\n"
                + "parameter=NDIR unit=degr geometry=52.1,4.6\n2021-03-04 12:00:00 [90.5,91.0,92.0]\n",
                PluginRun.run("SwanSpectrumTimeSeriesParser", "s.sp1", text, "timeZone=GMT+01:00"));
    }

    @Test
    public void swan2DStationaryLocationsAtTimeZeroWithFactorZeroAndNoData() throws Exception {
        // Without a TIME line the spectra are stationary and take timeZero as their time. Each
        // location has 2 frequencies by 3 directions. FACTOR scales the integers, so 1 gives 0.005
        // and 6 gives 0.03, while -99 prints NaN. ZERO gives six zeros and NODATA six NaN.
        String text = "SWAN 1\nLOCATIONS\n 3\n 100000.0 400000.0\n 100000.0 410000.0\n 100000.0 420000.0\n"
                + "RFREQ\n 2\n 0.1\n 0.2\nNDIR\n 3\n 270.0\n 180.0\n 90.0\n"
                + "QUANT\n 1\nEnDens\nJ/m2/Hz/degr\n -0.9900E+02\n"
                + "FACTOR\n    0.5E-02\n      1      2      3\n    -99      5      6\nZERO\nNODATA\n";
        assertEquals("parameter=EnDens unit=J/m2/Hz/degr geometry=400000,100000\n"
                + "2021-03-04 06:00:00 [0.005,0.01,0.015,NaN,0.025,0.03]\n"
                + "parameter=EnDens unit=J/m2/Hz/degr geometry=410000,100000\n"
                + "2021-03-04 06:00:00 [0.0,0.0,0.0,0.0,0.0,0.0]\n"
                + "parameter=EnDens unit=J/m2/Hz/degr geometry=420000,100000\n"
                + "2021-03-04 06:00:00 [NaN,NaN,NaN,NaN,NaN,NaN]\n",
                PluginRun.run("SwanSpectrumTimeSeriesParser", "s.sp2", text, "timeZero=2021-03-04 06:00"));
    }
}
