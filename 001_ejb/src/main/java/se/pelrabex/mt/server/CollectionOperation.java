package se.pelrabex.mt.server;

import java.io.Serializable;

/**
 * An addition (1) to or a removal (-1) from a collection, e.g. the documents
 * connected to a model or symbol. The item is named by its provider and its id.
 */
public class CollectionOperation implements Serializable {

    private final int operation;
    private final String provider;
    private final String stringId;

    public CollectionOperation(int operation, String provider, String stringId) {
        this.operation = operation;
        this.provider = provider;
        this.stringId = stringId;
    }

    /**
     * @return 1 for an addition, -1 for a removal
     */
    public int getOperation() {
        return operation;
    }

    public String getProvider() {
        return provider;
    }

    public String getStringId() {
        return stringId;
    }

    /**
     * @return the id as a number, for items of the internal provider
     */
    public long getID() {
        return Long.parseLong(stringId);
    }
}
