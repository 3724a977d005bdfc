package nl.ixvodex.util.io;

import java.io.BufferedInputStream;

/**
 * A plug-in that reads a binary file into the content handler T.
 */
public interface BinaryParser<T> {
    void parse(BufferedInputStream inputStream, String virtualFileName, T contentHandler) throws Exception;
}
