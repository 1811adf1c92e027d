/*
 * Static, null-safe checks on any CharSequence. Null counts as both empty and blank, and each Not
 * form is the plain negation.
 */
package de.lorvenix.gba.utils;

// Null-safe string checks
public final class StringUtils {

    /**
     * The private constructor means the class has static methods only and cannot be instantiated.
     */
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    // empty or whitespace only
    public static boolean isBlank(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        // An empty sequence skips the loop and counts as blank. Character.isWhitespace decides
        // each char, so a non-breaking space is not counted as whitespace.
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }
}
