package nl.ixvodex.util;

/**
 * Creates values of type T; used as the value factory per column of a table layout.
 */
public interface Factory<T> {
}
