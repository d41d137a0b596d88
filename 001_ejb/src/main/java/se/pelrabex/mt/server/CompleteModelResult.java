package se.pelrabex.mt.server;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A model with everything needed to show it: its edges, vertices, symbols, layers,
 * documents and plugin data.
 */
public class CompleteModelResult implements Serializable {

    private final ValueMap model;
    private final List<ValueMap> edges;
    private final List<ValueMap> vertices;
    private final List<ValueMap> symbols;
    private final List<ValueMap> layerTypes;
    private final List<ValueMap> layers;
    private final List<ValueMap> documents;
    private final Map<Long, List<ValueMap>> symbolDocuments;
    private final List<Long> extensionDocuments;
    private final Map<Long, List<Long>> symbolExtensionDocuments;
    private final Map<Long, ValueMap> extensionDocumentMap;
    private final Map<String, List<ValueMap>> pluginData;
    private final Map<Long, Map<String, List<ValueMap>>> symbolPluginData;

    public CompleteModelResult(ValueMap model, List<ValueMap> edges, List<ValueMap> vertices,
            List<ValueMap> symbols, List<ValueMap> layerTypes, List<ValueMap> layers,
            List<ValueMap> documents, Map<Long, List<ValueMap>> symbolDocuments,
            List<Long> extensionDocuments, Map<Long, List<Long>> symbolExtensionDocuments,
            Map<Long, ValueMap> extensionDocumentMap, Map<String, List<ValueMap>> pluginData,
            Map<Long, Map<String, List<ValueMap>>> symbolPluginData) {
        this.model = model;
        this.edges = edges;
        this.vertices = vertices;
        this.symbols = symbols;
        this.layerTypes = layerTypes;
        this.layers = layers;
        this.documents = documents;
        this.symbolDocuments = symbolDocuments;
        this.extensionDocuments = extensionDocuments;
        this.symbolExtensionDocuments = symbolExtensionDocuments;
        this.extensionDocumentMap = extensionDocumentMap;
        this.pluginData = pluginData;
        this.symbolPluginData = symbolPluginData;
    }

    public ValueMap getModel() {
        return model;
    }

    public List<ValueMap> getEdges() {
        return edges;
    }

    public List<ValueMap> getVertices() {
        return vertices;
    }

    public List<ValueMap> getSymbols() {
        return symbols;
    }

    public List<ValueMap> getLayerTypes() {
        return layerTypes;
    }

    public List<ValueMap> getLayers() {
        return layers;
    }

    public List<ValueMap> getDocuments() {
        return documents;
    }

    /**
     * @return the documents of each symbol in the model, by symbol id
     */
    public Map<Long, List<ValueMap>> getSymbolDocuments() {
        return symbolDocuments;
    }

    /**
     * @return the ids of the model's extension documents
     */
    public List<Long> getExtensionDocuments() {
        return extensionDocuments;
    }

    /**
     * @return the extension document ids of each symbol in the model, by symbol id
     */
    public Map<Long, List<Long>> getSymbolExtensionDocuments() {
        return symbolExtensionDocuments;
    }

    /**
     * @return the extension documents of the model and its symbols, by id
     */
    public Map<Long, ValueMap> getExtensionDocumentMap() {
        return extensionDocumentMap;
    }

    /**
     * @return the model's plugin data, by plugin (data provider)
     */
    public Map<String, List<ValueMap>> getPluginData() {
        return pluginData;
    }

    /**
     * @return the plugin data of each symbol in the model, by symbol id and plugin
     */
    public Map<Long, Map<String, List<ValueMap>>> getSymbolPluginData() {
        return symbolPluginData;
    }
}
