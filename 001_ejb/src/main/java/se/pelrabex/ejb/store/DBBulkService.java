/*
 * Applies an ordered list of client save and remove operations to the database in one call and
 * returns a BulkOperationResult that maps each client uuid to its database id, or marks it out of
 * date or locked. executeBulkOperations walks the list once and sends most operations straight to
 * their service. Symbols, vertices and edges are buffered into batches, and histories wait until
 * the end so they can refer to entities saved anywhere in the list. Later operations find ids from
 * earlier ones through result.getID, so the result works as a shared uuid-to-id table during the
 * call. Afterwards, models and symbols newly inserted in this call are linked to the snapshot with
 * native inserts.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.mt.server.BulkOperation;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.BulkService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ValueMap;

public class DBBulkService extends AbstractDBService implements BulkService {
    /**
     * Privileges cached per repository id for the life of this instance, filled on first use by
     * privileges().
     */
    private Map<Long, Privileges> repoPrivileges = new HashMap<>();
    /**
     * Null until admin() first runs; after that it holds the cached isUserAdmin() answer.
     */
    private Boolean admin;
    /**
     * Service instances cached per class by service(), so each service class is created once per
     * bulk service instance.
     */
    private Map<Class, AbstractDBService> services = new HashMap<>();

    /**
     * Uuids of models and symbols first inserted during the current executeBulkOperations call;
     * they are reset at its start and later linked to the snapshot.
     */
    private Set<String> insertedModels;
    private Set<String> insertedSymbols;

    public DBBulkService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public BulkOperationResult executeBulkOperations(List<BulkOperation> ops) {
        BulkOperationResult result = new BulkOperationResult();
        insertedModels = new HashSet<>();
        insertedSymbols = new HashSet<>();
        // The first operation's workspace is used as the snapshot for the final flushes and
        // snapshot links; an empty list gives -1 and skips the loop.
        long snapshotId = ops.isEmpty() ? -1 : ops.get(0).getWorkspace();

        // batched requests
        List<ValueMap> symbols = new ArrayList<>();
        // Vertex and edge batches, like symbols, are saved in groups so their services get one
        // list per call instead of one row at a time.
        List<ValueMap> vertices = new ArrayList<>();
        List<ValueMap> edges = new ArrayList<>();
        // Histories are never flushed inside the loop, so each one can refer by uuid to entities
        // saved later in the same list.
        List<ValueMap> histories = new ArrayList<>();

        try {
            // process all calls in order
            for (int i=0; i < ops.size(); i++) {
                BulkOperation op = ops.get(i);
                // The next operation is needed by executeNow to decide whether the current batch
                // must be flushed before a different kind of operation runs.
                BulkOperation nextOp = i < ops.size() - 1 ? ops.get(i + 1) : null;
                
                switch (op.getType()) {
                case SAVE_HISTORY: histories.add(asValueMap(op.getData())); break;
                case SAVE_DOCUMENT_TYPE: saveDocumentType(asValueMap(op.getData()), result); break;
                case SAVE_DOCUMENT: saveDocument(asValueMap(op.getData()), result); break;
                case SAVE_SUBSCRIBER: saveSubscriber(asValueMap(op.getData()), result); break;
                case SAVE_COLOR_SCHEME: saveColorScheme(asValueMap(op.getData())); break;
                case SAVE_DESCRIPTION_TYPE: saveDescriptionType(asValueMap(op.getData()), result); break;
                case SAVE_IMAGE: saveImage(asValueMap(op.getData()), result); break;
                case SAVE_LIST: saveList(op.getRepository(), asValueMap(op.getData()), result); break;
                case SAVE_VARIABLE: saveVariable(asValueMap(op.getData()), result); break;
                case SAVE_SYMBOL: 
                    symbols.add(asValueMap(op.getData())); 
                    // A symbol batch is saved at 500 entries or when the next operation is neither
                    // a symbol nor a history, so later operations can resolve the new symbol ids.
                    if (symbols.size() >= 500 || executeNow(op, nextOp)) {
                        saveSymbols(op.getWorkspace(), symbols, result);
                        symbols.clear();
                    }
                    break;
                case SAVE_EXTENSION_DOCUMENT: saveExtensionDocument(asValueMap(op.getData()), result); break;
                case SAVE_MODEL: saveModel(op.getWorkspace(), asValueMap(op.getData()), result); break;
                case SAVE_VERTEX: 
                    vertices.add(asValueMap(op.getData())); 
                    // For example, with VERTEX, HISTORY, VERTEX, EDGE, the batch is kept after the
                    // first vertex and saved with two entries before the edge runs.
                    if (vertices.size() >= 500 || executeNow(op, nextOp)) {
                        saveVertices(op.getWorkspace(), vertices, result);
                        vertices.clear();
                    }
                    break;
                case SAVE_EDGE:
                    edges.add(asValueMap(op.getData()));
                    // Edges are flushed after their vertex batch, so fromVertexUUID and
                    // toVertexUUID can be resolved from ids that are already in the result.
                    if (edges.size() >= 500 || executeNow(op, nextOp)) {
                        saveEdges(op.getWorkspace(), edges, result);
                        edges.clear();
                    }
                    break;
                case SAVE_USER: saveUser(asValueMap(op.getData())); break;
                case SAVE_LAYER: saveLayer(asValueMap(op.getData()), result); break;
                // Removal payloads are not ValueMaps: extension documents take a Long id, and
                // vertices and edges take a raw Map.
                case REMOVE_EXTENSION_DOCUMENT: removeExtensionDocument((Long) op.getData()); break;
                case REMOVE_VERTEX: removeVertex(op.getWorkspace(), (Map) op.getData()); break;
                // Edges are removed by repository id, while vertices above are removed by
                // workspace id.
                case REMOVE_EDGE: removeEdge(op.getRepository(), (Map) op.getData()); break;
                default: break;
                }
            }

            // save remaining symbols
            if (!symbols.isEmpty())
                saveSymbols(snapshotId, symbols, result);

            // save remaining vertices
            if (!vertices.isEmpty()) {
                // Leftover batches are saved with snapshotId, the first operation's workspace, not
                // the workspace of the operations that were buffered.
                saveVertices(snapshotId, vertices, result);
            }

            // save remaining edges
            if (!edges.isEmpty())
                saveEdges(snapshotId, edges, result);

            // save histories
            saveHistories(histories, result);
            
            // add inserted models to snapshot
            addModelsToSnapshot(result, snapshotId);
            
            // add inserted symbols to snapshot
            addSymbolsToSnapshot(result, snapshotId);
            
            // check for symbols missing in the snapshot
            createService(DBRevisionService.class).checkMissingSymbolInSnapshot(snapshotId);
            
            return result;
        } catch (Exception ex) {
            // Any checked or unchecked failure, including one from a snapshot insert, leaves the
            // method as a RuntimeException wrapping the cause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Tells whether a buffered batch must be saved now, based on the operation that follows;
     * histories never end a batch because they are deferred to the end.
     */
    private boolean executeNow(BulkOperation op, BulkOperation next) {
        switch (op.getType()) {
            // A null next means the current operation is last, so the batch is saved inside the
            // loop rather than by the leftover flush.
            case SAVE_SYMBOL: return next == null || (next.getType() != BulkOperation.OpType.SAVE_SYMBOL && next.getType() != BulkOperation.OpType.SAVE_HISTORY);
            case SAVE_VERTEX: return next == null || (next.getType() != BulkOperation.OpType.SAVE_VERTEX && next.getType() != BulkOperation.OpType.SAVE_HISTORY);
            case SAVE_EDGE: return next == null || (next.getType() != BulkOperation.OpType.SAVE_EDGE && next.getType() != BulkOperation.OpType.SAVE_HISTORY);
            // Other operation types return true, but only the three batched cases call this
            // method.
            default: return true;
        }
    }

    private void addModelsToSnapshot(BulkOperationResult result, long snapshotId) {
        if (!insertedModels.isEmpty()) {
            // All new model uuids go into one multi-row insert, after which the set is emptied.
            insertSnapshotRows("insert into snapshot_model (fk_snapshot, fk_model, model_uuid) values ",
                new ArrayList<>(insertedModels), result, snapshotId);
            insertedModels.clear();
        }
    }
    
    private void addSymbolsToSnapshot(BulkOperationResult result, long snapshotId) {        
        if (!insertedSymbols.isEmpty()) {
            List<String> subset;
            // Repeats until removeFirstNElements(insertedSymbols, 500) returns an empty list,
            // sending each returned subset of at most 500 uuids as one multi-row insert.
            while ((subset = removeFirstNElements(insertedSymbols, 500)).size() > 0) {
                insertSnapshotRows("insert into snapshot_symbol (fk_snapshot, fk_symbol, symbol_uuid) values ",
                    subset, result, snapshotId);
            }
        }
    }

    // inserts one row per uuid, binding each uuid as a query parameter
    private void insertSnapshotRows(String insertPrefix, List<String> uuids, BulkOperationResult result, long snapshotId) {
        // The snapshot id and each database id from result.getID are written into the SQL text,
        // and only the uuid is bound; for uuids [a, b] with ids 11 and 12 in snapshot 7 the values
        // read (7, 11, ?1),(7, 12, ?2).
        StringBuilder sql = new StringBuilder(insertPrefix);
        for (int i = 0; i < uuids.size(); i++) {
            if (i > 0)
                sql.append(",");
            sql.append("(").append(snapshotId).append(", ").append(result.getID(uuids.get(i))).append(", ?").append(i + 1).append(")");
        }
        // Flushing the persistence context first writes pending entity changes, so the native
        // insert runs after the models or symbols it refers to are in the database.
        em.flush();
        Query query = em.createNativeQuery(sql.toString());
        for (int i = 0; i < uuids.size(); i++) {
            query.setParameter(i + 1, uuids.get(i));
        }
        query.executeUpdate();
    }

    private void saveLayer(ValueMap vm, BulkOperationResult result) {
        // When this uuid was already saved earlier in the same call, its id is copied in so the
        // service treats the map as an update and not a second insert.
        Long prevID = result.getID(vm.getString("uuid"));
        if (prevID != null)
            vm.putLong("id", prevID);

        Long modelID = vm.getLong("modelID");

        // A missing or zero modelID means the parent model may be new in this call; if its
        // modelUUID has no id in result, the layer is skipped without error.
        if (modelID == null || modelID == 0) {
            String modelUUID = vm.getString("modelUUID");
            modelID = result.getID(modelUUID);
            if (modelID == null)
                return;
            vm.putLong("modelID", modelID);
        }

        long id = service(DBLayerService.class).saveLayer(vm);

        // Only maps that carry a uuid are recorded, so layers without one cannot be referenced by
        // later operations.
        if (vm.containsKey("uuid"))
            result.setID(vm.getString("uuid"), id);
    }

    private void saveModel(long workspace, ValueMap vm, BulkOperationResult result) {
        Long prevID = result.getID(vm.getString("uuid"));
        if (prevID != null)
            vm.putLong("id", prevID);
        
        String uuid = vm.getString("uuid");

        try {
            long repoId = vm.getLong("repositoryID");
            // The model counts as new when id is absent or 0, checked after the prevID copy, so a
            // uuid saved twice in one call is added to insertedModels only once.
            boolean newModel = Optional.ofNullable(vm.getLong("id")).map(id -> id == 0L).orElse(true);
            // The last argument passed here is always false.
            long id = service(DBModelService.class).saveModelImpl(workspace, vm, privileges(repoId), admin(), false);
            result.setID(uuid, id);
            if (newModel)
                insertedModels.add(uuid);
        } catch (OutOfDateException ex) {
            result.setOutOfDate(uuid);
        } catch (LockException ex) {
            result.setLocked(uuid);
        }
    }

    private void saveVertices(long workspace, List<ValueMap> vms, BulkOperationResult result) {

        // Each map's references are resolved from uuids to ids in place; a return inside the
        // lambda only stops the lookups for that one map.
        vms.forEach(vm -> {

            Long prevID = result.getID(vm.getString("uuid"));
            if (prevID != null)
                vm.putLong("id", prevID);

            Long modelID = vm.getLong("modelID");

            if (modelID == null || modelID == 0) {
                String modelUUID = vm.getString("modelUUID");
                modelID = result.getID(modelUUID);
                if (modelID == null)
                    return;
                vm.putLong("modelID", modelID);
            }

            Long symbolID = vm.getLong("symbolID");
            if (symbolID == null || symbolID == 0) {
                String symbolUUID = vm.getString("symbolUUID");
                symbolID = result.getID(symbolUUID);
                if (symbolID == null) {
                    return;
                }
                vm.putLong("symbolID", symbolID);
            }

            // The layer reference is optional: a null layerUUID leaves fk_layer as it was, and an
            // unknown layerUUID stores a null fk_layer.
            Long layerID = vm.getLong("fk_layer");
            if (layerID == null || layerID == 0) {
                String layerUUID = vm.getString("layerUUID");
                if (layerUUID != null) {
                    layerID = result.getID(layerUUID);
                    vm.putLong("fk_layer", layerID);
                }
            }
        });

        try {
            // Privileges come from the first map's repositoryID, so every vertex in the batch is
            // checked against that repository.
            Privileges priv = privileges(vms.get(0).getLong("repositoryID"));
            Map<String, Map.Entry<Long, Boolean>> vertexMap = service(DBVertexService.class)
                .saveVerticesImpl(vms, workspace, priv, false);
            // The Boolean in each returned entry is ignored; only the uuid-to-id pairs go into the
            // result.
            vertexMap.forEach((uuid, entry) -> {
                result.setID(uuid, entry.getKey());
            });
        } catch (OutOfDateException ex) {
            // The exception id is looked up as a chart model, so the failure is reported on the
            // owning model's uuid and not on any single vertex.
            ChartModelEntity model = em.find(ChartModelEntity.class, ex.getId());
            result.setOutOfDate(model.getUuid());
        } catch (LockException ex) {
            ChartModelEntity model = em.find(ChartModelEntity.class, ex.getId());
            result.setLocked(model.getUuid());
        }
    }

    private void saveEdges(long workspace, List<ValueMap> vms, BulkOperationResult result) {

        // Both endpoint vertices must resolve, either from a nonzero id or from a uuid already in
        // result; otherwise the lookups for that edge stop early.
        vms.forEach(vm -> {

            Long prevID = result.getID(vm.getString("uuid"));
            if (prevID != null)
                vm.putLong("id", prevID);

            Long modelID = vm.getLong("modelID");
            if (modelID == null || modelID == 0) {
                String modelUUID = vm.getString("modelUUID");
                modelID = result.getID(modelUUID);
                if (modelID == null)
                    return;
                vm.putLong("modelID", modelID);
            }

            Long fromID = vm.getLong("fromVertexID");
            if (fromID == null || fromID == 0) {
                String fromUUID = vm.getString("fromVertexUUID");
                fromID = result.getID(fromUUID);
                if (fromID == null) {
                    return;
                }
                vm.putLong("fromVertexID", fromID);
            }

            Long toID = vm.getLong("toVertexID");
            if (toID == null || toID == 0) {
                String toUUID = vm.getString("toVertexUUID");
                toID = result.getID(toUUID);
                if (toID == null) {
                    return;
                }
                vm.putLong("toVertexID", toID);
            }
        });

        try {
            // As with vertices, the whole batch uses the privileges of the first edge's
            // repository.
            Privileges priv = privileges(vms.get(0).getLong("repositoryID"));
            Map<String, Long> edgeMap = service(DBEdgeService.class).saveEdgesImpl(workspace, vms, priv);
            edgeMap.forEach((uuid, id) -> result.setID(uuid, id));
        } catch (OutOfDateException ex) {
            // The out-of-date or locked failure is recorded on the model found from the exception
            // id, so every edge in this batch is affected by one failure.
            ChartModelEntity model = em.find(ChartModelEntity.class, ex.getId());
            result.setOutOfDate(model.getUuid());
        } catch (LockException ex) {
            ChartModelEntity model = em.find(ChartModelEntity.class, ex.getId());
            result.setLocked(model.getUuid());
        }
    }

    private void saveExtensionDocument(ValueMap vm, BulkOperationResult result) {

        Long modelID = vm.getLong("modelID");
        // Unlike layers, a reference is looked up by uuid only when its id is exactly 0; a null id
        // stays null and is not resolved.
        if (modelID != null && modelID == 0) {
            String modelUUID = vm.getString("modelUUID");
            modelID = result.getID(modelUUID);
            vm.putLong("modelID", modelID);
        }

        Long symbolID = vm.getLong("symbolID");
        if (symbolID != null && symbolID == 0) {
            String symbolUUID = vm.getString("symbolUUID");
            symbolID = result.getID(symbolUUID);
            vm.putLong("symbolID", symbolID);
        }

        // The document is skipped only when neither a model nor a symbol id is left; for example,
        // modelID 0 with an unknown modelUUID and no symbolID gives two nulls.
        if (modelID == null && symbolID == null) {
            return;
        }

        String uuid = vm.getString("uuid");
        long id = service(DBDocumentService.class).saveExtensionDocument(vm);
        result.setID(uuid, id);
    }

    private void saveSymbols(long workspace, List<ValueMap> vms, BulkOperationResult result) {

        vms.forEach(vm -> {
            Long prevID = result.getID(vm.getString("uuid"));
            if (prevID != null)
                vm.putLong("id", prevID);
        });

        Privileges priv = privileges(vms.get(0).getLong("repositoryID"));
        boolean admin = admin();

        // Collects the distinct breakdown model uuids named by any symbol in the batch; maps
        // without breakDownModelUUIDs add nothing.
        List<String> uuids = vms.stream()
            .map(vm -> vm.<String>getList("breakDownModelUUIDs"))
            .filter(list -> list != null)
            .flatMap(Collection::stream)
            .distinct()
            .collect(Collectors.toList());

        List<ChartModelEntity> models;
        if (uuids.isEmpty()) {
            models = new ArrayList<>();
        } else {
            // Only models linked to this workspace's snapshot by uuid are found; uuids not linked
            // there are left out of the cache.
            JPQLResultSet rs = new NativeQuery.Strings(em, "select m.model_id from model m, snapshot_model sm where sm.fk_snapshot = ? and sm.fk_model = m.model_id and sm.model_uuid in ?")
                .setParam(1, workspace)
                .setListParam(2, uuids)
                .getResultSet();
            
            List<Long> modelIds = new ArrayList<>();
            while (rs.nextRow()) {
                modelIds.add(rs.nextLong());
            }
            
            // The matching ChartModelEntity rows are loaded in one query and handed to the symbol
            // service as a uuid-keyed cache.
            models = em.createQuery("select m from ChartModelEntity m where m.id in :ids")
                    .setParameter("ids", modelIds)
                    .getResultList();
        }
            
        // toMap throws on duplicate keys, so each loaded model needs a distinct uuid.
        Map<String, ChartModelEntity> modelCache = models.stream().collect(Collectors.toMap(ChartModelEntity::getUuid, Function.identity()));

        try {
            // New symbols are picked out before saving, using the id copied from earlier saves in
            // this call, so repeat saves of one uuid are not treated as new.
            Set<String> newSymbols = vms.stream()
                .filter(vm -> Optional.ofNullable(vm.getLong("id")).map(id -> id == 0L).orElse(true))
                .map(vm -> vm.getString("uuid"))
                .collect(Collectors.toSet());
            Map<String, Long> symbolMap = service(DBSymbolService.class).
                saveSymbolsImpl(workspace, vms, priv, admin, false, modelCache);
            symbolMap.forEach((uuid, id) -> result.setID(uuid, id));
            
            // Only new uuids that the service returned an id for are queued for the snapshot link,
            // since addSymbolsToSnapshot needs an id for each row.
            insertedSymbols.addAll(newSymbols.stream().filter(uuid -> symbolMap.containsKey(uuid)).collect(Collectors.toSet()));
            
        } catch (OutOfDateException ex) {
            // The exception id is looked up as a symbol; when no symbol has that id, nothing is
            // recorded.
            SymbolEntity symbol = em.find(SymbolEntity.class, ex.getId());
            if (symbol != null) {
                result.setOutOfDate(symbol.getUuid());
            }
        } catch (LockException ex) {
            SymbolEntity symbol = em.find(SymbolEntity.class, ex.getId());
            if (symbol != null) {
                result.setLocked(symbol.getUuid());
            }
        }
        
    }

    private void saveVariable(ValueMap vm, BulkOperationResult result) {
        long id = service(DBVariableService.class).saveVariable(vm);
        // Variables are recorded under their key field, not a uuid, so later lookups use that key.
        if (vm.containsKey("key"))
            result.setID(vm.getString("key"), id);
    }

    private void saveList(long repoID, ValueMap vm, BulkOperationResult result) {
        Long prevID = result.getID(vm.getString("uuid"));
        if (prevID != null)
            vm.putLong("id", prevID);
        // The list is saved under the repository of the operation, not a repositoryID inside the
        // map.
        long id = service(DBListService.class).saveList(repoID, vm);
        if (vm.containsKey("uuid"))
            result.setID(vm.getString("uuid"), id);
    }

    private void saveImage(ValueMap vm, BulkOperationResult result) {
        Long prevID = result.getID(vm.getString("uuid"));
        if (prevID != null)
            vm.putLong("id", prevID);
        long id = service(DBImageService.class).saveImage(vm);
        if (vm.containsKey("uuid"))
            result.setID(vm.getString("uuid"), id);
    }

    private void saveDescriptionType(ValueMap vm, BulkOperationResult result) {
        Long prevID = result.getID(vm.getString("uuid"));
        if (prevID != null)
            vm.putLong("id", prevID);
        long id = service(DBDescriptionService.class).saveDescriptionType(vm);
        if (vm.containsKey("uuid"))
            result.setID(vm.getString("uuid"), id);
    }

    /**
     * Color schemes are saved without recording an id, so no later operation can refer to one by
     * uuid.
     */
    private void saveColorScheme(ValueMap vm) {
        service(DBRepositoryService.class).saveColorScheme(vm);
    }

    private void saveSubscriber(ValueMap vm, BulkOperationResult result) {
        long id = service(DBNotificationService.class).saveSubscriber(vm);
        // Subscribers are keyed in the result by email address.
        if (vm.containsKey("email"))
            result.setID(vm.getString("email"), id);
    }

    private void saveDocument(ValueMap vm, BulkOperationResult result) {
        Long prevID = result.getID(vm.getString("uuid"));
        if (prevID != null)
            vm.putLong("id", prevID);
        // Document saves are checked against the repositoryID in each map and the cached admin
        // flag.
        Privileges priv = privileges(vm.getLong("repositoryID"));
        boolean admin = admin();
        long id = service(DBDocumentService.class).saveDocumentImpl(vm, priv, admin);
        if (vm.containsKey("uuid"))
            result.setID(vm.getString("uuid"), id);
    }

    private void saveDocumentType(ValueMap vm, BulkOperationResult result) {
        Long prevID = result.getID(vm.getString("uuid"));
        if (prevID != null)
            vm.putLong("id", prevID);
        long id = service(DBDocumentService.class).saveDocumentType(vm);
        if (vm.containsKey("uuid"))
            result.setID(vm.getString("uuid"), id);
    }

    private void saveHistories(Collection<ValueMap> vms, BulkOperationResult result) {
        Collection<ValueMap> toSave = new ArrayList<>();

        vms.forEach(vm -> {
            Long entityID = vm.getLong("entityID");
            // A missing or zero entityID is replaced by the id of entityUUID from this call, which
            // may itself be null.
            if (entityID == null || entityID == 0) {
                String entityUUID = vm.getString("entityUUID");
                entityID = result.getID(entityUUID);
                vm.putLong("entityID", entityID);
            }

            // Histories whose entity could not be resolved are logged at WARNING and dropped, and
            // the rest are still saved.
            if (entityID != null) {
                toSave.add(vm);
            } else {
                String type = vm.getString("entityType");
                String entityUUID = vm.getString("entityUUID");
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not save history: missing ID for [" + type + "] with uuid=" + entityUUID);
            }
        });

        // All resolved histories go to the history service in one call, even when the list is
        // empty.
        service(DBHistoryService.class).updateHistories(toSave);
    }

    private void saveUser(ValueMap vm) {
        service(DBUserService.class).saveUser(vm);
    }

    private void removeExtensionDocument(Long documentID) {
        // A single id is wrapped in a list because the document service removes extension
        // documents in bulk.
        service(DBDocumentService.class).removeExtensionDocuments(Arrays.asList(documentID));
    }

    private void removeVertex(long workspaceId, Map data) {
        try {
            // The casts require data to hold a Long under id and a Boolean under
            // doNotUpdateLastModified.
            long id = (long) data.get("id");
            boolean ignoreLastModified = (boolean) data.get("doNotUpdateLastModified");
            service(DBVertexService.class).removeVerticesImpl(workspaceId, Arrays.asList(id), ignoreLastModified);
        } catch (OutOfDateException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } catch (LockException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void removeEdge(long repository, Map data) {
        try {
            long id = (long) data.get("id");
            boolean ignoreLastModified = (boolean) data.get("doNotUpdateLastModified");
            // Edge removal has the same data format and the same logging-only failure handling as
            // vertex removal.
            service(DBEdgeService.class).removeEdgesImpl(repository, Arrays.asList(id), ignoreLastModified);
        } catch (OutOfDateException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } catch (LockException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    private ValueMap asValueMap(Object data) {
        // Save payloads are expected to be ValueMap instances; any other type fails here with a
        // ClassCastException.
        return (ValueMap) data;
    }

    private Privileges privileges(long repoId) {
        // Privileges are fetched once per repository id and reused for every later operation on
        // that repository.
        return repoPrivileges.computeIfAbsent(repoId, id -> getPrivileges(id));
    }

    private boolean admin() {
        // The admin check runs at most once per instance; the unboxing below relies on admin being
        // filled here.
        if (admin == null)
            admin = isUserAdmin();
        return admin;
    }
    
    @SuppressWarnings("unchecked")
	protected <T extends AbstractDBService> T service(Class<T> serviceClass) {
        // Creates each service class at most once per instance, so every operation in a call
        // shares the same service objects.
        return (T) services.computeIfAbsent(serviceClass, key -> createService(key));
    }
}
