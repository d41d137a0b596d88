/*
 * Checks the BooM expression language: which strings parse, how a parsed expression is matched
 * against a Context, and which variables it reads as numbers or as strings. The context helper
 * builds both lookups from one map of texts, and match parses an expression, failing the test if
 * parsing fails, before evaluating it. The cases cover numeric and textual comparison, missing or
 * non-numeric values, the order of not, and, or, and the identifier sets.
 */
package se.pelrabex.mt.boom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.boom.context.Context;

class BooMTest {

    private static final String A = "3f2504e0-4f89-41d3-9a0c-0305e82c3301";
    private static final String B = "7c9e6679-7425-40de-944b-e07fc1f90ae7";

    /** A context as DBQueryService builds it: text values, numbers parsed from the same text. */
    private static Context context(String... uuidsAndValues) {
        // The arguments alternate identifier and value; an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        Map<String, String> values = new HashMap<String, String>();
        
        for (int i = 0; i < uuidsAndValues.length; i += 2) {
            values.put(uuidsAndValues[i], uuidsAndValues[i + 1]);
        }
        
        // An identifier not in the map gives an empty Optional from both lookups.
        return Context.createContext(uuid -> Optional.ofNullable(values.get(uuid)),
            uuid -> Optional.ofNullable(values.get(uuid)).map(Double::valueOf));
    }

    private static boolean match(String expression, Context context) {
        ParseResult pr = BooM.parse(expression);
        assertTrue(pr.isParseOK(), expression);
        return BooM.matcher(pr).match(context);
    }

    @Test
    void parsesExpressionsAndRejectsEverythingElse() {
        // The accepted forms include no spaces around operators, negative decimals, escaped quotes
        // inside strings, double not, parentheses, and leading and trailing spaces.
        for (String ok : new String[] { "$" + A + " = 1", "$" + A + "!=-2.5", "$x = \"a \\\"q\\\" b\"",
            "not $x < 1", "not not ($x >= 1)", "($x = 1 or $y = \"v\") and not $z <= 3", "  $x>1  " }) {
            assertTrue(BooM.parse(ok).isParseOK(), ok);
        }
        
        // the data of the fallback filters (option, checklist, text, number, symbol) and broken expressions
        for (String bad : new String[] { "", "  ", "a|b", "[no-option]", "red", "[no-option]|red",
            "EXACT_MATCH|false|false|text", "CONTAINS|true|true|a:b", "LESS|5|true|GREATER|1", "EQUALS|5|false||",
            A, "x = 1", "$ = 1", "$x", "$x = ", "$x == 1", "$x = 1.", "$x = abc", "$x = \"open",
            "$x = 1 and", "$x = 1 $y = 2", "($x = 1", "$x = 1)", "not", "$x = 1 order $y = 2", "$x = 1 | $y = 2" }) {
            // The rejected inputs are pipe-separated filter data, bare words and identifiers,
            // "==", a trailing dot, unquoted words, unclosed quotes or parentheses, a dangling
            // "and", a missing connective, and unknown connectives.
            assertFalse(BooM.parse(bad).isParseOK(), bad);
        }
    }

    @Test
    void comparesNumbersAndStrings() {
        Context c = context(A, "5", B, "beta");
        assertTrue(match("$" + A + " = 5", c));
        // 5 and 5.0 are equal because the value is compared as a number.
        assertTrue(match("$" + A + " = 5.0", c));
        assertTrue(match("$" + A + " != 4", c));
        assertTrue(match("$" + A + " < 5.5", c));
        assertTrue(match("$" + A + " <= 5", c));
        assertTrue(match("$" + A + " > -1", c));
        assertTrue(match("$" + A + " >= 5", c));
        assertFalse(match("$" + A + " > 5", c));
        assertFalse(match("$" + A + " != 5", c));
        
        assertTrue(match("$" + B + " = \"beta\"", c));
        // String equality is case-sensitive: "beta" does not equal "Beta".
        assertFalse(match("$" + B + " = \"Beta\"", c));
        assertTrue(match("$" + B + " != \"alpha\"", c));
        // The ordering is textual: "beta" is greater than "alpha" and less than "gamma".
        assertTrue(match("$" + B + " > \"alpha\"", c));
        assertTrue(match("$" + B + " < \"gamma\"", c));
        assertTrue(match("$" + B + " <= \"beta\" and $" + B + " >= \"beta\"", c));
        // a number as text is compared as text
        assertTrue(match("$" + A + " = \"5\"", c));
        // As text, "5" and "5.0" differ, unlike the numeric case above.
        assertFalse(match("$" + A + " = \"5.0\"", c));
    }

    @Test
    void missingOrNonNumericValuesMakeComparisonsFalse() {
        Context c = context(B, "beta");
        // With A missing, both = and != are false, so "not $A = 1" is true while "$A != 1" is
        // false.
        assertFalse(match("$" + A + " = 1", c));
        assertFalse(match("$" + A + " != 1", c));
        assertFalse(match("$" + A + " != \"x\"", c));
        assertTrue(match("not $" + A + " = 1", c));
        // "beta" does not parse as a number, so every numeric comparison on B is false.
        assertFalse(match("$" + B + " != 1", c));
        assertFalse(match("$" + B + " >= 0", c));
    }

    @Test
    void notBindsTighterThanAndThanOr() {
        // Identifiers need not be UUIDs. t holds 1 and f holds 0, so $t = 1 is true and $f = 1 is
        // false.
        Context c = context("t", "1", "f", "0");
        // or below and: true or (false and false)
        assertTrue(match("$t = 1 or $f = 1 and $f = 1", c));
        assertFalse(match("($t = 1 or $f = 1) and $f = 1", c));
        // not applies to the next comparison only
        assertFalse(match("not $f = 1 and $f = 1", c));
        assertTrue(match("not ($f = 1 and $f = 1)", c));
        // Trace: (not true) or true gives false or true, which is true.
        assertTrue(match("not $t = 1 or $t = 1", c));
        assertFalse(match("not ($t = 1 or $t = 1)", c));
        assertTrue(match("not not $t = 1", c));
    }

    @Test
    void collectsNumberAndStringIdentifiers() {
        // A is only compared with numbers and B and c only with strings. A occurs twice but is
        // collected once.
        ParseResult pr = BooM.parse("$" + A + " > 1 and ($" + B + " = \"x\" or not $" + A + " = 3) or $c = \"y\"");
        assertEquals(Set.of(A), BooM.numberIdentifiers(pr));
        assertEquals(Set.of(B, "c"), BooM.stringIdentifiers(pr));
        
        // For a failed parse, both identifier sets are empty rather than an exception.
        ParseResult failed = BooM.parse("a|b");
        assertTrue(BooM.numberIdentifiers(failed).isEmpty());
        assertTrue(BooM.stringIdentifiers(failed).isEmpty());
    }
}
