/*
 * Turns expression text into a tree of Matcher lambdas by recursive descent, with one parser
 * method per grammar rule, and wraps the tree in a ParseResult together with the identifiers seen.
 * A Parser instance holds the text and one cursor, pos, which each rule method advances past what
 * it reads; each token reader skips whitespace first. A syntax error throws ParseException up to
 * parse, which turns it into a failed result. The matchers are evaluated later, and each call
 * looks its values up in the given Context.
 */
package se.pelrabex.mt.boom;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import se.pelrabex.mt.boom.context.Context;

/**
 * BooM, a small boolean language over attribute values. An attribute is named by its attribute-type UUID after a
 * dollar sign and compared with a number or a double-quoted string; "not" binds tighter than "and", "and" tighter
 * than "or":
 *
 * <pre>
 * expression  := conjunction { "or" conjunction }
 * conjunction := negation { "and" negation }
 * negation    := "not" negation | "(" expression ")" | comparison
 * comparison  := identifier operator ( number | string )
 * identifier  := "$" { letter | digit | "-" | "_" }    (at least one character)
 * operator    := "=" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;="
 * number      := [ "-" ] digits [ "." digits ]
 * string      := '"' { any character but '"' and '\' | '\' any character } '"'
 * </pre>
 *
 * An identifier compared with a number is a number identifier, with a string a string identifier. A comparison
 * whose attribute has no value (for a number: no numeric value) is false, also with "!=". Strings are compared
 * case-sensitively, "&lt;" and "&gt;" in lexicographic order.
 */
public class BooM {

    /**
     * Built once by parse and reusable: a matcher keeps only the parsed operators and operands,
     * and reads attribute values from the context on each call.
     */
    public interface Matcher {
        boolean match(Context context);
    }

    private BooM() {
    }

    /**
     * Succeeds only if the whole text, apart from trailing whitespace, is one expression: for "$a
     * = 1 )" the expression ends before ")", pos is still short of the end, and the parse fails.
     * Empty or blank text fails too, because the descent reaches identifier, which finds no "$".
     */
    public static ParseResult parse(String text) {
        Parser parser = new Parser(text);
        
        try {
            Matcher matcher = parser.expression();
            parser.skipSpace();
            
            if (parser.pos < text.length()) {
                throw new ParseException();
            }
            
            // The parser's own sets are handed over uncopied; an identifier compared both with a
            // number and with a string, as in $a = 1 or $a = "x", ends up in both.
            return new ParseResult(matcher, parser.numberIdentifiers, parser.stringIdentifiers);
        } catch (ParseException e) {
            // Identifiers collected before the error are dropped; a failed result has a null
            // matcher and two empty sets.
            return new ParseResult(null, Collections.<String>emptySet(), Collections.<String>emptySet());
        }
    }

    public static Matcher matcher(ParseResult pr) {
        return pr.matcher;
    }

    public static Set<String> numberIdentifiers(ParseResult pr) {
        return pr.numberIdentifiers;
    }

    public static Set<String> stringIdentifiers(ParseResult pr) {
        return pr.stringIdentifiers;
    }

    /**
     * The operator is always one of the six that operator() returns, so default stands for ">=".
     * Java double rules apply: a NaN value makes every operator but "!=" false.
     */
    private static boolean compare(String operator, double value, double operand) {
        switch (operator) {
        case "=":
            return value == operand;
        case "!=":
            return value != operand;
        case "<":
            return value < operand;
        case "<=":
            return value <= operand;
        case ">":
            return value > operand;
        default:
            return value >= operand;
        }
    }

    /**
     * compareTo orders by UTF-16 code units, so "Z" < "a" holds.
     */
    private static boolean compare(String operator, String value, String operand) {
        int c = value.compareTo(operand);
        
        switch (operator) {
        case "=":
            return c == 0;
        case "!=":
            return c != 0;
        case "<":
            return c < 0;
        case "<=":
            return c <= 0;
        case ">":
            return c > 0;
        default:
            return c >= 0;
        }
    }

    private static class ParseException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Used for one parse only; pos never moves backward.
     */
    private static class Parser {

        private final String text;
        private int pos = 0;
        private final Set<String> numberIdentifiers = new HashSet<String>();
        private final Set<String> stringIdentifiers = new HashSet<String>();

        Parser(String text) {
            this.text = text;
        }

        /**
         * Builds a left-leaning chain, so a or b or c becomes (a or b) or c; || stops at the first
         * true operand, so later lookups are skipped.
         */
        Matcher expression() throws ParseException {
            Matcher left = conjunction();
            
            while (keyword("or")) {
                // Copied into locals the lambda can capture, since left itself is reassigned by
                // the loop.
                Matcher l = left;
                Matcher r = conjunction();
                left = context -> l.match(context) || r.match(context);
            }
            
            return left;
        }

        private Matcher conjunction() throws ParseException {
            Matcher left = negation();
            
            while (keyword("and")) {
                Matcher l = left;
                Matcher r = negation();
                left = context -> l.match(context) && r.match(context);
            }
            
            return left;
        }

        private Matcher negation() throws ParseException {
            // Recursing into negation rather than conjunction makes not bind tighter than and:
            // "not $a = 1 and $b = 2" negates only the first comparison, and "not not" also
            // parses.
            if (keyword("not")) {
                Matcher m = negation();
                return context -> !m.match(context);
            }
            
            // A parenthesis restarts at expression, so an or inside it groups before an outer and.
            if (symbol("(")) {
                Matcher m = expression();
                
                if (!symbol(")")) {
                    throw new ParseException();
                }
                
                return m;
            }
            
            return comparison();
        }

        private Matcher comparison() throws ParseException {
            String identifier = identifier();
            String operator = operator();
            skipSpace();
            
            // The first non-space character after the operator picks the kind: a double quote
            // gives a string comparison, and anything else must be a number.
            if (pos < text.length() && text.charAt(pos) == '"') {
                String operand = string();
                stringIdentifiers.add(identifier);
                return context -> context.stringValue(identifier).
                    map(value -> compare(operator, value, operand)).orElse(false);
            }
            
            double operand = number();
            // Identifiers are stored without the "$": "$x >= 2.5" adds "x" here.
            numberIdentifiers.add(identifier);
            return context -> context.numberValue(identifier).
                map(value -> compare(operator, value, operand)).orElse(false);
        }

        /**
         * The "$" may follow whitespace, but the name must come right after it: "$ a" fails with
         * pos == start. Any Unicode letter or digit counts, plus "-" and "_".
         */
        private String identifier() throws ParseException {
            if (!symbol("$")) {
                throw new ParseException();
            }
            
            int start = pos;
            
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '-'
                || text.charAt(pos) == '_')) {
                pos++;
            }
            
            if (pos == start) {
                throw new ParseException();
            }
            
            return text.substring(start, pos);
        }

        /**
         * symbol skips space before the operator but not inside it: "< =" reads "<" and then fails
         * in number on "=".
         */
        private String operator() throws ParseException {
            // two-character operators first, so "<=" is not read as "<"
            for (String operator : new String[] { "!=", "<=", ">=", "=", "<", ">" }) {
                if (symbol(operator)) {
                    return operator;
                }
            }
            
            throw new ParseException();
        }

        /**
         * Accepts forms such as "-3" and "3.25"; ".5", "3." and "+3" fail, and in "1e3" number
         * stops after "1", leaving "e3" for parse to reject as trailing text.
         */
        private double number() throws ParseException {
            int start = pos;
            
            if (pos < text.length() && text.charAt(pos) == '-') {
                pos++;
            }
            
            if (digits() == 0) {
                throw new ParseException();
            }
            
            if (pos < text.length() && text.charAt(pos) == '.') {
                pos++;
                
                if (digits() == 0) {
                    throw new ParseException();
                }
            }
            
            // The substring starts before any minus sign, so the sign is kept.
            return Double.parseDouble(text.substring(start, pos));
        }

        /**
         * Only ASCII 0 to 9 count here, unlike the wider Character test in identifier.
         */
        private int digits() {
            int start = pos;
            
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                pos++;
            }
            
            return pos - start;
        }

        /**
         * Called only when pos is on the opening quote. A backslash makes the next character
         * literal with no escape translation: a backslash before n gives the letter n, and a
         * backslash before a quote keeps the quote in the string.
         */
        private String string() throws ParseException {
            StringBuilder sb = new StringBuilder();
            pos++; // opening quote
            
            while (pos < text.length() && text.charAt(pos) != '"') {
                if (text.charAt(pos) == '\\') {
                    pos++;
                    
                    // A backslash as the last character ends the loop at the end of the text,
                    // which the check below reports as unterminated.
                    if (pos == text.length()) {
                        break;
                    }
                }
                
                sb.append(text.charAt(pos++));
            }
            
            if (pos == text.length()) {
                throw new ParseException(); // no closing quote
            }
            
            pos++; // closing quote
            return sb.toString();
        }

        /**
         * Reads the keyword if it comes next as a whole word.
         */
        private boolean keyword(String word) {
            skipSpace();
            int end = pos + word.length();
            
            // Case-sensitive and whole-word: in "$a = 1 orb" the letter after "or" rejects the
            // keyword, and "OR" is never a keyword, so both texts fail to parse.
            if (text.startsWith(word, pos) && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                pos = end;
                return true;
            }
            
            return false;
        }

        private boolean symbol(String symbol) {
            skipSpace();
            
            if (text.startsWith(symbol, pos)) {
                pos += symbol.length();
                return true;
            }
            
            return false;
        }

        /**
         * Package-private so that parse can skip trailing whitespace before its end check.
         */
        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
