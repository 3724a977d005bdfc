package nl.ixvodex.util;

/**
 * Implemented by plug-ins that take the requested period from the host.
 */
public interface PeriodConsumer {
    void setPeriod(Period period);
}
