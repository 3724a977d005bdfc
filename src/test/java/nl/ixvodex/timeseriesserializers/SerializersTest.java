/*
 * Checks each serializer by one run of PluginRun.run. A parser reads an inline text, then the
 * trailing arguments export SERIALIZER OUTPUT write the stored series to a file, which export()
 * reads back. Most inputs use GeneralCsv with a layout from table(). The SWAN test also reads its
 * export back with the SWAN parser and compares values. The UDP test receives its output on a
 * local socket instead of a file. Checks look for fragments of the written text or compare it
 * whole.
 */
package nl.ixvodex.timeseriesserializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import nl.ixvodex.PluginRun;

/**
 * One run per serializer: a parser fills the stand-in store, {@code export SERIALIZER OUTPUT} writes it out.
 */
public class SerializersTest {
    private static final String CSV = "GeneralCsvTimeSeriesParser";

    /** Runs the parser on the text, exports with the serializer and returns the written file. */
    private static String export(String serializer, String parser, String text, String... options) throws Exception {
        // The output file is created empty first so its path can be passed as the export target.
        File out = PluginRun.file(serializer + ".out", "");
        // copyOf grows the options by three null slots, filled below, so the export arguments come
        // after every option.
        String[] args = Arrays.copyOf(options, options.length + 3);
        args[options.length] = "export";
        args[options.length + 1] = serializer;
        args[options.length + 2] = out.getPath();
        PluginRun.run(parser, "in.txt", text, args);
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** table= option for a layout of one TYPE,name,pattern,locationId,parameterId,unit line per column. */
    private static String table(String... columns) throws IOException {
        // Writes the columns one per line as the layout file and returns the table option.
        return "table=" + PluginRun.file("table.txt", String.join("\n", columns)).getPath();
    }

    @Test
    public void menyanthes() throws Exception {
        // Each row has time, location, value and flag. The parameter H and unit m come from the
        // VALUE line.
        String out = export("MenyanthesTimeSeriesSerializer", CSV,
                "2020-01-01 00:00,P1,1.5,0\n2020-01-01 01:00,P1,2.5,6\n2020-01-01 02:00,P1,3.5,3\n",
                table("DATE_TIME,,yyyy-MM-dd HH:mm", "LOCATION_ID", "VALUE,,,,H,m", "FLAG"));
        assertTrue(out, out.startsWith("TITEL: FEWS Menyanthes Export\n"));
        // The location line lists P1 with its first and last dates.
        assertTrue(out, out.contains("\nP1,1,n/a,0,0,0,,,,,2020/01/01,2020/01/01\n"));
        // Flag 6 turns 2.5 into NaN in the export, while flags 0 and 3 keep their values.
        assertTrue(out, out.endsWith("\nP1,1,2020/01/01 00:00:00,1.5,0\nP1,1,2020/01/01 01:00:00,NaN,6\n"
                + "P1,1,2020/01/01 02:00:00,3.5,3\n"));
    }

    /**
     * The FORECAST_DATE_TIME column gives each row its own forecast time.
     */
    private static final String[] WISKI = {"DATE_TIME,,yyyy-MM-dd HH:mm", "LOCATION_ID", "PARAMETER_ID", "UNIT", "VALUE",
            "FORECAST_DATE_TIME,,yyyy-MM-dd HH:mm"};

    @Test
    public void noeWiski() throws Exception {
        // B is given first but A is written first. Both A rows at 00:00 are written, with forecast
        // times 00:00 and 06:00, and -5 is kept as a normal value.
        String out = export("NoeWiskiTimeSeriesSerializer", CSV, "2020-01-01 01:00,B,Q,m3/s,7,2020-01-01 00:00\n"
                + "2020-01-01 00:00,A,H,m,1.5,2020-01-01 00:00\n2020-01-01 00:00,A,H,m,2.5,2020-01-01 06:00\n"
                + "2020-01-01 02:00,A,H,m,-5,2020-01-01 00:00\n", table(WISKI), "timeZone=GMT+01:00");
        // One block is written per location and parameter, named location_parameter with its unit.
        // -999.0 fills the member and dispatch columns.
        String block = "## FEWS Export\n#REXCHANGE%s|*|CUNIT%s|*|TZGMT+01:00|*|RINVAL-999.0|*|\n"
                + "#LAYOUT(timestamp,value,forecast,member,dispatch_info)|*|\n";
        assertEquals(String.format(block, "A_H", "m")
                + "20200101000000 1.5 20200101000000 -999.0 -999.0\n20200101000000 2.5 20200101060000 -999.0 -999.0\n"
                + "20200101020000 -5.0 20200101000000 -999.0 -999.0\n"
                + String.format(block, "B_Q", "m3/s") + "20200101010000 7.0 20200101000000 -999.0 -999.0\n", out);
    }

    @Test
    public void noeWiskiRefusesQualifiersAndASecondUnit() throws Exception {
        // A QUALIFIER column gives series with a qualifier, which this serializer refuses.
        IOException e = assertThrows(IOException.class, () -> export("NoeWiskiTimeSeriesSerializer", CSV,
                "2020-01-01 00:00,A,H,1,q\n", table("DATE_TIME,,yyyy-MM-dd HH:mm", "LOCATION_ID", "PARAMETER_ID",
                        "VALUE", "QUALIFIER")));
        assertEquals("This serializer does not support qualifiers", e.getMessage());
        // The same series arrives in m and then in cm, and the message names both units.
        e = assertThrows(IOException.class, () -> export("NoeWiskiTimeSeriesSerializer", CSV,
                "2020-01-01 00:00,A,H,m,1.5,2020-01-01 00:00\n2020-01-01 00:00,A,H,cm,3,2020-01-01 06:00\n", table(WISKI)));
        assertTrue(e.getMessage(), e.getMessage().contains("unit=cm") && e.getMessage().contains("unit m"));
    }

    /**
     * One location at longitude 355.5, with two frequencies and three directions. At the first
     * time, FACTOR 0.01 turns 123456 into 1234.56, and -99 is the exception value. The second time
     * is NODATA.
     */
    private static final String SWAN = "SWAN   1\nTIME\n     1\nLONLAT\n     1\n  355.5000000   52.1000000\n"
            + "AFREQ\n     2\n    0.1000\n    0.2000\nNDIR\n     3\n    0.0000\n   90.0000\n  180.0000\n"
            + "QUANT\n     1\nVaDens\nm2/Hz/degr\n   -0.9900E+02\n"
            + "20200101.000000\nFACTOR\n    0.01\n     1     2     3\n 123456   -99     6\n20200101.010000\nNODATA\n";

    /** The values of the first event that the runner printed. */
    private static float[] values(String printed) {
        // Assumes at least six comma-separated numbers inside the first brackets. NaN parses
        // through Float.parseFloat.
        String list = printed.substring(printed.indexOf('[') + 1, printed.indexOf(']'));
        float[] res = new float[6];
        String[] texts = list.split(",");
        for (int i = 0; i < 6; i++) res[i] = Float.parseFloat(texts[i]);
        return res;
    }

    @Test
    public void swanSpectrumReadsBack() throws Exception {
        String out = export("SwanSpectrumTimeSeriesSerializer", "SwanSpectrumTimeSeriesParser", SWAN);
        // Longitude 355.5 is written as -4.5, and the directions come out in reverse order.
        assertTrue(out, out.contains("\n  -4.5000000   52.1000000\n"));
        assertTrue(out, out.contains("\nNDIR                                    degree\n     3      "));
        assertTrue(out, out.contains("\n  180.0000\n   90.0000\n    0.0000\n"));
        // The new factor maps the largest value, 1234.56, to 99999. Traced with reversed
        // directions: 0.03, 0.02, 0.01 give 2, 2, 1, and 0.06, NaN, 1234.56 give 5, -99, 99999.
        assertTrue(out, out.endsWith("     2     2     1\n     5   -99 99999\n20200101.010000                         date and time\nNODATA\n"));
        // The factor is the first line after FACTOR.
        float factor = Float.parseFloat(out.split("FACTOR\n")[1].split("\n")[0]);
        assertEquals(1234.56f / 99999, factor, 1e-6f);
        float[] first = values(PluginRun.run("SwanSpectrumTimeSeriesParser", "in.sp2", SWAN));
        String again = PluginRun.runOn("SwanSpectrumTimeSeriesParser", PluginRun.file("out.sp2", out).getPath());
        assertTrue(again, again.contains("2020-01-01 01:00:00 [NaN,NaN,NaN,NaN,NaN,NaN]"));
        float[] second = values(again);
        // i / 3 * 3 + 2 - i % 3 reverses each group of three directions: 0,1,2 becomes 2,1,0 and
        // 3,4,5 becomes 5,4,3. One factor step is the error that rounding to integers may add.
        for (int i = 0; i < 6; i++) assertEquals(first[i], second[i / 3 * 3 + 2 - i % 3], factor);
    }

    @Test
    public void umAquo2009() throws Exception {
        // Fields are split on ;, so RWS;MON is quoted to stay one field, and 1,5 reads as 1.5. The
        // four QUALIFIER values cm, NAP, OW and RWS;MON show up as eenheid, hoedanigheid,
        // compartiment and in the gml:id.
        String out = export("UMAquo2009TimeSeriesSerializer", CSV, "2020-01-01 00:00;LOC1;WATHTE;1,5;0;cm;NAP;OW;\"RWS;MON\"\n"
                + "2020-01-01 01:00;LOC1;WATHTE;2,5;6;cm;NAP;OW;\"RWS;MON\"\n", "timeZone=GMT+01:00",
                table("DATE_TIME,,yyyy-MM-dd HH:mm", "LOCATION_ID", "PARAMETER_ID", "VALUE", "FLAG", "QUALIFIER",
                        "QUALIFIER", "QUALIFIER", "QUALIFIER"));
        // Flag 0 keeps 1.5 and writes 00;Normale waarde. Flag 6 writes -999.0 with 06;Bepaald.
        // Times carry the +01:00 offset.
        for (String s : new String[]{"<umam:MeetObject gml:id=\"RWS.umam.MON.LOC1\">", "<umam:locatieNaam>LOC1<",
                "<umam:compartiment>OW<", "<umam:grootheid>WATHTE<", "<umam:eenheid>cm<", "<umam:hoedanigheid>NAP<",
                "<umam:tijd>00:00:00+01:00</umam:tijd>", "<umam:getalswaarde>1.5<", "00;Normale waarde",
                "<umam:tijd>01:00:00+01:00</umam:tijd>", "<umam:getalswaarde>-999.0<", "06;Bepaald"}) {
            assertTrue(s, out.contains(s));
        }
    }

    @Test
    public void udpSendsTheLastValuesInPackages() throws Exception {
        // Port 0 picks a free port on localhost. The 5 second timeout makes receive throw rather
        // than wait forever.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("localhost"))) {
            socket.setSoTimeout(5000);
            // packageSize=16 limits each datagram to 16 bytes, and the host and port are taken
            // from the export URL.
            PluginRun.run("UruguayDcTimeSeriesParser", "DC.txt", "ABC\t14/11/2011\t35.0\nABC\t15/11/2011\tnan\n"
                    + "DC210\t15/11/2011\t1.0\nXYZ\t14/11/2011\tnan\n", "property.prefix=PFX", "property.packageSize=16",
                    "export", "UDPTimeSeriesSerializer", "http://localhost:" + socket.getLocalPort() + "/");
            StringBuilder message = new StringBuilder();
            // Datagrams are joined until the XYZ record, the last one expected, has arrived.
            while (!message.toString().endsWith(",XYZ,40861,-999,-999")) {
                DatagramPacket packet = new DatagramPacket(new byte[100], 100);
                socket.receive(packet);
                assertTrue(packet.getLength() <= 16);
                message.append(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
            }
            // The message starts with the prefix and a number, then four fields for ABC and four
            // for XYZ. The DC210 line sends nothing, and missing values are sent as -999.
            assertTrue(message.toString(), message.toString().matches("PFX,[0-9.]+,ABC,40861,35\\.0,-999,XYZ,40861,-999,-999"));
        }
    }
}
