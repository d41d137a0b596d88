package se.pelrabex.mt.server;

import java.io.Serializable;

/**
 * One operation of a bulk request. The data is a ValueMap for the SAVE_* types,
 * an id (Long) for REMOVE_EXTENSION_DOCUMENT and a map with "id" and
 * "doNotUpdateLastModified" for REMOVE_VERTEX and REMOVE_EDGE.
 */
public class BulkOperation implements Serializable {

    public static enum OpType {
        SAVE_HISTORY,
        SAVE_DOCUMENT_TYPE,
        SAVE_DOCUMENT,
        SAVE_SUBSCRIBER,
        SAVE_COLOR_SCHEME,
        SAVE_DESCRIPTION_TYPE,
        SAVE_IMAGE,
        SAVE_LIST,
        SAVE_VARIABLE,
        SAVE_SYMBOL,
        SAVE_EXTENSION_DOCUMENT,
        SAVE_MODEL,
        SAVE_VERTEX,
        SAVE_EDGE,
        SAVE_USER,
        SAVE_LAYER,
        REMOVE_EXTENSION_DOCUMENT,
        REMOVE_VERTEX,
        REMOVE_EDGE
    }

    private final OpType type;
    private final long repository;
    private final long workspace;
    private final Object data;

    public BulkOperation(OpType type, long repository, long workspace, Object data) {
        this.type = type;
        this.repository = repository;
        this.workspace = workspace;
        this.data = data;
    }

    public OpType getType() {
        return type;
    }

    public long getRepository() {
        return repository;
    }

    public long getWorkspace() {
        return workspace;
    }

    public Object getData() {
        return data;
    }
}
