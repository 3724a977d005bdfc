package nl.ixvodex.timeseriesparsers;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Reads daily rows from a URL or a file. Each row holds a year, month and day followed by four
 * values stored as RMM1, RMM2, phase and amplitude.
 */
public class MjoClimateIndexTimeSeriesParser implements
        ServerParser<TimeSeriesContentHandler>,
        TextParser<TimeSeriesContentHandler> {
    private static final int FIRST_DATA_COLUMN_INDEX = 3;
    private static final int LAST_DATA_COLUMN_INDEX = 6;
    private TimeSeriesContentHandler contentHandler = null;

    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // Allows 10 seconds to connect and 10 minutes per read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(600000);
            LineReader reader = new LineReader(new InputStreamReader(conn.getInputStream()), "MJOIndex");
            try {
                //parse stream
                parse(reader,contentHandler);
            } finally {
                reader.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        parse(reader,contentHandler);
    }

    private void parse(LineReader reader, TimeSeriesContentHandler contentHandler) throws Exception {
        this.contentHandler = contentHandler;
        // Both 999 and 9.9999996E+35 are treated as missing values.
        this.contentHandler.addMissingValue(999F);
        this.contentHandler.addMissingValue("9.9999996E+35");
        setHeaderAliases();
        // Holds up to 8 space-separated tokens. readLine returns the number found, or -1 at the
        // end.
        String buffer[] = new String[8];
        int count;
        while ((count = reader.readLine(' ', buffer))!=-1) {
            // Rows need at least 7 tokens, because columns 0 to 6 are read.
            if (count<LAST_DATA_COLUMN_INDEX+1) continue;
            //test if first token can be parsed to year
            int year = TextUtils.tryParseInt(buffer[0], 0, buffer[0].length(), Integer.MIN_VALUE);
            if (year == Integer.MIN_VALUE ) continue;

            // Month and day are not guarded here, so a bad value aborts the whole parse.
            int month = TextUtils.parseInt(buffer[1]);
            int day = TextUtils.parseInt(buffer[2]);
            // Each row's time is midnight of its date in the default time zone.
            this.contentHandler.setTime(contentHandler.getDefaultTimeZone(),year, month, day,0,0,0,0);
            for (int i = FIRST_DATA_COLUMN_INDEX; i<= LAST_DATA_COLUMN_INDEX; i++) {
                // Alias indices equal column indices 3 to 6, so column i is stored under its own
                // alias.
                this.contentHandler.setTimeSeriesHeader( i);
                this.contentHandler.setValue('.', buffer[i]);
                this.contentHandler.applyCurrentFields();
            }
        }
    }

    private void setHeaderAliases() {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId("RMM1");
        contentHandler.createTimeSeriesHeaderAlias(FIRST_DATA_COLUMN_INDEX, header);
        header.setParameterId("RMM2");
        contentHandler.createTimeSeriesHeaderAlias(FIRST_DATA_COLUMN_INDEX + 1, header);
        header.setParameterId("phase");
        contentHandler.createTimeSeriesHeaderAlias(FIRST_DATA_COLUMN_INDEX + 2, header);
        header.setParameterId("amplitude");
        contentHandler.createTimeSeriesHeaderAlias(FIRST_DATA_COLUMN_INDEX + 3, header);
    }
}
