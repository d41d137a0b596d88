package se.pelrabex.mt.server;

/**
 * The store service for queries and search.
 */
public interface QueryService {

    public static enum SortColumn {
        TITLE,
        TITLE_OR_EMAIL,
        EMAIL,
        LAST_MODIFIED,
        LAST_MODIFIED_BY,
        OWNER,
        GROUP,
        REVISION
    }
}
