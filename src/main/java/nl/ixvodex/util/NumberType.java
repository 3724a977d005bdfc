package nl.ixvodex.util;

/**
 * The encoding of a binary sample.
 */
public enum NumberType {
    /** 16-bit signed integer. */
    INT16
}
