package nl.ixvodex.util;

/**
 * Implemented by plug-ins that take the forecast time zero (epoch ms) from the host.
 */
public interface TimeZeroConsumer {
    void setTimeZero(long timeZero);
}
