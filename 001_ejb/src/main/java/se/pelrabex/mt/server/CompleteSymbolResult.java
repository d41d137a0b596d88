/*
 * Immutable holder that keeps the references it is given and hands the same ones back through its
 * getters.
 */
package se.pelrabex.mt.server;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A symbol with its documents, extension documents, descriptions and plugin data.
 */
public class CompleteSymbolResult implements Serializable {

    private final ValueMap symbol;
    private final List<ValueMap> documents;
    private final List<ValueMap> extensionDocuments;
    private final List<ValueMap> descriptions;
    private final Map<String, List<ValueMap>> pluginData;

    /**
     * Stores each argument without copying or null checks, so later changes to the passed lists
     * and map show through the getters, and a null comes back as null.
     */
    public CompleteSymbolResult(ValueMap symbol, List<ValueMap> documents,
            List<ValueMap> extensionDocuments, List<ValueMap> descriptions,
            Map<String, List<ValueMap>> pluginData) {
        this.symbol = symbol;
        this.documents = documents;
        this.extensionDocuments = extensionDocuments;
        this.descriptions = descriptions;
        this.pluginData = pluginData;
    }

    public ValueMap getSymbol() {
        return symbol;
    }

    public List<ValueMap> getDocuments() {
        return documents;
    }

    public List<ValueMap> getExtensionDocuments() {
        return extensionDocuments;
    }

    public List<ValueMap> getDescriptions() {
        return descriptions;
    }

    /**
     * @return the symbol's plugin data, by plugin (data provider)
     */
    public Map<String, List<ValueMap>> getPluginData() {
        return pluginData;
    }
}
