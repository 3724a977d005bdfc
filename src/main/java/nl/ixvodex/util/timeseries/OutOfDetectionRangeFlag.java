package nl.ixvodex.util.timeseries;

/**
 * Whether a measured value lies below, inside or above the detection range of the instrument.
 */
public enum OutOfDetectionRangeFlag {
    BELOW_DETECTION_RANGE,
    INSIDE_DETECTION_RANGE,
    ABOVE_DETECTION_RANGE
}
