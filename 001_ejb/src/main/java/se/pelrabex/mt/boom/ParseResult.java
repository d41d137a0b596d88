package se.pelrabex.mt.boom;

import java.util.Set;

/**
 * The outcome of {@link BooM#parse(String)}: the matcher and the identifiers it reads, or a failed parse.
 */
public class ParseResult {

    final BooM.Matcher matcher;
    final Set<String> numberIdentifiers;
    final Set<String> stringIdentifiers;

    ParseResult(BooM.Matcher matcher, Set<String> numberIdentifiers, Set<String> stringIdentifiers) {
        this.matcher = matcher;
        this.numberIdentifiers = numberIdentifiers;
        this.stringIdentifiers = stringIdentifiers;
    }

    public boolean isParseOK() {
        return matcher != null;
    }
}
