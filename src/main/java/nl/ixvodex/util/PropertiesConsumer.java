package nl.ixvodex.util;

/**
 * Implemented by plug-ins that take properties from the host.
 */
public interface PropertiesConsumer {
    void setProperties(Properties properties);
}
