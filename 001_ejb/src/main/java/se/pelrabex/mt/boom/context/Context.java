/*
 * Wraps two caller-supplied lookup functions so that BooM matchers can ask for a string or a
 * numeric value by identifier; each call runs the function anew.
 */
package se.pelrabex.mt.boom.context;

import java.util.Optional;
import java.util.function.Function;

/**
 * The attribute values a BooM expression is matched against, looked up by attribute-type UUID.
 */
public class Context {

    private final Function<String, Optional<String>> stringLookup;
    private final Function<String, Optional<Double>> numberLookup;

    private Context(Function<String, Optional<String>> stringLookup, Function<String, Optional<Double>> numberLookup) {
        this.stringLookup = stringLookup;
        this.numberLookup = numberLookup;
    }

    public static Context createContext(Function<String, Optional<String>> stringLookup,
        Function<String, Optional<Double>> numberLookup) {
        return new Context(stringLookup, numberLookup);
    }

    public Optional<String> stringValue(String identifier) {
        return stringLookup.apply(identifier);
    }

    /**
     * Any NumberFormatException the number lookup throws becomes an empty Optional, so BooM treats
     * the value as missing and the comparison is false; stringValue has no such guard.
     */
    public Optional<Double> numberValue(String identifier) {
        try {
            return numberLookup.apply(identifier);
        } catch (NumberFormatException e) {
            return Optional.empty(); // the value is not a number
        }
    }
}
