/*
 * Holds a step length in milliseconds; getInstance returns the shared HOUR for 3600000 ms and a
 * new object otherwise, so steps must be compared with equals, not ==.
 */
package nl.ixvodex.util.timeseries;

/**
 * A time step of a fixed number of milliseconds.
 */
public final class SimpleEquidistantTimeStep {
    public static final SimpleEquidistantTimeStep HOUR = new SimpleEquidistantTimeStep(3600000L);

    private final long stepMillis;

    private SimpleEquidistantTimeStep(long stepMillis) {
        this.stepMillis = stepMillis;
    }

    public static SimpleEquidistantTimeStep getInstance(long stepMillis) {
        if (stepMillis == HOUR.stepMillis) return HOUR;
        // Any other length, including zero or a negative one, gets a new instance that is not
        // checked.
        return new SimpleEquidistantTimeStep(stepMillis);
    }

    public long getStepMillis() {
        return stepMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleEquidistantTimeStep)) return false;
        // Only the length counts, so two separate 900000 ms steps are equal.
        return stepMillis == ((SimpleEquidistantTimeStep) o).stepMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(stepMillis);
    }

    @Override
    public String toString() {
        return "step " + stepMillis + " ms";
    }
}
