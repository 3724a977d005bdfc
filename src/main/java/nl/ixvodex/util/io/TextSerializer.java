package nl.ixvodex.util.io;

/**
 * A plug-in that writes the content T as text.
 */
public interface TextSerializer<T> {
    void serialize(T content, LineWriter writer, String virtualFileName) throws Exception;
}
