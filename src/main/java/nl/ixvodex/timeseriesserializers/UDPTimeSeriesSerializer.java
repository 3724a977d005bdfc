/*
 * Builds one comma-separated text message from a set of time series and sends it over UDP to the
 * host and port of the target URL, split into datagrams of at most packageSize bytes. serialize
 * gets the text from getOutputBuffer, which for each series with a three-character location id
 * moves the content time cursor to the latest non-missing value and appends location, time, value
 * and a fixed -999 field. setProperties may replace the prefix and packet size, and both are read
 * when serialize runs.
 */
package nl.ixvodex.timeseriesserializers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.io.ServerSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

import org.apache.log4j.Logger;

public class UDPTimeSeriesSerializer implements ServerSerializer<TimeSeriesContent>, PropertiesConsumer  {
    private static final Logger log = Logger.getLogger(UDPTimeSeriesSerializer.class);

    /**
     * Text that opens every message, ahead of the comma and the send time.
     */
    private String messagePrefix = "SMTVA";
    /**
     * Largest number of message bytes per datagram; the last datagram carries whatever remains.
     */
    private int packageSize = 1024;

    public UDPTimeSeriesSerializer() {
    }

    @Override
    public void serialize(TimeSeriesContent timeSeriesContent, URL url, String username, String password) throws Exception {
        try (DatagramSocket clientSocket = new DatagramSocket()) {
            clientSocket.setSoTimeout(10000);
            String message = getOutputBuffer(timeSeriesContent);
            log.info("Sending UDP message to " + url.getPath());
            if (log.isDebugEnabled()) System.out.println("Sending UDP message: " + message);
            // The datagram goes to the URL's host and port; the URL path appears only in log text.
            InetAddress IPAddress = InetAddress.getByName(url.getHost());

            //construct the message
            byte[] sendBytes = message.getBytes();
            int offset = 0;
            byte[] sendData = new byte[packageSize];
            // One packet object is reused for every chunk: only its data is replaced in the loop,
            // while address and port stay fixed.
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, url.getPort());

            while (offset < sendBytes.length) {
                // The chunk length is the smaller of packageSize and the bytes remaining, so a
                // 2500-byte message with packageSize 1024 goes out as 1024, 1024 and 452 bytes.
                int dpSize = sendBytes.length - offset > packageSize ? packageSize : sendBytes.length - offset;
                sendData = ByteArrayUtils.copyOfRange(sendBytes, offset, dpSize);
                offset += dpSize;
                // send the package
                try {
                    sendPacket.setData(sendData);
                    if (log.isDebugEnabled()) System.out.println("Sending package: " + new String(sendData));

                } catch (Exception e) {
                    log.error("Error sending package to UPD server " + url.getPath() + ": " + e.getMessage());
                    break;
                }
                clientSocket.send(sendPacket);
            }
        }
    }

    private String getOutputBuffer(TimeSeriesContent timeSeriesContent) {
        final StringBuilder outputBuffer = new StringBuilder(messagePrefix);
        String locationId;

        // signaleer de start van de stuurset
        outputBuffer.append(',');
        // The message header carries the current wall-clock time, not a time taken from any
        // series.
        outputBuffer.append(DateUtils.toMicrosoftComDateTime(System.currentTimeMillis()));

        for (int i = 0; i < timeSeriesContent.getTimeSeriesCount(); ++i) {
            // Selecting a series index changes which header and values the content object reports
            // until the next selection.
            timeSeriesContent.setTimeSeriesIndex(i);
            locationId = timeSeriesContent.getTimeSeriesHeader().getLocationId();

            if (isValidFormat(locationId)) {
                setToLastNonMissingIndex(timeSeriesContent);

                String stringDateTime = DateUtils.toMicrosoftComDateTime(timeSeriesContent.getTime());

                outputBuffer.append(','); //add ',' after messagePrefix or last value
                outputBuffer.append(locationId);
                outputBuffer.append(',');
                outputBuffer.append(stringDateTime);
                outputBuffer.append(',');
                // The value is written as -999 when it is missing, which happens when every value
                // of the series is missing, because the cursor then rests on index 0.
                String waarde = timeSeriesContent.isValueMissing() ? "-999" : timeSeriesContent.getValue('.');
                outputBuffer.append(waarde);
                outputBuffer.append(',');
                outputBuffer.append("-999"); // hoedanigheid
            }
        }
        return outputBuffer.toString();
    }

    /**
     * Walks the content time cursor back from the last time until a non-missing value is found;
     * for values 5, missing, missing it tries indices 2 and 1 and stops at 0.
     */
    private void setToLastNonMissingIndex(TimeSeriesContent timeSeriesContent) {
        final int timeCount = timeSeriesContent.getContentTimeCount();
        int idx;

        // With no times at all, the cursor is left where it was.
        if (timeCount == 0) {
            return;
        }

        idx = timeCount - 1;
        timeSeriesContent.setContentTimeIndex(idx);
        while (timeSeriesContent.isValueMissing()) {
            if (idx == 0) {
                return;
            }

            idx--;
            timeSeriesContent.setContentTimeIndex(idx);
        }

    }

    private boolean isValidFormat(String locationId) {
        if (locationId == null) {
            log.warn("UDB export locationId is null");
            return false;
        }
        // Ids that are null or not exactly three characters long are logged, and their series is
        // left out of the message.
        if (locationId.length() != 3) {
            log.warn(String.format("UDB export locationId %s is not valid. It must be a 3 letter code.", locationId));
            return false;
        }

        return true;
    }

    @Override
    public void setProperties(final Properties properties) {
        final String prefix = properties.getString("prefix", "SMTVA");
        // A null prefix keeps the current one, while packageSize falls back to 1024 when the
        // property is absent.
        if (prefix != null) this.messagePrefix = prefix;
        this.packageSize = properties.getInt("packageSize", 1024);
    }

}
