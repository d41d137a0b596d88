/*
 * Declares the store operations on languages: headers and full data per repository, saving,
 * removal, and the id sets of entries of each kind a language holds.
 */
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Set;

/**
 * The store service for languages.
 */
public interface LanguageService {

    /**
     * Entry kinds that getEntryIDs and createEntries take to choose which id set they read or
     * fill.
     */
    public static enum EntryType {
        DESCRIPTION,
        DESCRIPTION_TYPE,
        DOCUMENT,
        DOCUMENT_TYPE,
        EDGE,
        LABEL_BOUNDS,
        LAYER_TYPE,
        LIST,
        MODEL,
        SYMBOL,
        VARIABLE
    }

    List<ValueMap> getLanguageHeaders(long repositoryID);

    List<ValueMap> getLanguages(long repositoryID);

    long saveLanguage(ValueMap vm);

    Set<Long> getEntryIDs(EntryType type, long languageID);

    void createEntries(EntryType type, long languageID, Set<Long> entryIDs);

    void removeLanguage(long languageID);
}
