package nl.ixvodex.util.io;

import java.net.URL;

/**
 * A plug-in that sends the content T to a server URL.
 */
public interface ServerSerializer<T> {
    void serialize(T content, URL url, String username, String password) throws Exception;
}
