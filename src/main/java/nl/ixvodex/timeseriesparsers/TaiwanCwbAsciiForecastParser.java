package nl.ixvodex.timeseriesparsers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * The first line holds a time (yyMMddHH, GMT). It is followed by blocks, each made of a "The
 * forecaset time is N" line and grid rows. N is an offset in hours.
 */
public class TaiwanCwbAsciiForecastParser implements TextParser<TimeSeriesContentHandler>, FileFilter {
   private float[] buffer = null;
   private LineReader reader = null;
   private TimeSeriesContentHandler contentHandler = null;


   @Override
   public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
      this.contentHandler = contentHandler;
      this.reader = reader;

      String dateTimeText = this.reader.readLine();
      if (dateTimeText == null) {
         throw new IOException(virtualFileName + " is empty");
      }

      DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
      // This time belongs to the first grid; the real forecast time is derived from the first
      // block's hours.
      header.setForecastTime(TimeZoneUtils.GMT, "yyMMddHH", dateTimeText.trim());
      long firstGridTime = header.getForecastTime();
      String line;
      long forecastTime = Long.MIN_VALUE;
      while ((line = this.reader.readLine()) != null) {
         final int hours = readHours(line);
         if (forecastTime == Long.MIN_VALUE) {
            // the first grid time lies the given number of hours after the forecast time
            forecastTime = firstGridTime - hours * MILLIS_PER_HOUR;
            header.setForecastTime(forecastTime);
         }
         contentHandler.setTimeSeriesHeader(header);
         // The grid is read before the rejection check, so a rejected block's rows are still
         // consumed and the reader stays on the next hours line.
         readGrid();
         Geometry regularGridGeometry = contentHandler.getOverrulingGeometry();
         if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;

         contentHandler.setTime(forecastTime + hours * MILLIS_PER_HOUR);
         contentHandler.setGeometry(regularGridGeometry);
         contentHandler.setCoverageValues(buffer);
         contentHandler.applyCurrentFields();
      }

   }

   /**
    * Rows and columns come from the overruling geometry. Values are filled row by row into a
    * buffer that is reused while its size matches.
    */
   private void readGrid() throws IOException {
      Geometry geometry = contentHandler.getOverrulingGeometry();
      if (geometry == null) throw new IOException("Grid geometry for CwbAsciiForecast not found (add to grids.xml)");
      if (buffer == null || buffer.length != geometry.size()) {
         buffer = new float[geometry.size()];
      }
      int index = 0;
      int n = geometry.getRows();
      for (int i = 0; i < n; i++) {
         String[] line = reader.readLine(' ');
         if (line.length != geometry.getCols()) throw new IOException("Wrong number of  cols " + line.length + " != " + geometry.getCols() + " at line " + reader.getLineNumber());
         try {
            for (int j = 0; j < line.length; j++) {
               buffer[index++] = TextUtils.parseFloat(line[j].trim());
            }
         } catch (NumberFormatException e) {
            throw new IOException("None number text at line " + reader.getLineNumber());
         }
      }
   }

   private static int readHours(String line) throws IOException {
      assert line != null;
      line = line.trim();
      if (!line.startsWith(TheForecasetTimeIs)) {
         throw new IOException("Row that start with '" + TheForecasetTimeIs + "' expected and not \n" + line);
      }
      line = line.substring(TheForecasetTimeIs.length()).trim();
      if (line.length() == 0) throw new IOException("Hours missing after '" + TheForecasetTimeIs + "'");
      return Integer.parseInt(line);
   }

   @Override
   public boolean accept(File pathname) {
      return "txt".equalsIgnoreCase(FileUtils.getFileExt(pathname));
   }

   /**
    * Spelled exactly as it appears in the files; the match is against the trimmed line.
    */
   private static final String TheForecasetTimeIs = "The forecaset time is";
   private static final long MILLIS_PER_HOUR = 3600000L;
}
