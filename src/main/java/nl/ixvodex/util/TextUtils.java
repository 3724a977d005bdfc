package nl.ixvodex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Static text helpers: null-safe comparisons, splitting, padding and number parsing/formatting.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /** True when the text holds at least one of the digits 0-9. */
    public static boolean containsDigit(String s) {
        if (s == null) return false;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') return true;
        }
        return false;
    }

    public static String defaultIfNull(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    /** Null-safe equality. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Writes the value into {@code buffer} at {@code pos}, rounded half-up to {@code maxDecimals} decimals, with
     * trailing zeros removed down to {@code minDecimals} decimals. Returns the number of chars written.
     */
    public static int format(char[] buffer, int pos, double value, char decimalSeparator, int minDecimals, int maxDecimals) {
        String text;
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            text = Double.toString(value);
        } else {
            text = BigDecimal.valueOf(value).setScale(maxDecimals, RoundingMode.HALF_UP).toPlainString();
            int point = text.indexOf('.');
            if (point != -1) {
                int end = text.length();
                while (end > point + 1 + minDecimals && text.charAt(end - 1) == '0') end--;
                if (end == point + 1) end = point;
                text = text.substring(0, end);
                text = text.replace('.', decimalSeparator);
            }
        }
        text.getChars(0, text.length(), buffer, pos);
        return text.length();
    }

    /** The number of decimal digits, without sign; 1 for 0. */
    public static int getNumberOfDigits(long value) {
        int res = 1;
        while ((value /= 10) != 0) res++;
        return res;
    }

    /** The text between {@code begin} and the first {@code end} after it, null when either is not found. */
    public static String getTextBetween(String s, String begin, String end) {
        int i = s.indexOf(begin);
        if (i == -1) return null;
        i += begin.length();
        int j = s.indexOf(end, i);
        if (j == -1) return null;
        return s.substring(i, j);
    }

    /**
     * The resolution implied by the written decimals of a number, e.g. 0.01 for "0.25", 1 for "25" and 0.0001 for
     * "1.5E-3". Characters after the number (e.g. a blank) are ignored.
     */
    public static float getValueResolution(char[] chars, int start, int length, char decimalSeparator) {
        int end = start + length;
        int i = start;
        while (i < end && chars[i] != decimalSeparator && chars[i] != 'e' && chars[i] != 'E') i++;
        int decimals = 0;
        if (i < end && chars[i] == decimalSeparator) {
            i++;
            while (i < end && chars[i] >= '0' && chars[i] <= '9') {
                decimals++;
                i++;
            }
        }
        int exponent = 0;
        if (i < end && (chars[i] == 'e' || chars[i] == 'E')) {
            int j = i + 1;
            while (j < end && chars[j] > ' ') j++;
            String text = new String(chars, i + 1, j - i - 1);
            exponent = tryParseInt(text, 0, text.length(), 0);
        }
        return (float) Math.pow(10, exponent - decimals);
    }

    public static String join(List<String> strings, char separator) {
        return String.join(String.valueOf(separator), strings);
    }

    public static String join(String[] strings, String separator) {
        return String.join(separator, strings);
    }

    /** The first {@code length} characters, or the whole text when it is shorter. */
    public static String left(String s, int length) {
        return s.length() <= length ? s : s.substring(0, length);
    }

    /** Right-aligns the text: spaces on the left up to {@code length}. */
    public static String padLeft(String s, int length) {
        return s.length() >= length ? s : space(length - s.length()) + s;
    }

    /** Left-aligns the text: spaces on the right up to {@code length}. */
    public static String padRight(String s, int length) {
        return s.length() >= length ? s : s + space(length - s.length());
    }

    /** Parses {@code chars[start, start + length)}; surrounding blanks are allowed; "NaN" gives NaN. */
    public static double parseDouble(char[] chars, int start, int length, char decimalSeparator) {
        String text = new String(chars, start, length);
        if (decimalSeparator != '.') text = text.replace(decimalSeparator, '.');
        return Double.parseDouble(text);
    }

    /** @throws NumberFormatException when the text is not a number */
    public static float parseFloat(String s) {
        return Float.parseFloat(s);
    }

    /** Parses the trimmed text. @throws NumberFormatException when it is not an integer */
    public static int parseInt(String s) {
        if (s == null) throw new NumberFormatException("null");
        return Integer.parseInt(s.trim());
    }

    /** Removes every occurrence of the given characters. */
    public static String removeCharacters(String s, char[] chars) {
        StringBuilder res = new StringBuilder(s.length());
        outer:
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            for (char r : chars) {
                if (c == r) continue outer;
            }
            res.append(c);
        }
        return res.toString();
    }

    /** Literal (not regular expression) replacement of every occurrence, from left to right. */
    public static String replaceAll(String s, String find, String replacement) {
        return s.replace(find, replacement);
    }

    /** The text after the first occurrence of {@code c}, "" when {@code c} does not occur. */
    public static String rightFrom(String s, char c) {
        int i = s.indexOf(c);
        return i == -1 ? "" : s.substring(i + 1);
    }

    /** A string of {@code count} spaces. */
    public static String space(int count) {
        return " ".repeat(count);
    }

    /**
     * Splits on a separator, as {@code LineReader} does: fields are trimmed; with ' ' runs of blanks (any char up
     * to ' ', such as a tab) count as one separator and leading and trailing blanks are ignored, so a blank line
     * gives an empty array; any other separator keeps empty fields.
     */
    public static String[] split(String s, char separator) {
        List<String> res = new ArrayList<>();
        if (separator == ' ') {
            int n = s.length();
            int i = 0;
            while (true) {
                while (i < n && s.charAt(i) <= ' ') i++;
                if (i == n) break;
                int start = i;
                while (i < n && s.charAt(i) > ' ') i++;
                res.add(s.substring(start, i));
            }
        } else {
            int start = 0;
            int i;
            while ((i = s.indexOf(separator, start)) != -1) {
                res.add(s.substring(start, i).trim());
                start = i + 1;
            }
            res.add(s.substring(start).trim());
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Splits on a separator with quoted fields: a separator inside quotes is text, a doubled quote inside quotes is
     * one quote char, the quotes themselves are removed. Fields are trimmed and empty fields are kept.
     */
    public static String[] split(String s, char separator, char quote) {
        List<String> res = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (c == quote) {
                if (quoted && i + 1 < n && s.charAt(i + 1) == quote) {
                    field.append(quote);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == separator && !quoted) {
                res.add(field.toString().trim());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        res.add(field.toString().trim());
        return res.toArray(new String[res.size()]);
    }

    /** Cuts the text into fields of {@code width} chars (the last may be shorter); fields are trimmed. */
    public static String[] split(String s, int width) {
        int n = s.length();
        String[] res = new String[(n + width - 1) / width];
        for (int i = 0; i < res.length; i++) {
            res[i] = s.substring(i * width, Math.min(n, (i + 1) * width)).trim();
        }
        return res;
    }

    /** Splits on any of the separator characters; empty words are left out. */
    public static String[] splitToWords(String s, String separators) {
        List<String> res = new ArrayList<>();
        int start = 0;
        for (int i = 0, n = s.length(); i <= n; i++) {
            if (i < n && separators.indexOf(s.charAt(i)) == -1) continue;
            if (i > start) res.add(s.substring(start, i));
            start = i + 1;
        }
        return res.toArray(new String[res.size()]);
    }

    public static String toString(int i) {
        return Integer.toString(i);
    }

    /** The trimmed text, or null when it is null, empty or blank. */
    public static String trimToNull(String s) {
        if (s == null) return null;
        String res = s.trim();
        return res.isEmpty() ? null : res;
    }

    /** The number in the (trimmed) text, or {@code defaultValue} when it is null or not a number. */
    public static double tryParseDouble(String s, double defaultValue) {
        if (s == null) return defaultValue;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The integer in {@code s[start, end)}, or {@code defaultValue} when that text is not an integer or the text is
     * shorter than {@code end}.
     */
    public static int tryParseInt(String s, int start, int end, int defaultValue) {
        if (s == null || end > s.length()) return defaultValue;
        try {
            return Integer.parseInt(s, start, end, 10);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
