package nl.ixvodex.util.io;

/**
 * A plug-in that reads a text file, line by line, into the content handler T.
 */
public interface TextParser<T> {
    void parse(LineReader reader, String virtualFileName, T contentHandler) throws Exception;
}
