package se.pelrabex.mt.server;

/**
 * The reason of a revision log entry.
 */
public enum RevisionLogType {
    LOCKED_MODEL_BY_USER,
    LOCKED_SYMBOL_BY_USER,
    LOCKED_SYMBOL_IN_MODEL,
    CHANGES_IN_REVISION,
    NEW_MODEL_BY_USER,
    NEW_MODEL_CONTAINS_SYMBOL,
    NEW_SYMBOL_BY_USER,
    NEW_MODEL_SYMBOL_RENAMED
}
