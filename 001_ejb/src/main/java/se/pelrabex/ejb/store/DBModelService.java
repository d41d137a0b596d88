/*
 * Reads, writes and organizes models through JPA. Query rows become ValueMap objects for callers,
 * and ValueMaps sent back are applied to ChartModelEntity rows. The read paths (getModels,
 * getModelHeaders, the UUID variants and loadCompleteModels) fetch rows, drop models the user
 * cannot read, and then run collect* helpers. Each helper adds one kind of data to the same shared
 * map of model id to ValueMap. The write paths (saveModelImpl, the breakdown methods,
 * removeModels, updateWorkflowState, and the role and subscriber setters) change managed entities
 * or run native SQL through the inherited em, update last-modified dates and may fire workflow
 * events. Edges, vertices, symbols, documents, descriptions, history and revisions are handled by
 * sibling services obtained with createService.
 */
package se.pelrabex.ejb.store;

import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.BreakDownEntity;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.EdgeEntity;
import se.pelrabex.ejb.entities.GroupEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.ModelLanguageEntity;
import se.pelrabex.ejb.entities.RepositoryAccessEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.RevisionLogEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SnapshotRemovalHistoryEntity;
import se.pelrabex.ejb.entities.SubscriberEntity;
import se.pelrabex.ejb.entities.SwimlaneModelEntity;
import se.pelrabex.ejb.entities.SwimlaneRelationEntity;
import se.pelrabex.ejb.entities.SwimlaneSettingsEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.entities.VertexEntity;
import se.pelrabex.ejb.store.event.WorkflowEvent;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.CompleteModelResult;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

import static java.lang.String.format;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

/**
 * Declares no instance fields of its own, so all state it uses is inherited. The entity manager em
 * is shared by every method, which lets a change made to a managed entity in one step be seen by
 * later queries in the same call. Native SQL text lives in the constants at the end of the class.
 */
public class DBModelService extends AbstractDBService implements ModelService {

    private static final Logger LOG = Logger.getLogger(DBModelService.class.getName());

    /**
     * The session context is passed unchanged to the AbstractDBService constructor.
     */
    public DBModelService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Returns one CompleteModelResult per readable model. Each kind of data (edges, vertices,
     * symbols, layers, documents, extension documents, plugin data) is loaded with one bulk call
     * for all models, then split by model id. Edges and symbols are taken as they are in
     * snapshotID. Vertices and layers are found by model id without a snapshot filter.
     * dataProviders are plugin UUIDs; an empty collection skips plugin data, leaving those maps
     * empty.
     */
    public List<CompleteModelResult> loadCompleteModels(List<Long> modelIDs,
                                                        long snapshotID,
                                                        Collection<String> dataProviders) {
        // model header
        Map<Long, ValueMap> models = getModels(modelIDs)
                .stream()
                .collect(toMap(vm -> vm.getLong("id"), Function.identity()));
        // getModels has already dropped ids that do not exist or are not readable, so an empty map
        // ends the work here. This also guards the repositoryID lookup further down, which reads
        // the first model in the map.
        if (models.isEmpty()) {
            return new ArrayList<>();
        }
        // Replacing the caller's ids with the map keys removes unknown, unreadable and duplicate
        // ids. It also means the results follow HashMap key order, not the order of the ids passed
        // in.
        modelIDs = new ArrayList<>(models.keySet()); // make sure we only have IDs of known models.

        // edges
        Map<Long, List<ValueMap>> edges = new HashMap<>();
        // Edge value maps are grouped by their own "modelID" entry. A model without edges gets an
        // empty list later through getOrDefault.
        List<Long> edgeIdList = getEdgeIDs(modelIDs);
        if (!edgeIdList.isEmpty()) {
            DBEdgeService edgeService = createService(DBEdgeService.class);
            edgeService.getEdgesInSnapshot(edgeIdList, snapshotID)
                    .stream()
                    .forEach(vm -> {
                        long modelId = vm.getLong("modelID");
                        edges.computeIfAbsent(modelId,
                                              key -> new ArrayList<>())
                                .add(vm);
                    });
        }

        // vertices
        Map<Long, List<ValueMap>> vertices = new HashMap<>();
        // Vertices are grouped by "modelID" like edges, but getVertices takes no snapshot id.
        List<Long> vertexIdList = getVertexIDs(modelIDs);
        if (!vertexIdList.isEmpty()) {
            DBVertexService vertexService = createService(DBVertexService.class);
            vertexService.getVertices(vertexIdList)
                    .stream()
                    .forEach(vm -> {
                        long modelId = vm.getLong("modelID");
                        vertices.computeIfAbsent(modelId,
                                                 key -> new ArrayList<>())
                                .add(vm);
                    });
        }

        // symbols
        Map<Long, ValueMap> symbols = new HashMap<>();
        // Symbols are keyed by id so each vertex can look up its symbol during assembly. A vertex
        // whose symbol is missing from the snapshot result yields a null entry in that model's
        // symbol list.
        List<Long> symbolIdList = getSymbolIDs(modelIDs);
        if (!symbolIdList.isEmpty()) {
            DBSymbolService symbolService = createService(DBSymbolService.class);
            symbolService.getSymbolsInSnapshot(symbolIdList,
                                               snapshotID)
                    .forEach(vm -> symbols.put(vm.getLong("id"),
                                               vm));
        }

        // layer types
        long repositoryID = models.values().iterator().next().getLong("repositoryID");
        Map<String, List<ValueMap>> layerTypes = new HashMap<>();
        DBLayerService layerService = createService(DBLayerService.class);
        layerService.getAllLayerTypes(repositoryID)
                .forEach(vm -> {
                    String modelType = vm.getString("modelType");
                    layerTypes.computeIfAbsent(modelType,
                                               key -> new ArrayList<>())
                            .add(vm);
                });
        // Collects the ids of every layer type just loaded. The layer step below keeps only layers
        // whose layerTypeID is in this set.
        Set<Long> layerTypeIDs = layerTypes
                .values()
                .stream()
                .flatMap(Collection::stream)
                .map(vm -> vm.getLong("id"))
                .collect(toSet());

        // layers
        Map<Long, List<ValueMap>> layers = new HashMap<>();
        // A layer whose layerTypeID is not among the loaded layer types is dropped. Layers are
        // grouped by "modelID".
        createService(DBLayerService.class).getLayersInModels(modelIDs)
                .stream()
                .forEach(vm -> {
                    long modelId = vm.getLong("modelID");
                    if (layerTypeIDs.contains(vm.getLong("layerTypeID"))) {
                        layers.computeIfAbsent(modelId,
                                               key -> new ArrayList<>())
                                .add(vm);
                    }
                });

        // documents
        DBDocumentService docService = createService(DBDocumentService.class);

        // Every model is first given an empty document list, so models without connected documents
        // still get a list. The later put replaces that list with the converted documents for
        // models that have some.
        Map<Long, List<ValueMap>> modelDocuments = new HashMap<>();
        modelIDs.forEach(modelId -> modelDocuments.put(modelId, new ArrayList<>()));
        docService.getConnectedDocumentsForModels(modelIDs)
                .entrySet()
                .stream()
                .forEach(e -> modelDocuments.put(e.getKey(),
                                                 e.getValue()
                                                         .stream()
                                                         .map(this::createDocument)
                                                         .collect(toList())));

        Map<Long, List<ValueMap>> symbolDocuments = new HashMap<>();
        // Symbols get the same treatment: an empty list first, then replaced by converted entries.
        // Documents are stored by symbol id, not by model.
        symbolIdList.forEach(symbolId -> symbolDocuments.put(symbolId, new ArrayList<>()));
        docService.getConnectedDocumentsForSymbols(symbolIdList)
                .entrySet()
                .stream()
                .forEach(e -> symbolDocuments.put(e.getKey(),
                                                  e.getValue()
                                                          .stream()
                                                          .map(this::createDocument)
                                                          .collect(toList())));

        // extension documents
        Map<Long, List<Long>> modelExtensionDocuments = docService.getExtensionDocumentIDsForModels(modelIDs);
        Map<Long, List<Long>> symbolExtensionDocuments = docService.getExtensionDocumentIDsForSymbols(symbolIdList);

        // A set is used so a document shared by several models or symbols is requested and stored
        // only once.
        Set<Long> extDocIds = new HashSet<>();
        symbolExtensionDocuments.values().stream().flatMap(Collection::stream).forEach(extDocIds::add);
        modelExtensionDocuments.values().stream().flatMap(Collection::stream).forEach(extDocIds::add);
        // extensionDocumentMap turns an id back into its document while each model is assembled.
        List<ValueMap> vmList = docService.getExtensionDocuments(new ArrayList<>(extDocIds));
        Map<Long, ValueMap> extensionDocumentMap = new HashMap<>();
        for (ValueMap vm : vmList) {
            extensionDocumentMap.put(vm.getLong("id"), vm);
        }

        // plugin data
        Map<Long, Map<String, List<ValueMap>>> modelPluginData = new HashMap<>();
        // Every requested provider gets an empty list under every model before any rows are read.
        // This keeps missing provider data as an empty list rather than an absent key, and it
        // ensures the chained get calls below find a list. The named query is restricted to the
        // same models and UUIDs, so each returned row has a seeded slot.
        if (!dataProviders.isEmpty()) {
            // Make a map of all models that the provider will have at least an empty list to fetch.
            modelIDs.forEach(modelId -> dataProviders
                    .forEach(dp -> modelPluginData.computeIfAbsent(modelId, key -> new HashMap<>())
                            .computeIfAbsent(dp, key -> new ArrayList<>())));

            // get the plugin-data ids that the providers fetches
            List<Long> ids = em.createNamedQuery("ModelService.modelPluginData")
                    .setParameter("models", modelIDs)
                    .setParameter("uuidList", dataProviders)
                    .getResultList();

            // add all the plugin data to the models
            for (ValueMap vm : createService(DBPluginDataService.class).getPluginDataByIDs(ids)) {
                String provider = vm.getString("pluginUUID");
                long modelId = vm.getLong("modelID");
                // Both get calls depend on the seeding above. A row whose modelID or pluginUUID
                // was not seeded would have no list to add to.
                modelPluginData.get(modelId).get(provider).add(vm);
            }
        }
        Map<Long, Map<String, List<ValueMap>>> symbolPluginData = new HashMap<>();
        // Symbol plugin data is skipped when there are no symbols, so the query is never run with
        // an empty idList.
        if (!dataProviders.isEmpty() && !symbolIdList.isEmpty()) {

            // Make a map of all symbols in the models that the provider will have at least an empty list to fetch.
            dataProviders.forEach(dp -> symbolIdList.forEach(symbolId ->
                                                                     symbolPluginData.computeIfAbsent(symbolId, key -> new HashMap<>())
                                                                             .computeIfAbsent(dp, key -> new ArrayList<>())));

            // get the plugin-data ids that the providers fetches
            List<Long> ids = em.createNamedQuery("SymbolService.symbolPluginData")
                    .setParameter("idList", symbolIdList)
                    .setParameter("uuidList", dataProviders)
                    .getResultList();

            // add all the plugin data to the symbols
            for (ValueMap vm : createService(DBPluginDataService.class).getPluginDataByIDs(ids)) {
                long symbolID = vm.getLong("symbolID");
                String provider = vm.getString("pluginUUID");
                // The symbol × provider pairs were seeded the same way as the model slots, so
                // every row from the filtered query finds its list.
                symbolPluginData.get(symbolID).get(provider).add(vm);
            }
        }

        // Assemble results
        return modelIDs
                .stream()
                .filter(models::containsKey)
                .map(modelId -> {
                    // Always present, because modelIDs was rebuilt from this map's keys.
                    ValueMap model = models.get(modelId);

                    List<ValueMap> edgesInModel = edges.getOrDefault(modelId, new ArrayList<>());
                    List<ValueMap> verticesInModel = vertices.getOrDefault(modelId, new ArrayList<>());
                    // Symbol ids come from the model's vertices, one per vertex. A symbol placed
                    // by two vertices therefore appears twice in symbolsInModel, while the
                    // per-symbol maps below, being keyed by id, hold it once.
                    List<Long> symbolIdsInModel = verticesInModel.stream().map(v -> v.getLong("symbolID")).collect(toList());
                    List<ValueMap> symbolsInModel = symbolIdsInModel.stream().map(symbols::get).collect(toList());
                    // Layer types are matched by the model's modelType string against the grouping
                    // built from the first model's repository.
                    List<ValueMap> layerTypesInModel = layerTypes.getOrDefault(model.getString("modelType"), new ArrayList<>());

                    List<ValueMap> layersInModel = layers.getOrDefault(modelId, new ArrayList<>());
                    List<ValueMap> documentsInModel = modelDocuments.getOrDefault(modelId, new ArrayList<>());
                    Map<Long, List<ValueMap>> documentsInSymbols = new HashMap<>();
                    // Each model receives document lists only for its own symbols, taken from the
                    // shared symbolDocuments map.
                    symbolIdsInModel.stream().forEach(symbolId -> documentsInSymbols.put(symbolId,
                                                                                         symbolDocuments.getOrDefault(symbolId, new ArrayList<>())));

                    List<Long> extensionDocumentsInModel = modelExtensionDocuments.getOrDefault(modelId, new ArrayList<>());
                    Map<Long, List<Long>> extensionDocumentsInSymbols = new HashMap<>();
                    symbolIdsInModel.stream().forEach(symbolId -> extensionDocumentsInSymbols.put(symbolId,
                                                                                                 symbolExtensionDocuments.getOrDefault(symbolId, new ArrayList<>())));

                    // Maps every extension document id referenced by the model or its symbols to
                    // its loaded ValueMap. An id that getExtensionDocuments did not return maps to
                    // null.
                    Map<Long, ValueMap> singleExtDocMap = new HashMap<>();
                    Stream.concat(extensionDocumentsInModel.stream(),
                                  extensionDocumentsInSymbols.values()
                                          .stream()
                                          .flatMap(Collection::stream))
                            .forEach(id -> singleExtDocMap.put(id, extensionDocumentMap.get(id)));

                    // Empty map when no providers were requested, because modelPluginData was then
                    // never filled.
                    Map<String, List<ValueMap>> pluginDataForModel = modelPluginData.getOrDefault(modelId, new HashMap<>());
                    Map<Long, Map<String, List<ValueMap>>> pluginDataForSymbols = new HashMap<>();
                    symbolIdsInModel.stream().forEach(symbolId -> pluginDataForSymbols.put(symbolId,
                                                                                           symbolPluginData.getOrDefault(symbolId, new HashMap<>())));

                    // Argument order must match the CompleteModelResult constructor: model data
                    // first, then documents, then extension documents, then plugin data.
                    return new CompleteModelResult(model, edgesInModel, verticesInModel,
                                                   symbolsInModel, layerTypesInModel,
                                                   layersInModel,
                                                   documentsInModel, documentsInSymbols,
                                                   extensionDocumentsInModel, extensionDocumentsInSymbols, singleExtDocMap,
                                                   pluginDataForModel, pluginDataForSymbols);
                })
                .collect(toList());
    }

    /**
     * Returns the first matching id in the order the named query yields, or null when nothing in
     * the snapshot has that reference ID.
     */
    public Long getModelByReferenceID(String referenceID, long snapshotID) {
        List<Long> result = em.createNamedQuery("ModelService.listModelsWithReferenceID")
                .setParameter("referenceID", referenceID)
                .setParameter("snapshotID", snapshotID)
                .getResultList();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Same pattern as the reference lookup, keyed on the model prefix.
     */
    public Long getModelByPrefix(String prefix, long snapshotID) {
        List<Long> result = em.createNamedQuery("ModelService.listModelsWithPrefix")
                .setParameter("prefix", prefix)
                .setParameter("snapshotID", snapshotID)
                .getResultList();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Expects at most one model per UUID in a snapshot. More than one is treated as a data error.
     * The full model is loaded through getModels, so the method also returns null when that model
     * is not readable by the current user.
     */
    public ValueMap getModelByUUID(long snapshotID, String uuid) {
        List<Long> idList = em.createNamedQuery("ModelService.modelByUuid")
                .setParameter("snapshotID", snapshotID)
                .setParameter("uuid", uuid)
                .getResultList();
        if (idList.isEmpty()) {
            return null;
        }
        if (idList.size() > 1) {
            throw new RuntimeException("Found more than one model with this UUID.");
        }
        List<ValueMap> vmList = getModels(idList);
        return vmList.isEmpty() ? null : vmList.get(0);
    }

    /**
     * Looks up one revision of a model across the whole repository history instead of within a
     * snapshot. It returns only a header map, via getModelHeaders.
     */
    public ValueMap getModelByUUIDRevision(int revision, String uuid) {
        List<Long> idList = em.createNamedQuery("ModelService.modelByUuidRev")
                .setParameter("revision", revision)
                .setParameter("uuid", uuid)
                .getResultList();
        if (idList.isEmpty()) {
            return null;
        }
        if (idList.size() > 1) {
            throw new RuntimeException("Found more than one model with this UUID.");
        }
        List<ValueMap> vmList = getModelHeaders(idList);
        return vmList.isEmpty() ? null : vmList.get(0);
    }

    /**
     * Passing null as the model type means no type filter.
     */
    public List<Long> getSortedModelIDs(long repositoryID, long snapshotID, long languageId) {
        return getSortedModelIDsByModelType(repositoryID, snapshotID, languageId, null);
    }

    /**
     * The untyped query binds named parameters, while the typed query binds positional ones in the
     * order model type, snapshot, language. Whichever list results is then filtered in place to
     * readable models, keeping the query's order.
     */
    public List<Long> getSortedModelIDsByModelType(long repositoryID,
                                                   long snapshotID,
                                                   long languageId,
                                                   String modelType) {
        List<Long> result = null;
        if (modelType == null) {
            result = em.createNamedQuery("ModelService.listSortedModelIds")
                    .setParameter("snapshotID", snapshotID)
                    .setParameter("langID", languageId)
                    .getResultList();
        } else {
            result = em.createNamedQuery("ModelService.listSortedModelIdsByModelType")
                    .setParameter(1, modelType)
                    .setParameter(2, snapshotID)
                    .setParameter(3, languageId)
                    .getResultList();
        }
        // filterReadable edits the list it is given; the same list object is returned.
        filterReadable(ChartModelEntity.class, repositoryID, result);
        return result;
    }

    /**
     * Returns ids of edges that break down into modelID within the given snapshot. The ids are
     * written into the SQL text by prepareNativeSQL as strings. Rows where fk_edge is null, which
     * are symbol breakdowns, are skipped.
     */
    public List<Long> getBreakdownsFromEdges(long modelID, long snapshotID) {
        String sql = prepareNativeSQL(SQL_EDGES_BREAKING_DOWN_TO_MODEL,
                                      "" + modelID,
                                      "" + snapshotID);
        JPQLResultSet queryResult = new JPQLResultSet(em.createNativeQuery(sql)
                                                              .getResultList());
        List<Long> result = new ArrayList<>();
        while (queryResult.nextRow()) {
            Long id = queryResult.nextLong();
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Mirror of the edge variant, reading bd.fk_symbol. Edge-only breakdown rows give null and are
     * skipped.
     */
    public List<Long> getBreakdownsFromSymbols(long modelID, long snapshotID) {
        String sql = prepareNativeSQL(SQL_SYMBOLS_BREAKING_DOWN_TO_MODEL,
                                      "" + modelID,
                        "" + snapshotID);
        JPQLResultSet queryResult = new JPQLResultSet(em.createNativeQuery(sql)
                                                              .getResultList());
        List<Long> result = new ArrayList<>();
        while (queryResult.nextRow()) {
            Long id = queryResult.nextLong();
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Finds the models one breakdown level below rootModels. The ids of the root models are read
     * in batches of 100 to collect breakdown model UUIDs from symbols and edges, and those UUIDs
     * are turned back into ids in snapshotID. With owningSubset, only owning symbol breakdowns
     * count; the edge query is the same in both cases. The result is in HashSet order and filtered
     * to readable models.
     */
    public List<Long> getBreakdownModelIDs(long repositoryID,
                                           long snapshotID,
                                           List<Long> rootModels,
                                           boolean owningSubset) {
        List<Long> startIDs = new ArrayList<>(rootModels);
        List<Long> idSubset = null;
        Set<String> uuidList = new HashSet<>();

        // The copy is consumed 100 ids at a time, so each IN list stays small and rootModels
        // itself is left unchanged.
        while ((idSubset = removeFirstNElements(startIDs, 100)).size() > 0) {
            uuidList.addAll(em.createNamedQuery(owningSubset ? "ModelService.owningBreakdownModelUuidsFromSymbols"
                            : "ModelService.breakdownModelUuidsFromSymbols")
                                    .setParameter("idList", idSubset)
                                    .getResultList());

            uuidList.addAll(em.createNamedQuery("ModelService.breakdownModelUuidsFromEdges")
                                    .setParameter("idList", idSubset)
                                    .getResultList());
        }

        Set<Long> idSet = new HashSet<>();
        List<String> uuidSubset = null;
        // The UUID set is drained the same way. ModelService.replaceFromSnapshot turns each UUID
        // into the id that UUID has in snapshotID.
        while ((uuidSubset = removeFirstNElements(uuidList, 100)).size() > 0) {
            idSet.addAll(em.createNamedQuery("ModelService.replaceFromSnapshot")
                                 .setParameter("uuidList", uuidSubset)
                                 .setParameter("snapshotID", snapshotID)
                                 .getResultList());
        }

        // Drops roots that appear as breakdowns of other roots or of themselves. Example: roots
        // [1,2] with breakdown UUIDs resolving to ids {5,1} give [5].
        idSet.removeAll(rootModels);
        List<Long> result = new ArrayList<>(idSet);
        filterReadable(ChartModelEntity.class, repositoryID, result);
        return result;
    }

    /**
     * Returns rootModels plus every model reachable through breakdowns, any number of levels deep.
     * The work is done by getSubsetImpl.
     */
    @Override
    public Set<Long> getSubset(long repositoryID,
                               long snapshotID,
                               Set<Long> rootModels,
                               boolean owningSubset) {
        Set<Long> subset = new HashSet<>();
        getSubsetImpl(repositoryID, snapshotID, rootModels, subset, owningSubset);
        return subset;
    }

    /**
     * Every model id linked to the snapshot, with no readability filter.
     */
    @Override
    public List<Long> getSnapshotModelIDs(long snapshotID) {
        return em.createNamedQuery("ModelService.listModelIds")
                .setParameter("snapshotID", snapshotID)
                .getResultList();
    }

    /**
     * Same snapshot membership as getSnapshotModelIDs, but returning UUIDs, again without a
     * readability filter.
     */
    public List<String> getSnapshotModelUUIDs(long snapshotID) {
        return em.createNamedQuery("ModelService.listModelUuids")
                .setParameter("snapshotID", snapshotID)
                .getResultList();
    }

    /**
     * Snapshot model ids of one modelType, without a readability filter.
     */
    public List<Long> getSnapshotModelIDsByModelType(long snapshotID, String modelType) {
        return em.createNamedQuery("ModelService.listModelIdsByModelType")
                .setParameter("snapshotID", snapshotID)
                .setParameter("modelType", modelType)
                .getResultList();
    }

    /**
     * Builds light header maps, not full models. All batches of 500 go into one vmMap, and the
     * readability filter, titles and parent revisions are each run once over the whole map.
     * Unreadable ids are absent from the result. sortValueMaps is given idList as the reference
     * order for the "id" key.
     */
    public List<ValueMap> getModelHeaders(List<Long> idList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty()) {
            Map<Long, ValueMap> vmMap = new HashMap<>();
            // A copy is drained so the caller's idList can still be used as the ordering reference
            // at the end.
            List<Long> copy = new ArrayList<>(idList);
            List<Long> idSubset;
            while ((idSubset = removeFirstNElements(copy, 500)).size() > 0) {
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.listModelHeaders")
                                                              .setParameter("idList", idSubset)
                                                              .getResultList());
                while (rs.nextRow()) {
                    ValueMap map = createModelHeader(rs);
                    vmMap.put(map.getLong("id"), map);
                }
            }

            // Filtering first means titles and parent revisions are queried only for models the
            // user may read. It also sets the "_editable" flag on each remaining map.
            filterReadableAndSetEditable(vmMap);
            collectModelTitles(vmMap);
            collectModelParentRevisions(vmMap);

            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    /**
     * Removes the breakdown rows that link the given edge (isEdge) or symbol to this model's UUID.
     * Because the match is on UUID, rows pointing at any revision of the model are removed. Before
     * each removal, the source object, its model (for edges) and its repository get new
     * modification stamps. An unknown modelID does nothing.
     */
    public void removeBreakdown(long modelID, long fromID, boolean isEdge) {
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        if (model != null) {
            List<BreakDownEntity> breakdowns;
            if (isEdge) {
                breakdowns = em.createNamedQuery("ModelService.edgeBreakdownsByModelUuid")
                        .setParameter("edgeID", fromID)
                        .setParameter("modelUUID", model.getUuid())
                        .getResultList();
            } else {
                breakdowns = em.createNamedQuery("ModelService.symbolBreakdownsByModelUuid")
                        .setParameter("symbolID", fromID)
                        .setParameter("modelUUID", model.getUuid())
                        .getResultList();
            }
            // historyEdited and the last-modified stamps are set on the source side of the
            // breakdown, not on the model being broken down to.
            for (BreakDownEntity bd : breakdowns) {
                if (isEdge) {
                    bd.getEdgeEntity().getModelEntity().setLastModified(new Date());
                    bd.getEdgeEntity().getModelEntity().setLastModifiedBy(getUser());
                    bd.getEdgeEntity().setHistoryEdited(true);
                    bd.getEdgeEntity().getModelEntity().getRepositoryEntity().setLastModifiedDate(new Date());
                } else {
                    bd.getSymbolEntity().setLastModified(new Date());
                    bd.getSymbolEntity().setLastModifiedBy(getUser());
                    bd.getSymbolEntity().setHistoryEdited(true);
                    bd.getSymbolEntity().getRepositoryEntity().setLastModifiedDate(new Date());
                }

                em.remove(bd);
            }
        }
    }

    /**
     * Adds a breakdown from an edge or symbol to the model unless the model already has one from
     * that same source; in that case it returns without changes. isOwning is stored on the new
     * row. The model and source must exist: em.find results are used without null checks.
     */
    public void createBreakdown(long modelID, long fromID, boolean isEdge, boolean isOwning) {
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        BreakDownEntity bd;
        if (isEdge) {
            EdgeEntity edge = em.find(EdgeEntity.class, fromID);
            // The duplicate check compares against the model's loaded breakdown collection. This
            // is why the new row is also added to that collection at the end of the method.
            for (BreakDownEntity existing : model.getBrokenDownFromEntities()) {
                if (edge.equals(existing.getEdgeEntity())) {
                    return;
                }
            }

            bd = new BreakDownEntity(model,
                                     edge,
                                     isOwning);

            edge.getModelEntity().setLastModified(new Date());
            edge.getModelEntity().setLastModifiedBy(getUser());
            edge.setHistoryEdited(true);
            edge.getModelEntity().getRepositoryEntity().setLastModifiedDate(new Date());
        } else {
            SymbolEntity symbol = em.find(SymbolEntity.class, fromID);
            for (BreakDownEntity existing : model.getBrokenDownFromEntities()) {
                if (symbol.equals(existing.getSymbolEntity())) {
                    return;
                }
            }

            bd = new BreakDownEntity(model,
                                     symbol,
                                     isOwning);

            symbol.setLastModified(new Date());
            symbol.setLastModifiedBy(getUser());
            symbol.setHistoryEdited(true);
            symbol.getRepositoryEntity().setLastModifiedDate(new Date());
        }

        // The new row is persisted before any flush. The source entity was already touched above,
        // so its modification stamps go out in the same unit of work.
        em.persist(bd);
        // Keeps the in-memory collection in step with the persisted row. A second call in the same
        // persistence context then sees the row in the duplicate check.
        model.getBrokenDownFromEntities().add(bd);
    }

    /**
     * Builds full model maps. Each batch of 500 gets its own vmMap and its own run of the collect
     * chain. The order of that chain matters: collectWorkflowRoles and collectSubscribers must
     * fill their id lists before collectReferencedEntities turns them into ValueMaps. The final
     * list follows idList order, and unreadable ids are left out.
     */
    @Override
    public List<ValueMap> getModels(List<Long> idList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!idList.isEmpty()) {
            List<Long> copy = new ArrayList<>(idList);
            List<Long> subset;
            while ((subset = removeFirstNElements(copy, 500)).size() > 0) {
                Map<Long, ValueMap> vmMap = new HashMap<>();
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.listModels")
                                                              .setParameter("idList", subset)
                                                              .getResultList());
                while (rs.nextRow()) {
                    ValueMap map = createModel(rs);
                    vmMap.put(map.getLong("id"), map);
                }

                // Runs first so every later collect step works only on readable models and can
                // rely on "repositoryID" having been read.
                filterReadableAndSetEditable(vmMap);
                collectModelTitles(vmMap);
                collectModelParentRevisions(vmMap);
                collectRevisionLog(vmMap);
                collectSwimlaneSettings(vmMap);
                collectWorkflowRoles(vmMap, "MAINTAINER", "maintainers");
                collectWorkflowRoles(vmMap, "REVIEWER", "reviewers");
                collectWorkflowRoles(vmMap, "APPROVER", "approvers");
                collectSubscribers(vmMap);
                // Reads the "maintainers", "approvers", "reviewers" and "subscribers" lists filled
                // by the calls above, and replaces the owner, creator, editor and group ids with
                // ValueMaps. Moving it earlier would leave those lists absent.
                collectReferencedEntities(vmMap);
                collectModelProperties(vmMap);
                collectDescriptions(vmMap);
                collectPluginDataInfo(vmMap);
                collectRemovalHistory(vmMap);

                // Batches are appended one after another; the single sort below restores the
                // caller's order across all of them.
                valueMaps.addAll(vmMap.values());
            }
            sortValueMaps(valueMaps, "id", idList);
        }
        return valueMaps;
    }

    /**
     * Like getModelHeaders, but selects by UUID within a snapshot in one query without batching.
     * The result is ordered to follow uuidList on the "uuid" key.
     */
    public List<ValueMap> getModelHeadersByUUID(long snapshotID, List<String> uuidList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!uuidList.isEmpty()) {
            Map<Long, ValueMap> vmMap = new HashMap<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.listModelHeadersByUuid")
                                                          .setParameter("snapshotID", snapshotID)
                                                          .setParameter("uuidList", uuidList)
                                                          .getResultList());
            while (rs.nextRow()) {
                ValueMap map = createModelHeader(rs);
                vmMap.put(map.getLong("id"), map);
            }

            filterReadableAndSetEditable(vmMap);
            collectModelTitles(vmMap);
            collectModelParentRevisions(vmMap);

            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "uuid", uuidList);
        }
        return valueMaps;
    }

    /**
     * Returns the ids of models in the snapshot whose title matches searchString in one of the
     * given languages. An empty language collection returns at once, so no query runs with an
     * empty IN list. The case-insensitive queries get a lower-cased string. Contains-mode wraps it
     * in %: "Order" becomes "%order%".
     */
    public List<Long> getModelsByName(Long snapshotID,
                                      String searchString,
                                      Collection<Long> searchedLanguageIDs,
                                      boolean exactMatch,
                                      boolean caseSensitive) {

        if (searchedLanguageIDs.isEmpty()) {
            return new ArrayList<>();
        }

        Query query;
        if (exactMatch) {
            query = em.createNamedQuery(caseSensitive ? "ModelService.modelByExactNameCS" : "ModelService.modelByExactName");
            query.setParameter("title", caseSensitive ? searchString : searchString.toLowerCase());
        } else {
            query = em.createNamedQuery(caseSensitive ? "ModelService.modelByContainNameCS" : "ModelService.modelByContainName");
            query.setParameter("criteria", "%" + (caseSensitive ? searchString : searchString.toLowerCase()) + "%");
        }
        query.setParameter("snapshotID", snapshotID);
        query.setParameter("languages", searchedLanguageIDs);

        return query.getResultList();
    }

    /**
     * UUID-based counterpart of getModels, running the same collect chain in the same order, but
     * in a single unbatched query.
     */
    public List<ValueMap> getModelsByUUID(long snapshotID, List<String> uuidList) {
        List<ValueMap> valueMaps = new ArrayList<>();
        if (!uuidList.isEmpty()) {
            Map<Long, ValueMap> vmMap = new HashMap<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.listModelsByUuid")
                                                          .setParameter("snapshotID", snapshotID)
                                                          .setParameter("uuidList", uuidList)
                                                          .getResultList());
            while (rs.nextRow()) {
                ValueMap map = createModel(rs);
                vmMap.put(map.getLong("id"), map);
            }

            filterReadableAndSetEditable(vmMap);
            collectModelTitles(vmMap);
            collectModelParentRevisions(vmMap);
            collectRevisionLog(vmMap);
            collectSwimlaneSettings(vmMap);
            collectWorkflowRoles(vmMap, "MAINTAINER", "maintainers");
            collectWorkflowRoles(vmMap, "REVIEWER", "reviewers");
            collectWorkflowRoles(vmMap, "APPROVER", "approvers");
            collectSubscribers(vmMap);
            collectReferencedEntities(vmMap);
            collectModelProperties(vmMap);
            collectDescriptions(vmMap);
            collectPluginDataInfo(vmMap);
            collectRemovalHistory(vmMap);

            valueMaps.addAll(vmMap.values());
            sortValueMaps(valueMaps, "uuid", uuidList);
        }
        return valueMaps;
    }

    /**
     * Uses the lock duration LOCK_TIME_MILLIS from the base class.
     */
    public void lockModels(Map<Long, Date> idToLastSeen) throws OutOfDateException, LockException {
        lockModelsForDuration(idToLastSeen, LOCK_TIME_MILLIS);
    }

    /**
     * Locks each model in map iteration order. A null last-seen date is treated as the epoch (new
     * Date(0)). A null id throws IllegalArgumentException, but models handled earlier in the loop
     * are already locked by then; this method does not undo them.
     */
    public void lockModelsForDuration(Map<Long, Date> idToLastSeen, long duration) throws OutOfDateException, LockException {
        for (Entry<Long, Date> entry : idToLastSeen.entrySet()) {
            // extract last seen date
            Date lastSeen = entry.getValue();
            if (lastSeen == null) {
                lastSeen = new Date(0);
            }

            Long modelID = entry.getKey();
            if (modelID == null) {
                throw new IllegalArgumentException("Cannot lock a model with null id");
            }

            lockModel(modelID,
                      lastSeen,
                      duration);
        }
    }

    /**
     * Only locks held by the current user are released; other ids, and models that no longer
     * exist, are skipped silently. The symbol locks of every vertex's symbol are cleared along
     * with the model lock.
     */
    public void releaseLocksOnModels(Set<Long> ids) {
        for (Long id : ids) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            if (model != null && getUserId().equals(model.getLockedBy())) {
                model.getVertexEntities().forEach(vertexEntity -> vertexEntity.getSymbolEntity().setLocked(null));
                model.setLockedBy(null);
                model.setLocked(null);
            }

        }
    }

    /**
     * Looks up the caller's privileges for the repository named in vm and whether the caller is an
     * admin. Passes addToSnapshot=true, so a newly created model also joins snapshotID.
     */
    public long saveModel(long snapshotID, ValueMap vm)
            throws OutOfDateException, LockException, RevisionException {
        return saveModelImpl(snapshotID, vm, getPrivileges(vm.getLong("repositoryID")), isUserAdmin(), true);
    }

    /**
     * Saves the model. If addToSnapshot is set, a newly created model is also added to the given snapshot.
     */
    public long saveModelImpl(long snapshotID,
                               ValueMap vm,
                               Privileges privileges,
                               boolean userAdmin,
                               boolean addToSnapshot)
            throws OutOfDateException, LockException, RevisionException {
        // Saves a full model map and returns the model id, which is newly assigned for a new
        // model. Header maps are refused because they lack the full set of fields. The entity type
        // name must be exactly ChartModelEntity's simple name. Null privileges mean no access to
        // the repository, for updates as well as creates.
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!ChartModelEntity.class.getSimpleName().equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a model value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        if (privileges == null) {
            throw new AccessDeniedException("User cannot create models in this repository");
        }

        // An id of 0 marks a new model. New models skip the write check, and em.find with 0 is
        // expected to find nothing, which sends the call down the create branch.
        long modelID = vm.getLong("id");
        long repositoryID = vm.getLong("repositoryID");
        boolean writable = modelID == 0 || isWritable(ChartModelEntity.class, repositoryID, modelID);
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        // A user without write access may still move the workflow state. A REVIEWER may do so
        // while the model is UNDER_REVIEW, and an APPROVER while it is UNDER_APPROVAL. In those
        // cases only the state changes; every other field in vm is ignored and the method returns
        // at once. If the requested state equals the current one, or the role does not match, the
        // call falls through to the access error below.
        if(!writable && model != null && vm.containsKey("workflowState")) {

            //
            // this support the case where a user is a REVIEWER or APPROVER for the given
            // model and is sending back the value objects with the state changed in the
            // client. The server needs to accept the state change but no other.
            //
            String oldState = model.getWorkflowState();
            String newState = vm.getString("workflowState");
            if(newState != null && !newState.equals(model.getWorkflowState())) {
                if("UNDER_REVIEW".equals(model.getWorkflowState()) &&
                        isInWorkflowRole(modelID, "REVIEWER")) {
                    setWorkflowStateAndFireEvent(model, oldState, newState);
                    return modelID;
                } else if("UNDER_APPROVAL".equals(model.getWorkflowState()) && isInWorkflowRole(modelID, "APPROVER")) {
                    setWorkflowStateAndFireEvent(model, oldState, newState);
                    return modelID;
                }
            }
        }
        // Reached for a non-writable existing model whose state change was not allowed, and for a
        // non-writable id that em.find does not resolve.
        if(!writable) {

            if(model != null) {
                throw new AccessDeniedException(format("User [%s] cannot write to the model [%s] with uuid [%s]", getUserId(), model.getDefaultTitle(), model.getUuid()));
            } else {
                throw new AccessDeniedException(format("User [%s] cannot write to this model [null?].", getUserId()));
            }
        }
        // Create branch. vm must carry "modelType" and a "languageMap" of language id to
        // {languageMapTitle, languageMapTranslated}; both are read without null checks. Each
        // language entry becomes a ModelLanguageEntity attached to the new model.
        if (model == null) {
            // new model
            String modelType = vm.getString("modelType");
            // SWIMLANE_MODEL gets the subclass so that swimlane settings can be stored further
            // down; every other type uses the plain entity with its type string.
            if (modelType.equals("SWIMLANE_MODEL")) {
                model = new SwimlaneModelEntity();
            } else {
                model = new ChartModelEntity(modelType);
            }

            model.setRepositoryEntity(em.find(RepositoryEntity.class, repositoryID));
            model.setUuid(vm.getString("uuid"));
            Map<Long, Map<String, Object>> langMap = vm.getMap("languageMap");
            for (Entry<Long, Map<String, Object>> entry : langMap.entrySet()) {
                LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
                Map<String, Object> langMapEntry = entry.getValue();
                String title = (String) langMapEntry.get("languageMapTitle");
                Boolean translated = (Boolean) langMapEntry.get("languageMapTranslated");
                ModelLanguageEntity l = new ModelLanguageEntity(title,
                                                                model,
                                                                lang);
                // languageMapTranslated is optional; when it is absent, the entity keeps its
                // default.
                if (translated != null) {
                    l.setTranslated(translated);
                }
                model.getLanguages().add(l);
            }

            // lock the new model for the current user
            model.setLocked(new Date());
            model.setLockedBy(getUserId());

            // check if model was remove at some point in this snapshot
            SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID pk = new SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID(snapshotID, model.getUuid());
            // The removal-history key is the pair (snapshot, UUID). A hit means a model with this
            // UUID was removed from this snapshot before, and it is now being created again.
            SnapshotRemovalHistoryEntity r = em.find(SnapshotRemovalHistoryEntity.class, pk);
            if (r != null) {
                // Set the last revision available in the repository as parent
                // revision to avoid identical revision numbers.
                Optional<ChartModelEntity> lastRevMaybe = em.createNamedQuery("ModelService.modelRevisions", ChartModelEntity.class)
                        .setParameter("uuid", model.getUuid())
                        .setParameter("repositoryID", repositoryID)
                        .setMaxResults(1).getResultList().stream().findFirst();

                // The first row of ModelService.modelRevisions is taken as the last revision. The
                // new model continues from it: if that row has revision 3, the new model gets
                // revision 4 and parent revision 3, and the old row becomes revision-locked.
                if (lastRevMaybe.isPresent()) {
                    ChartModelEntity lastRev = lastRevMaybe.get();
                    model.setRevision(lastRev.getRevision() + 1);
                    model.setParentRevision(lastRev.getRevision());
                    lastRev.setRevisionLocked(true);
                }
                // The history record is consumed, so a later create of the same UUID does not find
                // it again.
                em.remove(r);
            }
        } else {
            // existing model
            if (model.isRevisionLocked() && !privileges.hasPrivilege(Privileges.Privilege.EDIT_APPROVED)) {
                // A revision-locked model can be edited only by holders of EDIT_APPROVED. After
                // that check, lockModel compares the model with vm's last-seen date and may throw
                // OutOfDate or Lock exceptions.
                throw new RevisionException();
            }
            lockModel(model, vm.getLastSeenDate());
        }

        // Lets the caller supply the last-modified time. Otherwise the current time is used.
        if (vm.containsKey("overrideLastModified")) {
            model.setLastModified(vm.getDate("overrideLastModified"));
        } else {
            model.setLastModified(new Date());
        }

        // Both the model and its repository get a fresh modification stamp on every save; the
        // repository is stamped again just before returning.
        model.getRepositoryEntity().setLastModifiedDate(new Date());

        model.setHistoryEdited(true);
        // An explicit overrideCreated wins. Otherwise the creation date is set only for new
        // models, so an existing model keeps its original date.
        Date created = vm.getDate("overrideCreated");
        if (created != null) {
            model.setCreated(created);
        } else {
            if (modelID == 0) {
                model.setCreated(new Date());
            }
        }

        // "createdBy" and, below, "owner" and "lastModifiedBy" are read as nested user maps, and
        // only their "userId" is used for the lookup.
        if (vm.containsKey("createdBy")) {
            model.setCreatedBy(em.find(UserEntity.class, vm.getValueMap("createdBy").getString("userId")));
        }

        if (vm.containsKey("modelType")) {
            model.setModelType(vm.getString("modelType"));
        }

        // currentOwner is read before any change to the owner. A model with no owner, or an admin
        // caller, may have its owner replaced. The group and permissions may additionally be
        // changed by the current owner. Example: a non-admin owner can change the group but not
        // hand the model to someone else.
        UserEntity currentOwner = model.getOwner();
        if (vm.containsKey("owner") && (currentOwner == null || userAdmin)) {
            model.setOwner(em.find(UserEntity.class, vm.getValueMap("owner").getString("userId")));
        }
        // A "group" key with a null value clears the group.
        if (vm.containsKey("group") && (currentOwner == null || userAdmin || getUser().equals(currentOwner))) {
            ValueMap group = vm.getValueMap("group");
            model.setGroup(group == null ? null : em.find(GroupEntity.class, group.getLong("id")));
        }
        if (vm.containsKey("lastModifiedBy")) {
            model.setLastModifiedBy(em.find(UserEntity.class, vm.getValueMap("lastModifiedBy").getString("userId")));
        }
        if (vm.containsKey("referenceID")) {
            model.setReferenceID(vm.getString("referenceID"));
        }
        if (vm.containsKey("prefix")) {
            model.setPrefix(vm.getString("prefix"));
        }
        if (vm.containsKey("prefixLocked")) {
            model.setPrefixLocked(vm.getBoolean("prefixLocked"));
        }
        if (vm.containsKey("permissions") && (currentOwner == null || userAdmin || getUser().equals(currentOwner))) {

            model.setPermissions(vm.getInteger("permissions"));
        }
        // For a writable caller, any workflowState in vm is applied and the event helper is
        // called. For a new model the entity has no id yet, so no event fires.
        if (vm.containsKey("workflowState")) {
            String oldState = model.getWorkflowState();
            String newState = vm.getString("workflowState");
            setWorkflowStateAndFireEvent(model, oldState, newState);
        }
        if (vm.containsKey("notify")) {
            model.setNotify(vm.getBoolean("notify"));
        }

        // newModel decides whether existing property rows need to be read in the properties step.
        boolean newModel = false;
        if (modelID == 0) {
            newModel = true;
            // Persisting assigns the id that is returned and used for the snapshot row and the
            // property rows.
            em.persist(model);
            modelID = model.getId();

            // The flush writes the new model row before the native INSERT, which bypasses the
            // persistence context, adds snapshot_model with the values (snapshot, model, uuid).
            if(addToSnapshot) {
                // Put the model in the snapshot as well
                em.flush();
                new NativeQuery.Longs(em, SQL_ADD_MODEL_TO_SNAPSHOT)
                        .setParam(1, snapshotID).setParam(2, modelID).setParam(3, model.getUuid()).executeUpdate();
            }
        } else {
            // Update branch. Titles are rewritten only for languages the model already has;
            // language ids in the map that the model lacks are ignored here. A listed language
            // always gets the map's title, even when that title is null.
            if (vm.containsKey("languageMap")) {
                Map<Long, Map> langMap = vm.getMap("languageMap");

                for (ModelLanguageEntity lang : model.getLanguages()) {
                    if (langMap.containsKey(lang.getLanguageEntity().getId())) {
                        Map langMapEntry = langMap.get(lang.getLanguageEntity().getId());
                        String newTitle = (String) langMapEntry.get("languageMapTitle");
                        Boolean translated = (Boolean) langMapEntry.get("languageMapTranslated");

                        lang.setTitle(newTitle);
                        if (translated != null) {
                            lang.setTranslated(translated);
                        }
                    }
                }
            }

            // When the caller reports a type change, the model's vertices lose their layer and its
            // layers are deleted. Both are bulk JPQL statements, which bypass entities already
            // loaded in the persistence context.
            String prevType = vm.getString("previousModelType");
            String modelType = vm.getString("modelType");
            if (prevType != null && modelType != null && !prevType.equals(modelType)) {
                // reset vertex layers
                em.createQuery("UPDATE VertexEntity v SET v.layer = NULL WHERE v.modelID = " + modelID).executeUpdate();
                // remove all layers
                em.createQuery("DELETE FROM LayerEntity l WHERE l.modelID = " + modelID).executeUpdate();
            }
        }

        // Document operations
        List<CollectionOperation> docOps = vm.getList("documentOperations");
        // Document operations are delegated to the document service for this model; the symbol
        // argument is null.
        if (docOps != null && !docOps.isEmpty()) {
            DBDocumentService docService = createService(DBDocumentService.class);
            docService.saveConnectedDocuments(docOps, repositoryID, modelID, null);
        }

        // Makes the stored properties match the nested map pluginUUID → (name → value). The flush
        // lets the native queries see pending changes. Keys are "pluginUUID#name". Example: stored
        // {p#a, p#b} and incoming {p: {a: 1, c: 2}} update a, insert c, and delete b. A null
        // "properties" entry leaves the stored rows untouched.
        Map<String, Map> properties = vm.getMap("properties");
        if (properties != null) {
            Set<String> existing = new HashSet<>();
            Set<String> current = new HashSet<>();
            em.flush();
            // A new model has no stored properties, so the read is skipped and every entry becomes
            // an insert.
            if (!newModel) {
                JPQLResultSet rs = new NativeQuery.Longs(em, SQL_MODEL_PROPERTIES)
                        .setListParam(1, asList(modelID)).getResultSet();
                while (rs.nextRow()) {
                    // The first column is fk_model, which is already known and is skipped.
                    rs.nextLong();
                    existing.add(rs.nextString()
                                         + "#"
                                         + rs.nextString());
                }
            }
            for (Entry<String, Map> entry : properties.entrySet()) {
                String pluginUUID = entry.getKey();
                Map<String, String> pluginProps = entry.getValue();
                for (Entry<String, String> pluginEntry : pluginProps.entrySet()) {
                    String name = pluginEntry.getKey();
                    String value = pluginEntry.getValue();
                    String key = pluginUUID + "#" + name;
                    current.add(key);
                    if (existing.contains(key)) {
                        // Perform update
                        Query query = em.createNativeQuery(SQL_UPDATE_MODEL_PROPERTY);
                        query.setParameter(1, value);
                        query.setParameter(2, modelID);
                        query.setParameter(3, pluginUUID);
                        query.setParameter(4, name);
                        query.executeUpdate();
                    } else {
                        // Perform insert
                        Query query = em.createNativeQuery(SQL_ADD_MODEL_PROPERTY);
                        query.setParameter(1, modelID);
                        query.setParameter(2, pluginUUID);
                        query.setParameter(3, name);
                        query.setParameter(4, value);
                        query.executeUpdate();
                    }
                }
            }
            // Remove rows no longer present
            for (String key : existing) {
                // The stored key is split back into UUID and name. parts[0] and parts[1] recover
                // them only when the UUID contains no '#'.
                if (!current.contains(key)) {
                    String[] parts = key.split("#");
                    Query query = em.createNativeQuery(SQL_REMOVE_MODEL_PROPERTY);
                    query.setParameter(1, modelID);
                    query.setParameter(2, parts[0]); // pluginUUID
                    query.setParameter(3, parts[1]);
                    query.executeUpdate();
                }
            }
        }

        // descriptions
        DBDescriptionService descriptionService = createService(DBDescriptionService.class);
        // Each updated description is tagged with this model's id and saved with the caller's
        // privileges. Removed descriptions are deleted by the ids listed in "removedAttributes".
        if(vm.containsKey("updatedAttributes")) {
            Map<String, ValueMap> map = vm.getMap("updatedAttributes");
            for(ValueMap descrVM : map.values()) {
                descrVM.putLong("modelId", modelID);
                descriptionService.saveDescriptionImpl(descrVM, privileges);
            }
        }
        if(vm.containsKey("removedAttributes")) {
            descriptionService.removeDescriptions(repositoryID,
                                                  vm.getList("removedAttributes"));
        }

        // swimlane settings
        if (model instanceof SwimlaneModelEntity && vm.containsKey("swimlaneSettings")) {
            // Swimlane settings are replaced in full: every old setting entity is removed and a
            // new list is built from vm.
            SwimlaneModelEntity sl = (SwimlaneModelEntity) model;

            // remove old settings
            for (SwimlaneSettingsEntity oldSetting : sl.getSwimlaneSettings()) {
                em.remove(oldSetting);
            }
            // A fresh list replaces the old one so the removed entities are no longer referenced
            // by the model.
            sl.setSwimlaneSettings(new ArrayList<>());

            // save settings
            Map<String, Map<String, Entry<String, String>>> settings = vm.getMap("swimlaneSettings");
            // The map is setting object type → (relation object type → (edge type, direction)),
            // the same shape that collectSwimlaneSettings produces when reading.
            for (Entry<String, Map<String, Entry<String, String>>> entry : settings.entrySet()) {
                SwimlaneSettingsEntity setting = new SwimlaneSettingsEntity(entry.getKey());
                setting.setModelEntity(sl);
                sl.getSwimlaneSettings().add(setting);

                for (Entry<String, Entry<String, String>> entry2 : entry.getValue().entrySet()) {
                    // Constructor arguments are relation object type, edge type and direction,
                    // taken from the inner key and the entry's key and value.
                    SwimlaneRelationEntity relation = new SwimlaneRelationEntity(entry2.getKey(),
                                                                                 entry2.getValue().getKey(),
                                                                                 entry2.getValue().getValue());
                    relation.setSettingsEntity(setting);
                    setting.getSwimlaneRelations().add(relation);
                }
            }
        }

        // The repository is loaded by id again, so its stamp is set even when
        // model.getRepositoryEntity() is a different managed instance.
        RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
        rep.setLastModifiedDate(new Date());

        // For a new model, this is the id assigned when the model was persisted.
        return modelID;
    }

    /**
     * Moves a model from UNDER_REVIEW or UNDER_APPROVAL to another state, depending on the
     * caller's roles on that model. Moving to UNDER_REVISION or UNDER_APPROVAL sets the state,
     * fires the event and writes message to the revision log. APPROVED does not set the state
     * here: it stores notify and hands modelLastModified, objectIDsToLastModified and message to
     * DBRevisionService.lockModel. Any current state other than the two above is refused.
     */
    public void updateWorkflowState(long repositoryID,
                                    long modelID,
                                    String newState,
                                    String message,
                                    Date modelLastModified,
                                    Map<Long, Date> objectIDsToLastModified,
                                    boolean notify)
            throws LockException, OutOfDateException, RevisionException {
        LOG.info("Updating workflow state for model " + modelID + " to state " + newState);

        // An unknown id is an error instead of a silent no-op.
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        if (model == null) {
            throw new RuntimeException("Model not found for the given id");
        }

        /*
        Map<UserID, Set<WorkflowRole>>
         */
        Map<String, Set<String>> userToRoles = getWorkflowRoles(modelID);
        /*
        Set<WorkflowRole>
         */
        Set<String> currentUserRoles = userToRoles.getOrDefault(getUserId(), Collections.emptySet());
        LOG.info("Current user's roles on this model is " + currentUserRoles);

        // Role flags refer to the current user on this model only. isUserAdmin is checked
        // separately in each branch.
        boolean userIsReviewer = currentUserRoles.contains("REVIEWER");
        boolean userIsApprover = currentUserRoles.contains("APPROVER");

        // True if any user holds APPROVER on the model. Moving to UNDER_APPROVAL requires it, and
        // APPROVED without it may be reached directly from review.
        boolean modelHasApprovers = userToRoles.values()
                .stream()
                .flatMap(Set::stream)
                .anyMatch(role -> "APPROVER".equals(role));

        // Don't include revision locked objects when locking the model.
        if ("APPROVED".equals(newState)) {
            // check which objects is revision locked.
            JPQLResultSet rs = new NativeQuery.Longs(em, SQL_FILTER_LOCKED_OBJECTS)
                    .setListParam(1, objectIDsToLastModified.keySet())
                    .getResultSet();

            // Removes from the caller's own map the ids that the symbol table marks as
            // rev_locked=1; the caller sees the shortened map.
            while (rs.nextRow()) {
                objectIDsToLastModified.remove(rs.nextLong());
            }

        }

        // Characters outside the ranges accepted by isValidXML are removed before the message
        // reaches any log entry.
        message = stripInvalidXMLCharacters(message);

        // switch on a String fails with NullPointerException when the model has no workflow state.
        String currentState = model.getWorkflowState();

        // A reviewer can move the model to UNDER_REVISION, UNDER_APPROVAL or APPROVED, an approver to
        // UNDER_REVISION or APPROVED. The check is done on the roles of the current user.
        switch (currentState) {
            // Reviewers and admins only. Example: a reviewer asks for APPROVED on a model whose
            // role list has no approver; modelHasApprovers is false, so the approval goes ahead.
            case "UNDER_REVIEW": {
                if (userIsReviewer || isUserAdmin()) {
                    if ("UNDER_REVISION".equals(newState)) {
                        // reject message
                        LOG.info("Setting state " + newState);
                        setWorkflowStateAndFireEvent(model, currentState, newState);
                        em.persist(model);
                        createService(DBRevisionService.class).addLogEntryToModel(modelID, message, null);
                    } else if ("UNDER_APPROVAL".equals(newState)) {
                        // Moving on to approval needs at least one approver on the model;
                        // otherwise IllegalStateException.
                        if (modelHasApprovers) {
                            LOG.info("Setting state " + newState);
                            setWorkflowStateAndFireEvent(model, currentState, newState);
                            em.persist(model);
                            createService(DBRevisionService.class).addLogEntryToModel(modelID, message, null);
                        } else {
                            throw new IllegalStateException("Model does not have approvers.");
                        }
                    } else if ("APPROVED".equals(newState)) {
                        // lock and submit changes
                        if (!modelHasApprovers || userIsApprover || isUserAdmin()) {
                            LOG.info("Setting state APPROVED (locked)");
                            // When approvers exist, a reviewer must also be an approver or an
                            // admin to approve straight from review.
                            model.setNotify(notify);

                            em.persist(model);
                            // The filtered objectIDsToLastModified map is what is passed on.
                            createService(DBRevisionService.class).lockModel(modelID, modelLastModified, objectIDsToLastModified, message);
                        } else {
                            throw new AccessDeniedException("User is not an approver");
                        }
                    } else {
                        throw new IllegalStateException("Model cannot be updated to requested workflow state.");
                    }
                } else {
                    throw new AccessDeniedException("User is not a reviewer.");
                }
                break;
            }

            // Approvers and admins only. From here only UNDER_REVISION (a rejection with a log
            // entry) or APPROVED is accepted.
            case "UNDER_APPROVAL": {
                if (userIsApprover || isUserAdmin()) {
                    if ("UNDER_REVISION".equals(newState)) {
                        // reject message
                        LOG.info("Setting state " + newState);
                        setWorkflowStateAndFireEvent(model, currentState, newState);
                        em.persist(model);
                        createService(DBRevisionService.class).addLogEntryToModel(modelID, message, null);
                    } else if ("APPROVED".equals(newState)) {
                        // lock and submit changes
                        LOG.info("Setting state APPROVED (locked)");
                        model.setNotify(notify);

                        em.persist(model);
                        createService(DBRevisionService.class).lockModel(modelID, modelLastModified, objectIDsToLastModified, message);
                    } else {
                        throw new IllegalStateException("Model cannot be updated to requested workflow state.");
                    }
                } else {
                    throw new AccessDeniedException("User is not an approver.");
                }
                break;
            }

            default: {
                // Any other current state, such as DRAFT, cannot be changed through this method.
                throw new IllegalStateException("Model is not in correct workflow state.");
            }
        }
    }

    /**
     * Removes models from snapshotID by deleting their snapshot_model rows; the model rows stay.
     * Returns a pair: the ids actually found and removed, and the ids of new symbol revisions
     * created for revision-locked symbols those models used. Each removal also writes snapshot
     * removal history and a revision log entry.
     */
    public Entry<Collection<Long>, Collection<Long>> removeModels(long repositoryID,
                                                                  long snapshotID,
                                                                  List<Long> idList)
            throws OutOfDateException, LockException {
        // The caller's idList is filtered in place to models the user may write; ids removed here
        // are neither locked nor deleted.
        filterWritable(ChartModelEntity.class, repositoryID, idList);

        Set<Long> removedModels = new HashSet<>();
        Set<Long> updatedSymbols = new HashSet<>();
        Set<SymbolEntity> lockedSymbols = new HashSet<>();
        List<ValueMap> removalHistories = new ArrayList<>();
        for (Long id : idList) {
            ChartModelEntity model = em.find(ChartModelEntity.class,
                                             id);
            if (model != null) {
                // Locks each model using its own stored lastModified as the last-seen date before
                // removing it.
                lockModel(model, model.getLastModified());

                // removal history
                ValueMap removalVM = new ValueMap(ValueMap.Type.OTHER, "RemovalHistory");
                // Records snapshot, UUID and history path so saveModelImpl can later recognise
                // that this UUID was removed from the snapshot.
                removalVM.putLong("snapshotID", snapshotID);
                removalVM.putString("entityUUID", model.getUuid());
                removalVM.putString("path", model.getHistoryPath());
                removalHistories.add(removalVM);

                // prepare out of date symbols
                for (VertexEntity vertex : model.getVertexEntities()) {
                    // Only revision-locked symbols are collected; they get new revisions after the
                    // models are removed.
                    if (vertex.getSymbolEntity().isRevisionLocked()) {
                        lockedSymbols.add(vertex.getSymbolEntity());
                    }
                }
                removedModels.add(model.getId());
            }
        }

        // Guards against running the DELETE with an empty IN list after the write filter.
        if (!idList.isEmpty()) {
            new NativeQuery.Longs(em, SQL_REMOVE_MODELS)
                    .setParam(1, snapshotID)
                    .setListParam(2, idList)
                    .executeUpdate();

            // add log entry
            for (long id : idList) {
                // Still found after the DELETE, because only the snapshot link was removed and the
                // model row remains.
                ChartModelEntity model = em.find(ChartModelEntity.class, id);
                if (model != null) {
                    RevisionLogEntity logEntry = new RevisionLogEntity();
                    logEntry.setModel(model);
                    logEntry.setReason(RevisionLogType.CHANGES_IN_REVISION);
                    logEntry.setTimestamp(new Date());
                    logEntry.setMessage("Model with id " + id + " removed from workspace with id " + snapshotID);
                    logEntry.setUser(getUser());
                    em.persist(logEntry);
                }
            }

            // create new revisions of the revision locked symbols
            for (SymbolEntity symbol : lockedSymbols) {
                // updateSymbolRevision returns null when no new revision was made, for example
                // when another revision-locked model still uses the symbol.
                Long newRevision = updateSymbolRevision(snapshotID, symbol);
                if (newRevision != null) {
                    updatedSymbols.add(newRevision);
                }
            }
            RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
            rep.setLastModifiedDate(new Date());
        }

        // Histories for all removed models are saved in one call, after the snapshot rows are
        // gone.
        if (!removalHistories.isEmpty()) {
            createService(DBHistoryService.class).saveRemovalHistoryForSnapshots(removalHistories);
        }

        return new SimpleEntry<>(removedModels, updatedSymbols);
    }

    /**
     * Only entries whose key is "mt.documents" count, and each value is parsed as a long id; any
     * other value would fail with NumberFormatException.
     */
    public List<Long> getDocuments(long modelID, long repositoryID) {
        DBDocumentService docService = createService(DBDocumentService.class);
        return docService.getConnectedDocuments(ChartModelEntity.class, modelID)
                .stream()
                .filter(e -> e.getKey().equals("mt.documents"))
                .map(e -> Long.parseLong(e.getValue()))
                .collect(toList());
    }

    /**
     * Extension document ids connected to this model for one provider, straight from the document
     * service.
     */
    public List<Long> getExtensionDocuments(long modelID, String provider) {
        DBDocumentService docService = createService(DBDocumentService.class);
        return docService.getConnectedExtensionDocuments(ChartModelEntity.class, modelID, provider);
    }

    /**
     * Description headers connected to this model, from the description service.
     */
    public List<ValueMap> getDescriptionHeaders(long modelID) {
        DBDescriptionService descService = createService(DBDescriptionService.class);
        return descService.getConnectedDescriptionHeaders(ChartModelEntity.class, modelID);
    }

    /**
     * Full descriptions connected to this model, from the description service.
     */
    public List<ValueMap> getDescriptions(long modelID) {
        DBDescriptionService descService = createService(DBDescriptionService.class);
        return descService.getConnectedDescriptions(ChartModelEntity.class, modelID);
    }

    /**
     * Each row is (model type, count). The count is read as a Long and narrowed to int.
     */
    public Map<String, Integer> getModelCountPerModelType(long snapshotID) {
        Map<String, Integer> map = new HashMap<>();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.modelCountPerModelType")
                                                      .setParameter("snapshotID", snapshotID)
                                                      .getResultList());
        while (rs.nextRow()) {
            // A type that appears twice keeps the last count read.
            map.put(rs.nextString(), rs.nextLong().intValue());
        }

        return map;
    }

    /**
     * Every id starts as a leaf (true). Any id returned by either the vertex query or the edge
     * query becomes false. Example: ids [4,5] where only 5 appears in a result give {4: true, 5:
     * false}. An empty list returns an empty map without querying.
     */
    public Map<Long, Boolean> getLeafMap(long snapshotID, List<Long> idList) {
        Map<Long, Boolean> leafMap = new HashMap<>();
        for (Long id : idList) {
            leafMap.put(id, true);
        }
        if (!idList.isEmpty()) {
            List<Long> result = em.createNamedQuery("ModelService.leafMapVertices")
                    .setParameter("idList", idList)
                    .setParameter("snapshotID", snapshotID)
                    .getResultList();

            // The two result lists are merged so one loop can clear the leaf flags.
            result.addAll(em.createNamedQuery("ModelService.leafMapEdges")
                                  .setParameter("idList", idList)
                                  .setParameter("snapshotID", snapshotID)
                                  .getResultList());

            for (Long id : result) {
                leafMap.put(id, false);
            }
        }
        return leafMap;
    }

    /**
     * Single-id wrappers such as this one delegate to the collection forms below, which run one
     * named query over all given model ids.
     */
    public List<Long> getVertexIDs(final long modelID) {
        return getVertexIDs(Arrays.asList(modelID));
    }

    /**
     * Vertex ids of the given models.
     */
    public List<Long> getVertexIDs(final Collection<Long> modelIds) {
        return em.createNamedQuery("ModelService.vertexIds")
                .setParameter("models", modelIds)
                .getResultList();
    }

    public List<Long> getSymbolIDs(final long modelID) {
        return getSymbolIDs(Arrays.asList(modelID));
    }

    /**
     * Symbol ids of the given models, found by a named query over all of them at once.
     */
    public List<Long> getSymbolIDs(final Collection<Long> modelIds) {
        return em.createNamedQuery("ModelService.symbolIds")
                .setParameter("models", modelIds)
                .getResultList();
    }

    public List<Long> getEdgeIDs(final long modelID) {
        return getEdgeIDs(Arrays.asList(modelID));
    }

    /**
     * Edge ids of the given models, used by loadCompleteModels.
     */
    public List<Long> getEdgeIDs(final Collection<Long> modelIds) {
        return em.createNamedQuery("ModelService.edgeIds")
                .setParameter("models", modelIds)
                .getResultList();
    }

    /**
     * Turns UUIDs into the ids those models have in snapshotID and keeps only readable ones. An
     * unknown snapshot or an empty UUID list gives an empty list.
     */
    public List<Long> getModelsFromSnapshot(long snapshotID, List<String> uuidList) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        if (snapshot != null && !uuidList.isEmpty()) {
            List<Long> idList = em.createNamedQuery("ModelService.replaceFromSnapshot")
                    .setParameter("snapshotID", snapshotID)
                    .setParameter("uuidList", uuidList)
                    .getResultList();
            // Readability is checked against the repository that owns the snapshot.
            filterReadable(ChartModelEntity.class, snapshot.getRepository().getId(), idList);
            return idList;
        }

        return new ArrayList<>();
    }

    /**
     * Unlike getModelsFromSnapshot, this has no readability filter and no check for an empty list.
     */
    public List<String> getModelUUIDsFromSnapshot(long snapshotID, List<String> uuidList) {
        return em.createNamedQuery("ModelService.replaceWithUuidFromSnapshot")
                .setParameter("snapshotID", snapshotID)
                .setParameter("uuidList", uuidList)
                .getResultList();
    }

    /**
     * Returns relationship maps for edges in snapshotID that touch the given symbols. Symbol ids
     * are queried in batches of 500. Each row holds edge, from-vertex and to-vertex entities,
     * which readRelationships turns into maps with titles in languageID.
     */
    public List<Map<String, Object>> getRelationshipsInSnapshot(Collection<Long> symbolIDs,
                                                                long snapshotID, long languageID,
                                                                Collection<Long> layers) {
        if(symbolIDs.isEmpty())
            return new ArrayList<>();
        List<Object[]> edges = new ArrayList<>();
        List<Long> symbolIDsCopy = new ArrayList<>(symbolIDs);
        List<Long> idSubset;
        // Batches are appended in order before any filtering.
        while ((idSubset = removeFirstNElements(symbolIDsCopy, 500)).size() > 0) {
            List<Object[]> result = em.createNamedQuery("ModelService.relationshipsInSnapshot")
                    .setParameter("snapshotID", snapshotID)
                    .setParameter("symbols", idSubset)
                    .getResultList();
            edges.addAll(result);
        }

        // Layer filtering happens here, per vertex layer type. A null layers collection means no
        // filter.
        return readRelationships(edges, symbolIDs, languageID, layers);
    }

    /**
     * Returns relationship maps for edges in searchModelsID that touch the given symbols, queried
     * in batches of 500. For each batch, outgoing rows (incoming=false) are read first and
     * incoming rows (incoming=true) second. Each map is kept only if both vertex ends pass the
     * layer check.
     */
    public List<Map<String, Object>> getRelationshipsInModels(Collection<Long> symbolIDs,
                                                              Collection<Long> searchModelsID,
                                                              long languageID,
                                                              Collection<Long> layers) {
        if(symbolIDs.isEmpty())
            return new ArrayList<>();

        Map<Long, Long> vertexLayers = null;
        // Null or empty layers leave vertexLayers null, which makes isInLayers accept every
        // relationship.
        if(layers != null && !layers.isEmpty()) {
            vertexLayers = new HashMap<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.vertexLayersInModels")
                    .setParameter("models", searchModelsID)
                    .getResultList());
            while(rs.nextRow()) {
                // Each row is two longs: the vertex id, then the value compared against the given
                // layers.
                vertexLayers.put(rs.nextLong(), rs.nextLong());
            }
        }

        List<Map<String, Object>> result = new ArrayList<>();
        List<Long> symbolIDsCopy = new ArrayList<>(symbolIDs);
        List<Long> idSubset;
        while ((idSubset = removeFirstNElements(symbolIDsCopy, 500)).size() > 0) {
            JPQLResultSet rs = new JPQLResultSet(em
                    .createNamedQuery("ModelService.relationshipsFromInModels")
                    .setParameter("models", searchModelsID)
                    .setParameter("symbols", idSubset)
                    .setParameter("lang", languageID)
                    .getResultList());
            while(rs.nextRow()) {
                // Outgoing query: the row is read with incoming=false.
                Map<String, Object> rel = readRelationship(rs, false);
                if(isInLayers(rel, vertexLayers, layers))
                    result.add(rel);
            }

            // Incoming query: the same columns, read with incoming=true.
            rs = new JPQLResultSet(em.createNamedQuery("ModelService.relationshipsToInModels")
                    .setParameter("models", searchModelsID)
                    .setParameter("symbols", idSubset)
                    .setParameter("lang", languageID)
                    .getResultList());
            while(rs.nextRow()) {
                Map<String, Object> rel = readRelationship(rs, true);
                if(isInLayers(rel, vertexLayers, layers))
                    result.add(rel);
            }
        }

        return result;
    }

    /**
     * Groups model references for the current user's dashboard by bucket name. In LITE_STANDALONE
     * every model in each of the user's repositories goes under EDITABLE. Other modes fill DRAFT,
     * NEW and one bucket per role and state: MAINTAINER with EDITABLE or UNDER_REVISION, REVIEWER
     * with UNDER_REVIEW, APPROVER with UNDER_APPROVAL. Every reference then gets
     * "durationSinceStatusChange".
     */
    public Map<String, List<ValueMap>> getDashboardModels(String clientMode) {
        Map<String, List<ValueMap>> result = new HashMap<>();
        UserEntity user = getUser();
        if("LITE_STANDALONE".equals(clientMode)) {
            // find all models in the user's repositories
            for(RepositoryAccessEntity priv : user.getRepositories()) {
                RepositoryEntity repo = priv.getRepositoryEntity();
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.repositoryMaintenance")
                        .setParameter("repositoryID", repo.getId())
                        .setParameter("removedUUID", "removed")
                        .getResultList());
                // computeIfAbsent lets references from several repositories accumulate in the same
                // EDITABLE list.
                result.computeIfAbsent("EDITABLE", key -> new ArrayList<>()).addAll(createModelReferences(rs));
            }
        }
        else {
            // Drafts
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.dashboardDrafts")
                    .setParameter("state", "DRAFT")
                    .setParameter("createdByID", getUserId())
                    .getResultList());
            // DRAFT lists only models the current user created in that state.
            result.put("DRAFT", createModelReferences(rs));
            // MODELING_TOOL sees all new models regardless of creator; other modes see only the
            // new models this user created.
            if("MODELING_TOOL".equals(clientMode)) {
                // All new models
                rs = new JPQLResultSet(em.createNamedQuery("ModelService.dashboardAllNew")
                        .setParameter("removedUUID", "removed")
                        .getResultList());
                result.put("NEW", createModelReferences(rs));
            }
            else {
                rs = new JPQLResultSet(em.createNamedQuery("ModelService.dashboardDrafts")
                        .setParameter("state", "NEW")
                        .setParameter("createdByID", getUserId())
                        .getResultList());
                result.put("NEW", createModelReferences(rs));
            }
            // The role+state query takes positional parameters: user, workflow role, state, and
            // the "removed" marker.
            rs = new JPQLResultSet(em.createNamedQuery("ModelService.dashboardByRoleAndState")
                    .setParameter(1, getUserId())
                    .setParameter(2, "MAINTAINER")
                    .setParameter(3, "EDITABLE")
                    .setParameter(4, "removed")
                    .getResultList());
            result.put("EDITABLE", createModelReferences(rs));
            rs = new JPQLResultSet(em.createNamedQuery("ModelService.dashboardByRoleAndState")
                    .setParameter(1, getUserId())
                    .setParameter(2, "MAINTAINER")
                    .setParameter(3, "UNDER_REVISION")
                    .setParameter(4, "removed")
                    .getResultList());
            result.put("UNDER_REVISION", createModelReferences(rs));
            rs = new JPQLResultSet(em.createNamedQuery("ModelService.dashboardByRoleAndState")
                    .setParameter(1, getUserId())
                    .setParameter(2, "REVIEWER")
                    .setParameter(3, "UNDER_REVIEW")
                    .setParameter(4, "removed")
                    .getResultList());
            result.put("UNDER_REVIEW", createModelReferences(rs));
            rs = new JPQLResultSet(em.createNamedQuery("ModelService.dashboardByRoleAndState")
                    .setParameter(1, getUserId())
                    .setParameter(2, "APPROVER")
                    .setParameter(3, "UNDER_APPROVAL")
                    .setParameter(4, "removed")
                    .getResultList());
            result.put("UNDER_APPROVAL", createModelReferences(rs));
        }
        // Collects ids across all buckets; a model that appears in several buckets is listed more
        // than once.
        List<Long> modelIDs = new ArrayList<>();
        for(List<ValueMap> vms : result.values()) {
            for(ValueMap vm : vms)
                modelIDs.add(vm.getLong("id"));

        }
        Map<Long, Long> statusChangeDurationMap = createService(DBRevisionService.class)
                .getTimeSinceWorkflowStatusChange(modelIDs);
        // Add the time duration of the last status change
        for(List<ValueMap> vms : result.values()) {
            for(ValueMap vm : vms) {
                Long modelID = vm.getLong("id");
                Long duration = statusChangeDurationMap.get(modelID);
                // A model missing from the duration map gets a null duration.
                vm.putLong("durationSinceStatusChange", duration);
            }
        }

        return result;
    }

    /**
     * Lists references to models where the current user holds role, each with its time since the
     * last status change. The role must be one of the three names in exact upper case; any other
     * value throws.
     */
    public List<ValueMap> getModelsByWorkflowRole(String role) {
        if(!asList("MAINTAINER", "REVIEWER", "APPROVER").contains(role)) {
            throw new IllegalArgumentException("Invalide workflow role: " + role);
        }
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.modelsByWorkflowRole")
                .setParameter(1, getUserId())
                .setParameter(2, role)
                .setParameter(3, "removed")
                .getResultList());
        // createModelReferences also drops models the user may not read.
        List<ValueMap> models = createModelReferences(rs);
        List<Long> modelIDs = new ArrayList<>();
        for(ValueMap vm : models) {
            modelIDs.add(vm.getLong("id"));
        }
        Map<Long, Long> statusChangeDurationMap = createService(DBRevisionService.class)
                .getTimeSinceWorkflowStatusChange(modelIDs);
        // Add the time duration of the last status change
        for(ValueMap vm : models) {
            Long modelID = vm.getLong("id");
            Long duration = statusChangeDurationMap.get(modelID);
            vm.putLong("durationSinceStatusChange", duration);
        }

        return models;
    }

    /**
     * Returns user references (id, names, global id) for the users holding role on modelID.
     */
    public List<ValueMap> getUsersByWorkflowRole(long modelID, String role) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.workflowUsersByModelID")
                .setParameter(1, modelID)
                .setParameter(2, role)
                .getResultList());
        return createUserReference(rs);
    }

    /**
     * Replaces, for each model id key, the full set of users holding role. Existing rows for that
     * role are deleted, then one row is inserted per user id. The check accepts the role in any
     * letter case, while the role string is stored exactly as passed. Unknown model ids are
     * skipped.
     */
    public void setWorkflowRoles(Map<Long, Set<String>> userMap, String role) {
        if(!asList("MAINTAINER", "REVIEWER", "APPROVER").contains(role.toUpperCase())) {
            throw new IllegalArgumentException("Invalid workflow role: " + role);
        }
        for(Map.Entry<Long, Set<String>> entry : userMap.entrySet()) {
            ChartModelEntity model = em.find(ChartModelEntity.class, entry.getKey());
            if(model != null) {
                // Flushes pending entity changes before the native DELETE and INSERTs run outside
                // the persistence context.
                em.flush();
                Query query = em.createNativeQuery(SQL_REMOVE_WORKFLOW_ROLES);
                query.setParameter(1, model.getId());
                query.setParameter(2, role);
                query.executeUpdate();
                for(String userID : entry.getValue()) {
                    query = em.createNativeQuery(SQL_ADD_WORKFLOW_ROLE);
                    query.setParameter(1, model.getId());
                    query.setParameter(2, userID);
                    query.setParameter(3, role);
                    query.executeUpdate();
                }
            }
        }
    }

    /**
     * For each model id, replaces the subscribers of every revision that shares the model's UUID
     * and repository with the listed subscribers. Subscriber ids that do not resolve are dropped.
     * Unknown model ids are skipped.
     */
    public void setSubscribers(final Map<Long, Set<Long>> subscriberMap) {
        for (final Map.Entry<Long, Set<Long>> entry : subscriberMap.entrySet()) {
            final ChartModelEntity model = em.find(ChartModelEntity.class, entry.getKey());
            if (model != null) {
                // Load subscribers
                final List<SubscriberEntity> subscribers = entry.getValue()
                        .stream()
                        .map(id -> em.find(SubscriberEntity.class, id))
                        .filter(s -> s != null)
                        .collect(toList());

                // Assign them to models
                final List<ChartModelEntity> revisions = em.createNamedQuery("ModelService.modelRevisions")
                        .setParameter("uuid", model.getUuid())
                        .setParameter("repositoryID", model.getRepositoryEntity().getId())
                        .getResultList();
                // All revisions receive the same list instance.
                revisions.forEach(m -> m.setSubscribers(subscribers));
            }
        }
    }

    /**
     * For each subscriber id, makes its subscriptions within repositoryId equal the given model
     * set; models in other repositories are left alone. Both sides of the link are updated. Each
     * changed model's subscriber collection is then copied to all of its revisions. Example:
     * current {1,2} and new {2,3} add 3 and remove 1. Returns, for each changed model, the emails
     * of its subscribers.
     */
    public Map<Long, Set<String>> updateSubscriptions(final long repositoryId, final Map<Long, Set<Long>> subscriptions) {
        final Collection<ChartModelEntity> updatedModels = new HashSet<>();
        for (final Map.Entry<Long, Set<Long>> entry : subscriptions.entrySet()) {
            final SubscriberEntity subscriber = em.find(SubscriberEntity.class, entry.getKey());
            if (subscriber != null) {
                // Only the subscriber's models in this repository take part in the diff.
                final Set<Long> currentModelsInRepo = subscriber.getModels()
                        .stream()
                        .filter(model -> model.getRepositoryEntity().getId() == repositoryId)
                        .map(ChartModelEntity::getId)
                        .collect(toSet());
                final Set<Long> newModelsInRepo = entry.getValue();

                for (final long modelId : newModelsInRepo) {
                    if (!currentModelsInRepo.contains(modelId)) {
                        final ChartModelEntity model = em.find(ChartModelEntity.class, modelId);
                        // New model ids must resolve, since the result of em.find is used
                        // directly. Models from another repository are ignored.
                        if (model.getRepositoryEntity().getId() == repositoryId) {
                            model.getSubscribers().add(subscriber);
                            subscriber.getModels().add(model);
                            updatedModels.add(model);
                        }
                    }
                }

                for (final long modelId : currentModelsInRepo) {
                    if (!newModelsInRepo.contains(modelId)) {
                        final ChartModelEntity model = em.find(ChartModelEntity.class, modelId);
                        if (model.getRepositoryEntity().getId() == repositoryId) {
                            model.getSubscribers().remove(subscriber);
                            subscriber.getModels().remove(model);
                            updatedModels.add(model);
                        }
                    }
                }
            }
        }

        // Assign subscribers to all revisions
        for (final ChartModelEntity model : updatedModels) {
            // The collection as it stands after every subscriber above has been processed.
            final Collection<SubscriberEntity> subscribers = model.getSubscribers();
            final List<ChartModelEntity> revisions = em.createNamedQuery("ModelService.modelRevisions")
                    .setParameter("uuid", model.getUuid())
                    .setParameter("repositoryID", model.getRepositoryEntity().getId())
                    .getResultList();
            revisions.forEach(m -> m.setSubscribers(subscribers));
        }

        // Keyed by the ids of the models touched; the emails are the subscribers' email values.
        return updatedModels.stream()
                .collect(Collectors.toMap(ChartModelEntity::getId,
                                          m -> m.getSubscribers().stream()
                                                  .map(SubscriberEntity::getEmail)
                                                  .collect(Collectors.toSet())));
    }

    /**
     * Saves the vertices first, then the edges, so edges can refer to vertices created in the same
     * call. Returns the vertex service's result entries, keyed by vertex id, and the saved edge
     * ids.
     */
    public Map.Entry<List<Map.Entry<Long, Boolean>>, List<Long>> saveVerticesAndEdgesInTransaction(List<ValueMap> vertexMaps,
                                                                                                   List<ValueMap> edgeMaps,
                                                                                                   long snapshotID)
            throws LockException, OutOfDateException, RevisionException {
        List<Map.Entry<Long, Boolean>> vertexResult = createService(DBVertexService.class).saveVertices(vertexMaps, snapshotID);
        List<Long> edgeResult = new ArrayList<>();
        if(edgeMaps != null && !edgeMaps.isEmpty()) {
            // Update edge maps with vertex ids (UUIDs in value maps are considered authoritative).
            // In case we have multiple vertices with the same UUID we will select the first one.
            Map<String, VertexEntity> vertexMap = vertexResult.stream()
                    .map(e -> em.find(VertexEntity.class, e.getKey()))
                    .collect(toMap(v -> v.getUuid(), v -> v, (v1, v2) -> v1));
            // When an edge's from/to UUID matches a saved vertex, that vertex's id overwrites any
            // id already in the map.
            for(ValueMap vm : edgeMaps) {
                String uuid = vm.getString("fromVertexUUID");
                if(vertexMap.containsKey(uuid)) {
                    vm.putLong("fromVertexID", vertexMap.get(uuid).getId());
                }
                uuid = vm.getString("toVertexUUID");
                if(vertexMap.containsKey(uuid)) {
                    vm.putLong("toVertexID", vertexMap.get(uuid).getId());
                }
                // fromVertexID must resolve to a vertex, because the edge's "modelID" is taken
                // from that vertex's model.
                long fromId = vm.getLong("fromVertexID");
                VertexEntity from = em.find(VertexEntity.class, fromId);
                vm.putLong("modelID", from.getModelEntity().getId());
            }
            edgeResult = createService(DBEdgeService.class).saveEdges(snapshotID, edgeMaps);
        }

        return new SimpleEntry<>(vertexResult, edgeResult);
    }

    /**
     * Public wrapper around the inherited filter; the caller's list is edited in place.
     */
    @Override
    public void filterReadableModels(long repositoryID, List<Long> modelIDs) {
        filterReadable(ChartModelEntity.class, repositoryID, modelIDs);
    }

    /**
     * Maps each user id to the set of workflow roles that user holds on the model; one user may
     * hold several roles. The model id is written into the SQL text by prepareNativeSQL.
     */
    private Map<String, Set<String>> getWorkflowRoles(long modelID) {
        Map<String, Set<String>> userIdToRoles = new HashMap<>();
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(prepareNativeSQL(SQL_MODEL_WORKFLOW_ROLES,
                                                                                   String.valueOf(modelID)))
                                                     .getResultList());
        while(rs.nextRow()) {
            String userID = rs.nextString();
            String workflowRole = rs.nextString();
            userIdToRoles.computeIfAbsent(userID, key -> new HashSet<>()).add(workflowRole);
        }
        return userIdToRoles;
    }

    /**
     * Always sets the new state on the entity. An event is fired only once the model has an id, so
     * a model being created stays silent. The event carries the maintainers, approvers and
     * reviewers as userId → global id, the creator pair, the acting user and clientCall. The model
     * must have a createdBy user.
     */
    private void setWorkflowStateAndFireEvent(ChartModelEntity model, String oldState, String newState) {
        model.setWorkflowState(newState);
        if(model.getId() != 0) {
            Map<String, String> as = getUserReferencesForWorkflow(model.getId(), "APPROVER");
            Map<String, String> rs = getUserReferencesForWorkflow(model.getId(), "REVIEWER");
            Map<String, String> ms = getUserReferencesForWorkflow(model.getId(), "MAINTAINER");
            Map.Entry<String, String> creator = new AbstractMap.SimpleEntry<>(model.getCreatedBy().getUserId(),
                                                                              model.getCreatedBy().getGlobalID());
            RepositoryEntity repositoryEntity = model.getRepositoryEntity();
            eventProvider.getEvent(WorkflowEvent.class)
                    .fire(new WorkflowEvent(WorkflowEvent.RepositoryInfo.newRepositoryInfo(repositoryEntity.getName(), repositoryEntity.getId()),
                                            WorkflowEvent.ModelInfo.newModelInfo(model.getDefaultTitle(), model.getId(), model.getUuid()), oldState, newState,
                                            ms, as, rs, creator, getUserId(), clientCall));
        }
    }

    /**
     * True when the current user's id is among the users holding role on the model.
     */
    private boolean isInWorkflowRole(long modelId, String role) {
        return getUsersByWorkflowRole(modelId, role).stream()
                .map(vm -> vm.getString("userId"))
                .anyMatch(userName -> userName.equals(getUserId()));
    }

    /**
     * Builds the userId → global id map used in workflow events.
     */
    private Map<String, String> getUserReferencesForWorkflow(long modelID, String role) {
        Map<String, String> result = new HashMap<>();
        List<ValueMap> revs = getUsersByWorkflowRole(modelID, role);
        for(ValueMap revVM : revs) {
            result.put(revVM.getString("userId"), revVM.getString("globally_unique_user_identifier"));
        }
        return result;
    }

    /**
     * Column order from workflowUsersByModelID is user id, first name, last name, global id.
     */
    private List<ValueMap> createUserReference(JPQLResultSet resultSet) {
        List<ValueMap> users = new ArrayList<>();
        while (resultSet.nextRow()) {
            ValueMap vm = new ValueMap(ValueMap.Type.FULL, "UserReference");
            vm.putString("userId", resultSet.nextString());
            vm.putString("firstName", resultSet.nextString());
            vm.putString("lastName", resultSet.nextString());
            vm.putString("globally_unique_user_identifier", resultSet.nextString());
            users.add(vm);
        }
        return users;
    }

    /**
     * Creates a new revision of a revision-locked symbol and returns the new symbol id. It does
     * nothing if any model in the snapshot that contains the symbol is revision-locked. Returns
     * null when no revision is made, including when the revision service throws LockException or
     * OutOfDateException, which are logged as warnings.
     */
    private Long updateSymbolRevision(long workspaceId, SymbolEntity symbolEntity) {
        if (symbolEntity.isRevisionLocked()) {
            boolean canCreateNew = true;

            // a new revision of the symbol is only created if none of the models
            // in the snapshot that contain it is revision locked
            SnapshotEntity snapshot = em.find(SnapshotEntity.class,
                                              workspaceId);
            // With an unknown snapshot, no models are checked and canCreateNew stays true.
            if (snapshot != null) {
                // Only the keys of the participation map are used, as model ids.
                Map<Long, Boolean> models = createService(DBSymbolService.class).getParticipatesIn(symbolEntity.getId(),
                                                                                                   snapshot.getRepository().getId(),
                                                                                                   snapshot.getId());
                for (long id : models.keySet()) {
                    ChartModelEntity model = em.find(ChartModelEntity.class,
                                                     id);

                    if (model != null && model.isRevisionLocked()) {
                        canCreateNew = false;
                        break;
                    }
                }
            }

            if (canCreateNew) {
                try {
                    Map<String, Collection<Long>> result = createService(DBRevisionService.class)
                            .newSymbol(workspaceId,
                                       symbolEntity.getId(),
                                       symbolEntity.getLastModified(),
                                       "Automatically created.");
                    // The new symbol id is the first id under "SymbolEntity" in the revision
                    // service's result.
                    Collection<Long> ids = result.get("SymbolEntity");
                    if (ids.isEmpty()) {
                        return null;
                    }
                    return ids.iterator().next();
                } catch (LockException | OutOfDateException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                }
            }
        }

        return null;
    }

    /**
     * Maps the stored state name MAINTENANCE to the name EDITABLE; every other name passes through
     * unchanged.
     */
    private String convertStateName(String dbName) {
        if("MAINTENANCE".equals(dbName)) {
            dbName = "EDITABLE";
        }
        return dbName;
    }

    /**
     * Reads model references row by row. The column order is model id, repository id, repository
     * title, workspace id, workspace title, type, state, title, uuid, created, prefix, revision.
     * Ids are grouped per repository so readability can be checked per repository. Example:
     * repository 7 with ids [10,11] filtered to [10] drops model 11 from the result.
     */
    private List<ValueMap> createModelReferences(JPQLResultSet rs) {
        List<ValueMap> result = new ArrayList<>();
        Map<Long, List<Long>> idsPerRepository = new HashMap<>();
        while (rs.nextRow()) {
            ValueMap vm = new ValueMap(ValueMap.Type.FULL, "ModelReference");
            long modelId = rs.nextLong();
            long repoId = rs.nextLong();
            idsPerRepository.computeIfAbsent(repoId, id -> new ArrayList<>()).add(modelId);
            vm.putLong("id", modelId);
            vm.putLong("repositoryID", repoId);
            vm.putString("repositoryTitle", rs.nextString());
            vm.putLong("workspaceID", rs.nextLong());
            vm.putString("workspaceTitle", rs.nextString());
            vm.putString("modelType", rs.nextString());
            vm.putString("workflowState", convertStateName(rs.nextString()));
            vm.putString("title", rs.nextString());
            vm.putString("uuid", rs.nextString());
            vm.putDate("created", rs.nextDate());
            vm.putString("prefix", rs.nextString());
            // revision in db starts at 0, but UI expects it to start at 1
            vm.putInteger("revision", rs.nextInteger() + 1);
            result.add(vm);
        }
        // filterReadable edits each per-repository list in place; the filter below reads those
        // edited lists.
        idsPerRepository.entrySet().stream().forEach(entry -> filterReadable(ChartModelEntity.class, entry.getKey(), entry.getValue()));
        return result.stream().filter(vm -> {
            long id = vm.getLong("id");
            long repoId = vm.getLong("repositoryID");
            return idsPerRepository.get(repoId).contains(id);
        }).collect(toList());
    }

    /**
     * Columns must come in the listed order: edge type, from vertex, from symbol, to vertex, to
     * symbol, then the to-symbol's type, variant, title and prefix.
     */
    private Map<String, Object> readRelationship(JPQLResultSet row, boolean incoming) {
        Map<String, Object> map = new HashMap<>();
        map.put("incoming", incoming);
        map.put("edge-type", row.nextString());
        map.put("from-vertex-id", row.nextLong());
        map.put("from-symbol-id", row.nextLong());
        map.put("to-vertex-id", row.nextLong());
        map.put("to-symbol-id", row.nextLong());
        map.put("to-symbol-type", row.nextString());
        map.put("to-symbol-variant", row.nextString());
        map.put("to-symbol-title", row.nextString());
        map.put("to-symbol-prefix", row.nextString());
        return map;
    }

    /**
     * One edge row can yield up to two maps. There is an outgoing map when the from-symbol was
     * requested, and an incoming map when the to-symbol was requested; an edge between two
     * requested symbols gives both. In the incoming map, "from-symbol-id" is the requested symbol
     * and the "to-" keys describe the other end. Unlike readRelationship, vertex ids are not
     * included.
     */
    private List<Map<String, Object>> readRelationships(List<Object[]> edges, Collection<Long> symbolIDs,
                                                        long languageID, Collection<Long> layers) {
        LanguageEntity language = em.find(LanguageEntity.class, languageID);

        // Turns symbolIDs into a set for quick membership tests in the loop.
        Set<Long> includedSymbols = new HashSet<>(symbolIDs);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object[] row : edges) {
            // create a map based on the relationship information
            EdgeEntity edge = (EdgeEntity) row[0];
            VertexEntity fromVertex = (VertexEntity) row[1];
            VertexEntity toVertex = (VertexEntity) row[2];

            // Both ends must pass the layer check before either map is built.
            if(isInLayers(fromVertex, layers) && isInLayers(toVertex, layers)) {
                if (includedSymbols.contains(fromVertex.getSymbolEntity().getId())) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("from-symbol-id", fromVertex.getSymbolEntity().getId());
                    map.put("incoming", false);
                    map.put("edge-type", edge.getEdgeType());
                    map.put("to-symbol-id", toVertex.getSymbolEntity().getId());
                    map.put("to-symbol-type", toVertex.getSymbolEntity().getObjectType());
                    map.put("to-symbol-variant", toVertex.getSymbolEntity().getAlternativeSymbol());
                    map.put("to-symbol-title", toVertex.getSymbolEntity().getTitle(language));
                    map.put("to-symbol-prefix", toVertex.getSymbolEntity().getPrefix());
                    result.add(map);
                }
                if (includedSymbols.contains(toVertex.getSymbolEntity().getId())) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("from-symbol-id", toVertex.getSymbolEntity().getId());
                    map.put("incoming", true);
                    map.put("edge-type", edge.getEdgeType());
                    map.put("to-symbol-id", fromVertex.getSymbolEntity().getId());
                    map.put("to-symbol-type", fromVertex.getSymbolEntity().getObjectType());
                    map.put("to-symbol-variant", fromVertex.getSymbolEntity().getAlternativeSymbol());
                    map.put("to-symbol-title", fromVertex.getSymbolEntity().getTitle(language));
                    map.put("to-symbol-prefix", fromVertex.getSymbolEntity().getPrefix());
                    result.add(map);
                }
            }
        }
        return result;
    }

    /**
     * A relationship passes when each end vertex passes. A vertex passes when there is no layer
     * map, when it is missing from the map, or when its mapped value is in includedLayers.
     */
    private boolean isInLayers(Map<String, Object> rel, Map<Long, Long> vertexLayers, Collection<Long> includedLayers) {
        Long fromId = (Long) rel.get("from-vertex-id");
        boolean fromOk = vertexLayers == null
                || !vertexLayers.containsKey(fromId)
                || includedLayers.contains(vertexLayers.get(fromId));

        Long toId = (Long) rel.get("to-vertex-id");
        boolean toOK = vertexLayers == null
                || !vertexLayers.containsKey(toId)
                || includedLayers.contains(vertexLayers.get(toId));

        return fromOk && toOK;
    }

    /**
     * Passes when there is no layer filter or the vertex has no layer; otherwise the vertex's
     * layer type id must be in layers. An empty non-null collection therefore rejects every vertex
     * that has a layer.
     */
    private boolean isInLayers(VertexEntity vertex, Collection<Long> layers) {
        if(layers == null || vertex.getLayer() == null) {
            return true;
        }
        else {
            return layers.contains(vertex.getLayer()
                                           .getLayerType()
                                           .getId());
        }
    }

    /**
     * Recurses one breakdown level per call. Each call adds the current frontier to subset, finds
     * its breakdowns, and removes ids already seen. Because seen ids are removed, the recursion
     * ends even when breakdowns form a cycle. Example: roots {1}, where 1 breaks down to 2 and 2
     * to 1 and 3, give {1,2,3} after three calls.
     */
    private void getSubsetImpl(long repositoryID, long snapshotID, Set<Long> newModels, Set<Long> subset, boolean owningSubset) {
        if (!newModels.isEmpty()) {
            // Handle the new ones
            subset.addAll(newModels);
            // Breakdowns are already limited to readable models by getBreakdownModelIDs.
            newModels = new HashSet<>(getBreakdownModelIDs(repositoryID, snapshotID, new ArrayList<>(newModels), owningSubset));
            newModels.removeAll(subset);
            // Handle new nested models
            getSubsetImpl(repositoryID, snapshotID, newModels, subset, owningSubset);
        }
    }

    /**
     * The entry key becomes "documentSource" and the entry value, still a string, becomes "id".
     */
    private ValueMap createDocument(Map.Entry<String, String> entry) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "Document");
        vm.putString("documentSource", entry.getKey());
        vm.putString("id", entry.getValue());
        return vm;
    }

    /**
     * Reads one header row; the read order must match the columns of the header queries. Owner and
     * last editor arrive as first and last names and are stored joined by one space. The last-seen
     * date is stored with setLastSeenDate, not as a map entry.
     */
    private ValueMap createModelHeader(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, "ChartModelEntity");
        long modelID = rs.nextLong();
        map.putLong("id", modelID);
        map.putString("uuid", rs.nextString());
        map.putString("modelType", rs.nextString());
        map.putString("referenceID", rs.nextString());
        map.putDate("lastModified", rs.nextDate());
        map.putDate("created", rs.nextDate());
        String firstName = rs.nextStringNotNull();
        String lastName = rs.nextStringNotNull();
        map.putString("ownerName", firstName + " " + lastName);
        map.putString("groupName", rs.nextString());
        firstName = rs.nextStringNotNull();
        lastName = rs.nextStringNotNull();
        map.putString("lastModifiedByName", firstName + " " + lastName);
        map.putInteger("revision", rs.nextInteger());
        map.putBoolean("revLocked", rs.nextBoolean());
        map.putLong("repositoryID", rs.nextLong());
        map.setLastSeenDate(rs.nextDate());
        map.putString("prefix", rs.nextString());
        map.putBoolean("prefixLocked", rs.nextBoolean());
        map.putString("workflowState", convertStateName(rs.nextString()));
        map.putBoolean("notify", rs.nextBoolean());
        return map;
    }

    /**
     * Reads one full model row in fixed column order. Owner, lastModifiedBy and createdBy are
     * stored as user id strings, which collectReferencedEntities later replaces with ValueMaps.
     * "group" is set only when non-null. lockedForEditing is true if the lock date is less than
     * 600000 ms old: a lock set 9 minutes ago gives true, one set 11 minutes ago gives false.
     */
    private ValueMap createModel(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.FULL, "ChartModelEntity");
        map.putLong("id", rs.nextLong());
        map.putString("uuid", rs.nextString());
        map.putBoolean("revLocked", rs.nextBoolean());
        map.putString("modelType", rs.nextString());
        map.putString("referenceID", rs.nextString());
        map.putString("owner", rs.nextString());
        Long groupId = rs.nextLong();
        if (groupId != null) {
            map.putLong("group", groupId);
        }
        map.putDate("lastModified", rs.nextDate());
        map.putString("lastModifiedBy", rs.nextString());
        map.putDate("created", rs.nextDate());
        map.putString("createdBy", rs.nextString());
        map.putInteger("permissions", rs.nextInteger());
        // The lock date is read here to keep the column order; it is used only for the
        // lockedForEditing flag.
        Date lockedDate = rs.nextDate();
        map.putInteger("revision", rs.nextInteger());
        map.putInteger("parentRevision", rs.nextInteger());
        map.putLong("repositoryID", rs.nextLong());

        // calculate if the model is locked for editing
        final int LOCK_TIME = 600000;
        Date now = new Date();
        map.putBoolean("lockedForEditing",
                       lockedDate != null
                               && lockedDate.getTime() + LOCK_TIME > now.getTime());

        // last seen date
        map.setLastSeenDate(rs.nextDate());
        map.putString("path", rs.nextString());
        map.putBoolean("edited", rs.nextBoolean());
        map.putString("prefix", rs.nextString());
        map.putBoolean("prefixLocked", rs.nextBoolean());
        map.putString("workflowState", convertStateName(rs.nextString()));
        map.putBoolean("notify", rs.nextBoolean());
        return map;
    }

    /**
     * Adds a "languageMap" of language id → {languageMapTitle, languageMapTranslated}, created on
     * the first title row for each model. A model with no title rows gets no "languageMap" key at
     * all. The local id list is consumed in batches of 500.
     */
    private void collectModelTitles(Map<Long, ValueMap> vmMap) {
        List<Long> idList = new ArrayList<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
        }
        List<Long> idSubset;
        while ((idSubset = removeFirstNElements(idList, 500)).size() > 0) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.listModelTitles")
                                                          .setParameter("idList", idSubset)
                                                          .getResultList());
            while (rs.nextRow()) {
                Long modelID = rs.nextLong();
                String title = rs.nextStringNotNull();
                Long langID = rs.nextLong();
                boolean translated = rs.nextBoolean();
                ValueMap vm = vmMap.get(modelID);
                Map<Long, Map<String, Object>> langMap = vm.getMap("languageMap");
                if (langMap == null) {
                    langMap = new HashMap<>();
                    vm.putMap("languageMap", langMap);
                }
                Map<String, Object> langMapEntry = new HashMap<>();
                langMapEntry.put("languageMapTitle", title);
                langMapEntry.put("languageMapTranslated", translated);
                langMap.put(langID, langMapEntry);
            }
        }
    }

    /**
     * Each row links a child model id to its parent revision's id, stored as "parentRevisionId";
     * models without a row get no key.
     */
    private void collectModelParentRevisions(Map<Long, ValueMap> vmMap) {
        List<Long> idList = new ArrayList<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
        }
        List<Long> idSubset;
        while ((idSubset = removeFirstNElements(idList, 500)).size() > 0) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.listModelParentRevisions")
                                                          .setParameter("idList", idSubset)
                                                          .getResultList());
            while (rs.nextRow()) {
                Long childID = rs.nextLong();
                Long parentID = rs.nextLong();
                vmMap.get(childID).putLong("parentRevisionId", parentID);
            }
        }
    }

    /**
     * Every model first gets an empty "revisionLog" list, so models without entries still have
     * one. Entries are then appended to the model named by their "modelID".
     */
    private void collectRevisionLog(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putList("revisionLog", new ArrayList<>());
        }

        if (!idList.isEmpty()) {
            List<ValueMap> logEntries = createService(DBRevisionService.class).getLogEntriesForModels(new ArrayList<>(idList));
            for (ValueMap vm : logEntries) {
                long modelID = vm.getLong("modelID");
                vmMap.get(modelID).getList("revisionLog").add(vm);
            }
        }
    }

    /**
     * Same pattern as collectRevisionLog, filling "removalHistory" from the history service.
     */
    private void collectRemovalHistory(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putList("removalHistory", new ArrayList<>());
        }

        if (!idList.isEmpty()) {
            List<ValueMap> histories = createService(DBHistoryService.class).getRemovalHistoryForModels(new ArrayList<>(idList));
            for (ValueMap vm : histories) {
                long modelID = vm.getLong("modelID");
                vmMap.get(modelID).getList("removalHistory").add(vm);
            }
        }
    }

    /**
     * Fills mapKey with the user ids holding role on each model, starting from an empty list.
     * collectReferencedEntities later replaces these ids with user maps.
     */
    private void collectWorkflowRoles(Map<Long, ValueMap> vmMap, String role, String mapKey) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putList(mapKey, new ArrayList<>());
        }
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new NativeQuery.Longs(em, SQL_WORKFLOW_ROLES)
                    .setParam(1, role)
                    .setListParam(2, idList).getResultSet();
            while (rs.nextRow()) {
                long modelID = rs.nextLong();
                String userID = rs.nextString();
                vmMap.get(modelID).getList(mapKey).add(userID);
            }
        }
    }

    /**
     * Adds to "subscribers" one id per subscription row. The id is taken from whichever of the
     * email, user or group columns is filled first, in that order, and is -1 when all three are
     * null.
     */
    private void collectSubscribers(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putList("subscribers", new ArrayList<>());
        }

        if (!idList.isEmpty()) {
            JPQLResultSet rs = new NativeQuery.Longs(em, SQL_SUBSCRIBERS)
                    .setListParam(1, idList)
                    .getResultSet();
            while (rs.nextRow()) {
                long modelID = rs.nextLong();
                Long emailSubscriberID = rs.nextLong();
                Long userSubscriberID = rs.nextLong();
                Long groupSubscriberID = rs.nextLong();

                long subscriberID = emailSubscriberID != null ? emailSubscriberID
                        : (userSubscriberID != null ? userSubscriberID
                                : (groupSubscriberID != null ? groupSubscriberID
                                        : -1L));
                vmMap.get(modelID).getList("subscribers").add(subscriberID);
            }
        }
    }

    /**
     * Builds "properties" as pluginUUID → (property name → value). This is the shape saveModelImpl
     * expects back, and every model starts with an empty map.
     */
    private void collectModelProperties(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putMap("properties", new HashMap<>());
        }
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new NativeQuery.Longs(em, SQL_MODEL_PROPERTIES)
                    .setListParam(1, idList)
                    .getResultSet();
            while (rs.nextRow()) {
                long modelID = rs.nextLong();
                String pluginUUID = rs.nextString();
                Map propsMap = vmMap.get(modelID).getMap("properties");
                Map pluginMap = (Map) propsMap.get(pluginUUID);
                if (pluginMap == null) {
                    pluginMap = new HashMap<>();
                    propsMap.put(pluginUUID, pluginMap);
                }
                // The two string reads consume property_name and then property_value.
                pluginMap.put(rs.nextString(), rs.nextString());
            }
        }
    }

    /**
     * Adds to "attributes" the full description maps for each model. Description ids per model are
     * turned into a reverse map and all descriptions are fetched in one call. A description id
     * listed under two models keeps only the last model, so it appears under that one.
     */
    private void collectDescriptions(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for(ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putList("attributes", new ArrayList<>());
        }
        if (!idList.isEmpty()) {
            DescriptionService descriptionService = createService(DBDescriptionService.class);
            if(descriptionService == null) {
                throw new IllegalStateException("could not create description service");
            }
            Map<Long, List<Long>> modelIdToDescriptionList = descriptionService.getDescriptionIDsForModels(new ArrayList<>(idList));
            Map<Long, Long> descriptionIDToModelID = new HashMap<>();
            Set<Long> descriptionIDs = new HashSet<>();
            for(Map.Entry<Long, List<Long>> entry : modelIdToDescriptionList.entrySet()) {
                long modelId = entry.getKey();
                for(Long descriptionID : entry.getValue()) {
                    descriptionIDToModelID.put(descriptionID, modelId);
                    descriptionIDs.add(descriptionID);
                }
            }
            List<ValueMap> descriptionVMs = descriptionService.getDescriptions(new ArrayList<>(descriptionIDs));
            for(ValueMap descriptionVM : descriptionVMs) {
                // Every returned description must have been requested through descriptionIDs,
                // otherwise the unboxing here fails.
                long modelId = descriptionIDToModelID.get(descriptionVM.getLong("id"));
                vmMap.get(modelId).getList("attributes").add(descriptionVM);
            }
        }
    }

    /**
     * Sets "hasPluginData" to false on every model, then to true for each id the query returns.
     */
    private void collectPluginDataInfo(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for(ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));
            vm.putBoolean("hasPluginData", false);
        }
        if(!idList.isEmpty()) {
            List<Long> result = em.createNamedQuery("ModelService.modelsWithPluginData")
                .setParameter("idList", idList)
                .getResultList();
            for(Long id : result) {
                vmMap.get(id).putBoolean("hasPluginData", true);
            }
        }
    }

    /**
     * Only SWIMLANE_MODEL maps are touched; every map must carry a non-null "modelType". The first
     * query creates an empty entry per setting object type. The second adds (edge type, direction)
     * pairs keyed by relation object type. A relation row needs the setting created by the first
     * query, because currentSetting is used without a null check.
     */
    private void collectSwimlaneSettings(Map<Long, ValueMap> vmMap) {
        Set<Long> idList = new HashSet<>();
        for(ValueMap vm : vmMap.values()) {
            if(vm.getString("modelType").equals("SWIMLANE_MODEL")) {
                idList.add(vm.getLong("id"));
                vm.putMap("swimlaneSettings", new HashMap<>());
            }
        }
        if(!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ModelService.swimlaneSettings")
                                                          .setParameter("idList", idList)
                                                          .getResultList());
            while(rs.nextRow()) {
                ValueMap vm = vmMap.get(rs.nextLong());
                String settingObjectType = rs.nextString();
                Map settings = vm.getMap("swimlaneSettings");
                Map currentSetting = (Map) settings.get(settingObjectType);
                if(currentSetting == null) {
                    currentSetting = new HashMap<>();
                    settings.put(settingObjectType, currentSetting);
                }
            }
            rs = new JPQLResultSet(em.createNamedQuery("ModelService.swimlaneRelations")
                                           .setParameter("idList", idList)
                                           .getResultList());
            while(rs.nextRow()) {
                ValueMap vm = vmMap.get(rs.nextLong());
                String settingObjectType = rs.nextString();
                String relationObjectType = rs.nextString();
                String relationEdgeType = rs.nextString();
                String relationDirection = rs.nextString();
                Map settings = vm.getMap("swimlaneSettings");
                Map currentSetting = (Map) settings.get(settingObjectType);
                Entry<String, String> relation = new SimpleEntry<>(relationEdgeType, relationDirection);
                currentSetting.put(relationObjectType, relation);
            }
        }
    }

    /**
     * Gathers every user, group and subscriber id used by the batch, loads each kind with one
     * call, and then replaces the ids with ValueMaps in place. Owner, creator, last editor and
     * group become null when not found. Role and subscriber entries that are not found are dropped
     * from their lists.
     */
    private void collectReferencedEntities(Map<Long, ValueMap> vmMap) {
        Set<String> users = new HashSet<>();
        Set<Long> subscribers = new HashSet<>();
        Set<Long> groups = new HashSet<>();
        for (ValueMap vm : vmMap.values()) {
            users.add(vm.getString("owner"));
            users.add(vm.getString("lastModifiedBy"));
            users.add(vm.getString("createdBy"));
            if (vm.containsKey("group")) {
                groups.add(vm.getLong("group"));
            }
            for (String userID : vm.<String>getList("maintainers")) {
                users.add(userID);
            }
            for (String userID : vm.<String>getList("approvers")) {
                users.add(userID);
            }
            for (String userID : vm.<String>getList("reviewers")) {
                users.add(userID);
            }
            for (Long subscriberID : vm.<Long>getList("subscribers")) {
                subscribers.add(subscriberID);
            }
        }

        // Subscriber maps are keyed by their upper-case "ID" entry.
        DBNotificationService notificationSvc = createService(DBNotificationService.class);
        Map<Long, ValueMap> subscriberMaps = new HashMap<>();
        for (ValueMap vm : notificationSvc.getSubscribersByIds(new ArrayList<>(subscribers))) {
            subscriberMaps.put(vm.getLong("ID"), vm);
        }

        UserService userSvc = createService(DBUserService.class);
        Map<String, ValueMap> userMaps = new HashMap<>();
        for (ValueMap vm : userSvc.getUserHeaders(new ArrayList<>(users))) {
            userMaps.put(vm.getString("userId"), vm);
        }

        Map<Long, ValueMap> groupMaps = new HashMap<>();
        for (ValueMap vm : userSvc.getGroups(new ArrayList<>(groups))) {
            groupMaps.put(vm.getLong("id"), vm);
        }
        // Needs the "maintainers", "approvers", "reviewers" and "subscribers" lists that the
        // earlier collect calls always create.
        for (Entry<Long, ValueMap> entry : vmMap.entrySet()) {
            ValueMap vm = entry.getValue();
            vm.putValueMap("owner", userMaps.get(vm.getString("owner")));
            vm.putValueMap("lastModifiedBy", userMaps.get(vm.getString("lastModifiedBy")));
            vm.putValueMap("createdBy", userMaps.get(vm.getString("createdBy")));
            if (vm.containsKey("group")) {
                vm.putValueMap("group", groupMaps.get(vm.getLong("group")));
            }
            List<String> maintainerIDs = vm.getList("maintainers");
            List<ValueMap> maintainerMaps = new ArrayList<>();
            for (String userID : maintainerIDs) {
                ValueMap userMap = userMaps.get(userID);
                if (userMap != null) {
                    maintainerMaps.add(userMap);
                }
            }
            vm.putList("maintainers", maintainerMaps);
            List<String> approverIds = vm.getList("approvers");
            List<ValueMap> approverMaps = new ArrayList<>();
            for (String userID : approverIds) {
                ValueMap userMap = userMaps.get(userID);
                if (userMap != null) {
                    approverMaps.add(userMap);
                }
            }
            vm.putList("approvers", approverMaps);
            List<String> reviewerIds = vm.getList("reviewers");
            List<ValueMap> reviewerMaps = new ArrayList<>();
            for (String userID : reviewerIds) {
                ValueMap userMap = userMaps.get(userID);
                if (userMap != null) {
                    reviewerMaps.add(userMap);
                }
            }
            vm.putList("reviewers", reviewerMaps);

            List<Long> subscriberIds = vm.getList("subscribers");
            List<ValueMap> subscriberMap = new ArrayList<>();
            for (Long subscriberID : subscriberIds) {
                ValueMap subscriberVm = subscriberMaps.get(subscriberID);
                if (subscriberVm != null) {
                    subscriberMap.add(subscriberVm);
                }
            }
            vm.putList("subscribers", subscriberMap);
        }
    }

    /**
     * Groups the ids by repository, because readability and writability are checked per
     * repository. The same list is filtered for reading and then for writing, so the writable ids
     * are always a subset of the readable ones. Unreadable models are removed from vmMap through
     * its key iterator. The rest get "_editable" set to whether they were also writable.
     */
    private void filterReadableAndSetEditable(Map<Long, ValueMap> vmMap) {
        Map<Long, List<Long>> repoMap = new HashMap<>();
        for (Entry<Long, ValueMap> entry : vmMap.entrySet()) {
            long repoID = entry.getValue().getLong("repositoryID");
            List<Long> idList = repoMap.get(repoID);
            if (idList == null) {
                idList = new ArrayList<>();
                repoMap.put(repoID, idList);
            }
            idList.add(entry.getKey());
        }

        // filter readable and writable
        List<Long> readable = new ArrayList<>();
        List<Long> writable = new ArrayList<>();
        for (Entry<Long, List<Long>> entry : repoMap.entrySet()) {
            List<Long> list = entry.getValue();
            // readable is copied from the list before filterWritable narrows that same list
            // further.
            filterReadable(ChartModelEntity.class, entry.getKey(), list);
            readable.addAll(list);
            filterWritable(ChartModelEntity.class, entry.getKey(), list);
            writable.addAll(list);
        }

        // remove unreadable and set editable
        for (Iterator<Long> it = vmMap.keySet().iterator(); it.hasNext(); ) {
            long id = it.next();

            // readable and writable are lists, so each contains call scans them in full.
            if (!readable.contains(id)) {
                it.remove();
            } else {
                ValueMap vm = vmMap.get(id);
                vm.putBoolean("_editable", writable.contains(id));
            }
        }
    }


    public static String stripInvalidXMLCharacters(String in) {
        if (in == null || in.isEmpty()) return in;
        final int[] codePoints = in.codePoints().filter(DBModelService::isValidXML).toArray();
        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * Accepts tab, line feed, carriage return, printable ASCII 0x20–0x7E, 0x85, 0xA0–0xD7FF,
     * 0xE000–0xFFFD and 0x10000–0x10FFFF. Everything else is rejected, including 0x7F–0x84,
     * 0x86–0x9F, the surrogate range, 0xFFFE and 0xFFFF.
     */
    public static boolean isValidXML(int codePoint) {
        // accepted XML character ranges
        return (codePoint == 0x9)
                || (codePoint == 0xA)
                || (codePoint == 0xD)
                || ((codePoint >= 0x20) && (codePoint <= 0x7E))
                || (codePoint == 0x85)
                || ((codePoint >= 0xA0) && (codePoint <= 0xD7FF))
                || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
                || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }
    
    /**
     * Reads model_breakdown rows that point to the given model, with the model required to be in
     * the given snapshot. The two ? placeholders are filled in order with the model id and
     * snapshot id by prepareNativeSQL.
     */
    private static final String SQL_SYMBOLS_BREAKING_DOWN_TO_MODEL =
            "SELECT "
            + "   bd.fk_symbol "
            + "FROM "
            + "   model m, model_breakdown bd, snapshot_model snapshot "
            + "WHERE "
            + "   m.model_id = bd.fk_model AND "
            + "   m.model_id = snapshot.fk_model AND "
            + "   m.model_id = ? AND "
            + "   snapshot.fk_snapshot = ?";
    
    /**
     * Same joins as the symbol query, returning the edge column. Symbol-only rows return null and
     * are skipped by the caller.
     */
    private static final String SQL_EDGES_BREAKING_DOWN_TO_MODEL =
            "SELECT "
            + "   bd.fk_edge "
            + "FROM "
            + "   model m, model_breakdown bd, snapshot_model snapshot "
            + "WHERE "
            + "   m.model_id = bd.fk_model AND "
            + "   m.model_id = snapshot.fk_model AND "
            + "   m.model_id = ? AND "
            + "   snapshot.fk_snapshot = ?";
    
    /**
     * Values are positional: snapshot id, model id, model UUID, matching the setParam order in
     * saveModelImpl.
     */
    private static final String SQL_ADD_MODEL_TO_SNAPSHOT =
            "INSERT INTO "
            + "   snapshot_model VALUES "
            + "   (?,?,?)";
    
    
    /**
     * Removes only the snapshot links. The IN list is bound with setListParam.
     */
    private static final String SQL_REMOVE_MODELS =
            "DELETE FROM "
            + "   snapshot_model WHERE "
            + "   fk_snapshot = ? AND "
            + "   fk_model IN ?";

    /**
     * Column order fk_model, plugin_uuid, property_name, property_value is what both property
     * readers consume.
     */
    private static final String SQL_MODEL_PROPERTIES =
            "SELECT "
            + "   fk_model, plugin_uuid, property_name, property_value FROM "
            + "   model_property WHERE "
            + "   fk_model IN ?";

    /**
     * Values are positional in the order model id, plugin UUID, property name, value.
     */
    private static final String SQL_ADD_MODEL_PROPERTY =
            "INSERT INTO "
            + "   model_property VALUES (?,?,?,?)";

    /**
     * Deletes one property, identified by model, plugin UUID and name.
     */
    private static final String SQL_REMOVE_MODEL_PROPERTY =
            "DELETE FROM "
            + "   model_property WHERE "
            + "   fk_model = ? AND "
            + "   plugin_uuid = ? AND "
            + "   property_name = ?";

    /**
     * The new value comes first, followed by the three key columns.
     */
    private static final String SQL_UPDATE_MODEL_PROPERTY =
            "UPDATE "
            + "   model_property SET "
            + "   property_value = ? WHERE "
            + "   fk_model = ? AND "
            + "   plugin_uuid = ? AND "
            + "   property_name = ?";

    /**
     * The maintainers table holds all three workflow roles, told apart by the workflow_role
     * column.
     */
    private static final String SQL_WORKFLOW_ROLES =
            "SELECT "
            + "   fk_model, fk_user FROM "
            + "   maintainers WHERE "
            + "   workflow_role = ? AND "
            + "  fk_model IN ?";

    /**
     * Values are positional: model id, user id, role.
     */
    private static final String SQL_ADD_WORKFLOW_ROLE =
            "INSERT INTO "
                    + "   maintainers VALUES (?,?, ?)";

    /**
     * Clears one role on one model before setWorkflowRoles inserts the replacement rows.
     */
    private static final String SQL_REMOVE_WORKFLOW_ROLES =
            "DELETE FROM "
                    + "   maintainers WHERE "
                    + "   fk_model = ? AND "
                    + "   workflow_role = ?";

    /**
     * Each row fills one of the three subscriber columns; collectSubscribers picks the first
     * non-null.
     */
    private static final String SQL_SUBSCRIBERS =
            "SELECT "
                    + "   fk_model, fk_email_subscriber, fk_user_subscriber, fk_group_subscriber FROM "
                    + "   model_subscriber WHERE "
                    + "   fk_model IN ?";

    /**
     * Returns the ids from the given list that are revision-locked in the symbol table. Ids that
     * are not symbols never match.
     */
    private static final String SQL_FILTER_LOCKED_OBJECTS =
            "SELECT "
                    + "   id FROM "
                    + "   symbol WHERE "
                    + "   rev_locked = 1 AND "
                    + "   id IN ? ";

    /**
     * Every role row for one model, read by getWorkflowRoles into a user → roles map.
     */
    private static final String SQL_MODEL_WORKFLOW_ROLES =
            "SELECT "
                    + "   fk_user, workflow_role FROM "
                    + "   maintainers WHERE "
                    + "   fk_model = ? ";
}
