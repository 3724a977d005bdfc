package nl.ixvodex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An immutable list of string properties (key, value) in insertion order; built with {@link Builder}.
 */
public class Properties {
    private final String[] keys;
    private final String[] values;

    private Properties(String[] keys, String[] values) {
        this.keys = keys;
        this.values = values;
    }

    /** The index of the key, -1 when absent. */
    public int indexOf(String key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) return i;
        }
        return -1;
    }

    /** The value at the index as a number, NaN when it is not a number. */
    public double getDouble(int index) {
        return TextUtils.tryParseDouble(values[index], Double.NaN);
    }

    /** The value of the key, {@code defaultValue} (may be null) when absent. */
    public String getString(String key, String defaultValue) {
        int i = indexOf(key);
        return i == -1 ? defaultValue : values[i];
    }

    /** The value of the key as an int, {@code defaultValue} when absent. @throws NumberFormatException when not an int */
    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : TextUtils.parseInt(value);
    }

    /** True when the value of the key is "true" (ignoring case), {@code defaultValue} when absent. */
    public boolean getBool(String key, boolean defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder("{");
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) res.append(", ");
            res.append(keys[i]).append('=').append(values[i]);
        }
        return res.append('}').toString();
    }

    /**
     * Collects properties; {@link #build()} takes a snapshot, so the builder can be cleared and reused.
     */
    public static class Builder {
        private final Map<String, String> map = new LinkedHashMap<>();

        public Builder() {
        }

        /** Adds the property; a key added again keeps its place and gets the new value. */
        public void addString(String key, String value) {
            if (key == null) throw new IllegalArgumentException("key == null");
            map.put(key, value);
        }

        public void clear() {
            map.clear();
        }

        public Properties build() {
            return new Properties(map.keySet().toArray(new String[0]), map.values().toArray(new String[0]));
        }
    }
}
