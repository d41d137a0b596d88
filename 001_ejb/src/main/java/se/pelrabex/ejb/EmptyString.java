package se.pelrabex.ejb;

/**
 * Some databases store an empty string as NULL; entities read their text
 * columns through this so that callers always get a string.
 */
public final class EmptyString {

    private EmptyString() {
    }

    public static String value(String s) {
        return s == null ? "" : s;
    }
}
