package se.pelrabex.mt.rest;

import se.pelrabex.ejb.pojos.FlagLocale;

/**
 * The locale of a language as the REST services name it: the ISO language code ({@link #name()}) and, where the
 * tool's locale has one, the country code.
 */
public final class RestLocale {

    private final String language;
    private final String country;

    private RestLocale(String language, String country) {
        this.language = language;
        this.country = country;
    }

    /**
     * Maps the tool's locale name (a {@link FlagLocale} name such as FLAG_GREAT_BRITAIN) to its REST locale.
     */
    public static RestLocale fromMTLocale(String mtLocale) {
        String[] parts = FlagLocale.valueOf(mtLocale).getISOCode().split("_");
        return new RestLocale(parts[0], parts.length > 1 ? parts[1] : null);
    }

    /**
     * @return the ISO language code, e.g. "en"
     */
    public String name() {
        return language;
    }

    /**
     * @return the language and country codes, e.g. "en_GB", or the language code alone when there is no country
     */
    public String getCombinedISOCode() {
        return country == null ? language : language + "_" + country;
    }

}
