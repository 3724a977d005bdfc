package nl.ixvodex.util.io;

import java.net.URL;

/**
 * A plug-in that reads from a server URL into the content handler T.
 */
public interface ServerParser<T> {
    void parse(URL url, String username, String password, T contentHandler) throws Exception;
}
