/*
 * Writes time series as a text file with one block per location and parameter pair. serialize
 * checks its arguments, fixes the missing-value text and the date format, then sorts the series by
 * location id and parameter id. writeFile groups consecutive sorted series that share location and
 * parameter and requires one unit per group. Each group gets a three-line header followed by
 * space-separated rows of time, value, forecast time, ensemble member and creation time.
 */
package nl.ixvodex.timeseriesserializers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.TextSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class NoeWiskiTimeSeriesSerializer implements TextSerializer<TimeSeriesContent> {
    private static final Comparator<ContentHeader> LOCATION_ID_COMPARATOR = (ch0, ch1) -> ch0.header.getLocationId().compareTo(ch1.header.getLocationId());
    private static final Comparator<ContentHeader> PARAMETER_ID_COMPARATOR = (ch0, ch1) -> ch0.header.getParameterId().compareTo(ch1.header.getParameterId());

    private static final String dateFormat = "yyyyMMddHHmmss";
    /**
     * Kept when the content has no default missing value; otherwise serialize replaces it with the
     * content's own missing value, so headers and placeholders match the values.
     */
    private String missingValue = "-999.0";
    private char decimalSeparator = '.';

    private LineWriter writer = null;
    private TimeSeriesContent content = null;
    private FastDateFormat fmt = null;

    @Override
    public void serialize(TimeSeriesContent content, LineWriter writer, String virtualFileName) throws Exception {
        if (content == null) throw new IllegalArgumentException("content == null");
        if (writer == null) throw new IllegalArgumentException("writer == null");
        if (virtualFileName == null) throw new IllegalArgumentException("virtualFileName == null");
        // writeFile reads the first sorted header, so at least one series is required.
        if (content.getTimeSeriesCount() < 1) throw new IOException("No time series available, no Wiski file can be written !");

        this.content = content;
        this.writer = writer;

        content.setRequireEnsembleMemberIndices(false);
        // If the content has no missing value (NaN), it is told to write "-999.0". Otherwise the
        // content's value is taken as text with '.' as separator.
        if (Float.isNaN(content.getDefaultMissingValue())) content.setMissingValue(missingValue);
        else missingValue = content.getDefaultMissingValue(decimalSeparator);
        // Times are formatted in the content's default time zone, the same zone named in each
        // block header.
        fmt = FastDateFormat.getInstance(dateFormat, content.getDefaultTimeZone(), Locale.US, null);

        List<ContentHeader> sortedHeaders = getSortedHeaders();
        writeFile(sortedHeaders);
    }

    private List<ContentHeader> getSortedHeaders() throws IOException {
        List<ContentHeader> list = new ArrayList<>();

        for (int j = 0, m = content.getTimeSeriesCount(); j < m; j++) {
            content.setTimeSeriesIndex(j);
            TimeSeriesHeader header = content.getTimeSeriesHeader();
            // Any qualifier on any series stops the export, because blocks are keyed only by
            // location and parameter.
            if (header.getQualifierCount() > 0)
                throw new IOException("This serializer does not support qualifiers");

            list.add(new ContentHeader(content.getTimeSeriesHeader(), j));
        }

        // Collections.sort is stable, so series with the same location and parameter stay in
        // content order within their block.
        Collections.sort(list, new TimeSeriesHeaderComparator(LOCATION_ID_COMPARATOR, PARAMETER_ID_COMPARATOR));
        return list;
    }

    /**
     * Requires the list to be sorted so that equal location and parameter pairs are adjacent. For
     * example, the sorted list (A,H), (A,H), (A,Q) gives one block with two series and one block
     * with one series.
     */
    private void writeFile(List<ContentHeader> contentHeaders) throws IOException {
        ContentHeader previousCH = null;
        String previousUnit = contentHeaders.get(0).header.getUnit();
        List<ContentHeader> contentHeadersSameLocParam = new ArrayList<>();

        for (ContentHeader ch : contentHeaders) {
            if (previousCH != null && !previousCH.locationParameterEquals(ch)) {
                writeHeaderAndEvents(contentHeadersSameLocParam);
                contentHeadersSameLocParam = new ArrayList<>();
                // Each new block takes the unit of its first series as the reference.
                previousUnit = ch.header.getUnit();
            }

            // Every series in a block must have the unit of the block's first series, because the
            // header states only one unit.
            if (!ch.header.getUnit().equals(previousUnit))
                throw new IOException("Time series " + ch.header.toString() + ": unit " + previousUnit + "expected !");

            contentHeadersSameLocParam.add(ch);
            previousCH = ch;
        }

        // Flushes the last group, which the loop never writes because it only writes a group when
        // the next one starts.
        if (!contentHeadersSameLocParam.isEmpty()) writeHeaderAndEvents(contentHeadersSameLocParam);
    }

    private void writeHeaderAndEvents(List<ContentHeader> headers) throws IOException {
        TimeSeriesHeader header = headers.get(0).header;
        String unit = header.getUnit();
        writeHeader(content.getDefaultTimeZone().getID(), header.getLocationId(), header.getParameterId(), unit);

        // Time-major order: for each time step, every series of the block writes its own row.
        // Several series in one block, such as ensemble members, therefore give several rows with
        // the same timestamp.
        for (int i = 0, n = content.getContentTimeCount(); i < n; i++) {
            content.setContentTimeIndex(i);
            for (ContentHeader ch : headers) {
                content.setTimeSeriesIndex(ch.contentIndex);
                if (!content.isTimeAvailable()) continue;
                header = ch.header;

                // Long.MIN_VALUE marks an absent forecast time; the missing-value text is written
                // in its place.
                final String forecastTime = header.getForecastTime() != Long.MIN_VALUE ? fmt.format(header.getForecastTime()) : missingValue;
                final String creationTime = header.getForecastCreationTime() != Long.MIN_VALUE ? fmt.format(header.getForecastCreationTime()) : missingValue;
                String[] vals = new String[10];
                int ii = 0;
                vals[ii++] = content.getTime(content.getDefaultTimeZone(), dateFormat);
                vals[ii++] = content.getValue(decimalSeparator);
                vals[ii++] = forecastTime;
                vals[ii++] = header.getEnsembleMemberId() != null ? header.getEnsembleMemberId() : missingValue;
                vals[ii++] = creationTime;
                // Only the ii filled slots are written, so the row has five fields separated by
                // single spaces.
                writer.writeLine(StringArrayUtils.copyOfRange(vals, 0, ii), ' ');
            }
        }
    }

    private void writeHeader(String timeZoneId, String locId, String parId, String unit) throws IOException {
        writer.writeLine("## FEWS Export");

        // With location L1, parameter H, unit m, zone GMT and missing value -999.0, this builds
        // "#REXCHANGEL1_H|*|CUNITm|*|TZGMT|*|RINVAL-999.0|*|".
        StringBuilder sb = new StringBuilder("#REXCHANGE");
        sb.append(locId).append('_').append(parId);
        sb.append("|*|CUNIT").append(unit);
        sb.append("|*|TZ").append(timeZoneId);
        sb.append("|*|RINVAL").append(missingValue);
        sb.append("|*|");
        writer.writeLine(sb);

        writer.writeLine("#LAYOUT(timestamp,value,forecast,member,dispatch_info)|*|");
    }

    /**
     * Pairs a header with its position in the content, so a series can be selected again after
     * sorting changes the list order.
     */
    private class ContentHeader {
        private TimeSeriesHeader header;
        private int contentIndex;

        public ContentHeader(TimeSeriesHeader th, int contentIndex) {
            header = th;
            this.contentIndex = contentIndex;
        }

        public boolean locationParameterEquals(ContentHeader other) {
            return header.getLocationId().equals(other.header.getLocationId())
                    && header.getParameterId().equals(other.header.getParameterId());
        }
    }

    /**
     * Applies its comparators in order and returns the first non-zero result; 0 means equal under
     * all of them.
     */
    private class TimeSeriesHeaderComparator implements Comparator<ContentHeader> {
        private List<Comparator<ContentHeader>> comparators;

        @SafeVarargs
        public TimeSeriesHeaderComparator(Comparator<ContentHeader>... ac) {
            comparators = Arrays.asList(ac);
        }

        @Override
        public int compare(ContentHeader ch0, ContentHeader ch1) {
            for (Comparator<ContentHeader> comparator : comparators) {
                int compared = comparator.compare(ch0, ch1);
                if (compared != 0) return compared;
            }
            return 0;
        }
    }
}
