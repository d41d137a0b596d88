/*
 * Declares the store operations on symbols: unused symbol ids, snapshot symbol ids, and headers.
 */
package se.pelrabex.mt.server;

import java.util.List;

/**
 * The store service for symbols.
 */
public interface SymbolService {

    /**
     * Columns a symbol list can be sorted by.
     */
    public static enum OrderBy {
        TITLE,
        REVISION,
        LAST_MODIFIED,
        LAST_MODIFIED_BY,
        OWNER,
        GROUP
    }

    /**
     * Its name promises ids returned in sorted order.
     */
    List<Long> getUnusedSortedSymbolIDs(long repositoryID, long snapshotID, long languageID);

    List<Long> getSnapshotSymbolIDs(long snapshotID);

    List<ValueMap> getSymbolHeaders(List<Long> idList);
}
