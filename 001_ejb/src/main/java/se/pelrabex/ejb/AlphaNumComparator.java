package se.pelrabex.ejb;

import java.util.Comparator;

/**
 * Compares texts in natural order: runs of digits compare by their numeric value, other runs by their text,
 * ignoring case ("Step 9" before "Step 10").
 */
public class AlphaNumComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            String chunk1 = chunk(s1, i1);
            String chunk2 = chunk(s2, i2);
            i1 += chunk1.length();
            i2 += chunk2.length();

            int result;
            if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
                result = compareNumbers(chunk1, chunk2);
            } else {
                result = chunk1.compareToIgnoreCase(chunk2);
            }
            if (result != 0) {
                return result;
            }
        }
        if (i1 < s1.length() || i2 < s2.length()) {
            return i1 < s1.length() ? 1 : -1;
        }
        return s1.compareTo(s2);
    }

    /**
     * The run of digits or of non-digits starting at index start.
     */
    private static String chunk(String s, int start) {
        boolean digits = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return s.substring(start, end);
    }

    /**
     * Compares two runs of digits by value, whatever their length.
     */
    private static int compareNumbers(String n1, String n2) {
        String v1 = stripLeadingZeros(n1);
        String v2 = stripLeadingZeros(n2);
        if (v1.length() != v2.length()) {
            return v1.length() - v2.length();
        }
        for (int i = 0; i < v1.length(); i++) {
            int digit1 = Character.digit(v1.charAt(i), 10);
            int digit2 = Character.digit(v2.charAt(i), 10);
            if (digit1 != digit2) {
                return digit1 - digit2;
            }
        }
        return 0;
    }

    private static String stripLeadingZeros(String n) {
        int i = 0;
        while (i < n.length() - 1 && Character.digit(n.charAt(i), 10) == 0) {
            i++;
        }
        return n.substring(i);
    }

}
