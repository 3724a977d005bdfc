package nl.ixvodex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File name and file stream helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** The extension of the file name without the dot, "" when there is none. */
    public static String getFileExt(File file) {
        String name = file.getName();
        int i = name.lastIndexOf('.');
        return i == -1 ? "" : name.substring(i + 1);
    }

    /** The file name without directory ('/' or '\') and without extension, e.g. "FDC_1_2" for "dir/FDC_1_2.txt". */
    public static String getNameWithoutExt(String fileName) {
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int i = name.lastIndexOf('.');
        return i == -1 ? name : name.substring(0, i);
    }

    /** An unbuffered stream that writes the file (replacing it), so every write reaches the file. */
    public static OutputStream newOutputStream(File file) throws IOException {
        return new FileOutputStream(file);
    }
}
