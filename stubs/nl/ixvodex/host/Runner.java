// Stands in for the forecasting host that loads these plug-ins; it is not part of the library.
package nl.ixvodex.host;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.timeseriesparsers.QboSoiClimateIndexTimeSeriesParser;
import nl.ixvodex.util.Factory;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.ServerSerializer;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.io.TextSerializer;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadata;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadataConsumer;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The host's part from the command line: runs a parser on a file, folder or URL into a {@link TimeSeriesStore},
 * optionally exports the store with a serializer, and prints the store.
 * <pre>PARSER INPUT [name=value ...] [export SERIALIZER OUTPUT]</pre>
 */
public final class Runner {
    private static final String USAGE = "usage: PARSER INPUT [name=value ...] [export SERIALIZER OUTPUT]";
    private static final List<String> OPTIONS = Arrays.asList(
            "timeZone", "user", "password", "fileType", "timeZero", "period", "table", "grid");

    private Runner() {
    }

    public static void main(String[] args) {
        // the host's JVM setting: the JRE's own locale data, whose Spanish short months (SEP) UruguayEtaSmn reads
        System.setProperty("java.locale.providers", "COMPAT,CLDR");
        ConsoleAppender appender = new ConsoleAppender(new PatternLayout("%-5p %c{1}: %m%n"), ConsoleAppender.SYSTEM_ERR);
        appender.setThreshold(Level.WARN);
        Logger.getRootLogger().addAppender(appender);
        Logger.getRootLogger().setLevel(Level.WARN);
        try {
            System.out.print(run(args));
        } catch (Exception e) {
            System.err.println(e.getMessage() == null ? e.toString() : e.getMessage());
            System.exit(1);
        }
    }

    /** Runs the arguments as {@link #main} does and returns the printed text: every series of the store. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String run(String... args) throws Exception {
        if (args.length < 2) throw new IllegalArgumentException(USAGE);
        Map<String, String> options = new HashMap<>();
        List<TimeSeriesHeader> headers = new ArrayList<>();
        Properties.Builder properties = null;
        String serializerName = null;
        String output = null;
        for (int i = 2; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("export")) {
                if (i + 3 != args.length) throw new IllegalArgumentException(USAGE);
                serializerName = args[i + 1];
                output = args[i + 2];
                break;
            }
            int eq = arg.indexOf('=');
            String name = eq == -1 ? "" : arg.substring(0, eq);
            String value = arg.substring(eq + 1);
            if (name.startsWith("property.")) {
                if (properties == null) properties = new Properties.Builder();
                properties.addString(name.substring("property.".length()), value);
            } else if (name.equals("header")) {
                headers.add(header(value.split(",")));
            } else if (OPTIONS.contains(name)) {
                options.put(name, value);
            } else {
                throw new IllegalArgumentException("Unknown option " + arg);
            }
        }

        TimeSeriesStore store = new TimeSeriesStore();
        if (options.containsKey("timeZone")) store.setDefaultTimeZone(TimeZoneUtils.parseTimeZone(options.get("timeZone")));
        if (options.containsKey("grid")) {
            double[] g = Arrays.stream(options.get("grid").split(",")).mapToDouble(Double::parseDouble).toArray();
            if (g.length != 6) throw new IllegalArgumentException("grid=rows,cols,firstCellLat,firstCellLon,cellHeight,cellWidth expected");
            store.setOverrulingGeometry(RegularGridGeometry.create(GeoDatum.WGS_1984, new Wgs1984Point(g[2], g[3]), g[5], g[4], (int) g[0], (int) g[1]));
        }
        String user = options.get("user");
        String password = options.get("password");

        Object parser = create("nl.ixvodex.timeseriesparsers." + args[0], options.get("fileType"));
        if (parser instanceof TimeZeroConsumer && options.containsKey("timeZero"))
            ((TimeZeroConsumer) parser).setTimeZero(parseTime(store, options.get("timeZero")));
        if (parser instanceof PeriodConsumer && options.containsKey("period")) {
            String[] period = options.get("period").split(",");
            if (period.length != 2) throw new IllegalArgumentException("period=start,end expected");
            ((PeriodConsumer) parser).setPeriod(new Period(parseTime(store, period[0]), parseTime(store, period[1])));
        }
        if (parser instanceof TimeSeriesHeadersConsumer && !headers.isEmpty())
            ((TimeSeriesHeadersConsumer) parser).setTimeSeriesHeaders(headers.toArray(new TimeSeriesHeader[0]));
        if (parser instanceof TimeSeriesTableMetadataConsumer && options.containsKey("table"))
            ((TimeSeriesTableMetadataConsumer) parser).setTimeSeriesTableMetadata(table(new File(options.get("table"))));
        if (parser instanceof PropertiesConsumer && properties != null)
            ((PropertiesConsumer) parser).setProperties(properties.build());

        String input = args[1];
        if (input.startsWith("http://") || input.startsWith("https://")) {
            if (!(parser instanceof ServerParser)) throw new IllegalArgumentException(args[0] + " cannot read from a URL");
            ((ServerParser) parser).parse(new URL(input), user, password, store);
        } else {
            File file = new File(input);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                Arrays.sort(files);
                for (File f : files) {
                    if (f.isFile() && (!(parser instanceof FileFilter) || ((FileFilter) parser).accept(f))) parse(parser, f, store);
                }
            } else if (file.isFile()) {
                parse(parser, file, store);
            } else {
                throw new FileNotFoundException(input);
            }
        }

        if (serializerName != null) {
            Object serializer = create("nl.ixvodex.timeseriesserializers." + serializerName, null);
            if (serializer instanceof PropertiesConsumer && properties != null)
                ((PropertiesConsumer) serializer).setProperties(properties.build());
            if (serializer instanceof TextSerializer) {
                File out = new File(output);
                try (LineWriter writer = new LineWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8))) {
                    ((TextSerializer) serializer).serialize(store, writer, out.getName());
                }
            } else if (serializer instanceof ServerSerializer) {
                ((ServerSerializer) serializer).serialize(store, new URL(output), user, password);
            } else {
                throw new IllegalArgumentException(serializerName + " is no serializer");
            }
        }
        return store.format();
    }

    /** A plug-in by its class name; QboSoiClimateIndexTimeSeriesParser takes fileType=QBO|SOI. */
    private static Object create(String className, String fileType) throws Exception {
        Class<?> type = Class.forName(className);
        try {
            if (type == QboSoiClimateIndexTimeSeriesParser.class) {
                if (fileType == null) throw new IllegalArgumentException("fileType=QBO or fileType=SOI expected");
                return new QboSoiClimateIndexTimeSeriesParser(QboSoiClimateIndexTimeSeriesParser.FileType.valueOf(fileType));
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void parse(Object parser, File file, TimeSeriesContentHandler store) throws Exception {
        String name = file.getName();
        if (parser instanceof TextParser) {
            try (LineReader reader = new LineReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), name)) {
                ((TextParser) parser).parse(reader, name, store);
            }
        } else if (parser instanceof BinaryParser) {
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                ((BinaryParser) parser).parse(in, name, store);
            }
        } else if (parser instanceof XmlParser) {
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
                try {
                    ((XmlParser) parser).parse(reader, name, store);
                } finally {
                    reader.close();
                }
            }
        } else {
            throw new IllegalArgumentException(parser.getClass().getSimpleName() + " cannot read a file");
        }
    }

    /** header=location,parameter[,qualifier] */
    private static TimeSeriesHeader header(String[] fields) {
        if (fields.length < 2 || fields.length > 3) throw new IllegalArgumentException("header=location,parameter[,qualifier] expected");
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setLocationId(fields[0]);
        header.setParameterId(fields[1]);
        if (fields.length == 3) header.setQualifierIds(new String[]{fields[2]});
        return header;
    }

    /** yyyy-MM-dd HH:mm in the store's default time zone. */
    private static long parseTime(TimeSeriesStore store, String text) throws Exception {
        return FastDateFormat.getInstance("yyyy-MM-dd HH:mm", store.getDefaultTimeZone(), Locale.US, null).parseToMillis(text.trim());
    }

    /** A table layout: one line per column, TYPE,name,pattern,locationId,parameterId,unit, empty where not used. */
    private static TimeSeriesTableMetadata table(File file) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) lines.add(line);
        }
        int n = lines.size();
        TimeSeriesTableMetadata.ColumnType[] types = new TimeSeriesTableMetadata.ColumnType[n];
        String[][] columns = new String[5][n];
        for (int i = 0; i < n; i++) {
            String[] fields = Arrays.copyOf(lines.get(i).split(",", -1), 6);
            types[i] = TimeSeriesTableMetadata.ColumnType.valueOf(fields[0].trim());
            for (int j = 0; j < 5; j++) {
                String field = fields[j + 1] == null ? "" : fields[j + 1].trim();
                columns[j][i] = field.isEmpty() ? null : field;
            }
        }
        return new TimeSeriesTableMetadata(file.getName(), types, columns[0], columns[1], columns[2], columns[3], columns[4],
                new Factory<?>[n], new int[n], new int[n], new String[n], new String[n], new String[n], new String[n]);
    }
}
