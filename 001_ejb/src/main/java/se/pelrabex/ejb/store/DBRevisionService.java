/*
 * Manages revisions of models and symbols: it freezes them with revision locks, creates new
 * numbered revisions by copying an entity and its dependent rows, keeps the snapshot membership
 * tables pointing at the right revision, and reads revision logs back as ValueMaps. Locking and
 * revision creation record RevisionLogEntity rows, and locking a model, creating a model revision
 * and repointing vertices also fire workflow events or change symbol bindings. New revisions come
 * from createModelRevision, createSymbolRevision or the batched createSymbolRevisions, which copy
 * the entity, swap the snapshot row for its uuid and then repoint vertices. Log reads load entries
 * by id and enrich them in a fixed order: revision numbers, triggering entries, then user headers.
 * Native SQL steps are usually preceded by em.flush so rows written through JPA are visible to
 * them.
 */
package se.pelrabex.ejb.store;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.Privileges;
import se.pelrabex.ejb.entities.BoundsEntity;
import se.pelrabex.ejb.entities.BreakDownEntity;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.DescriptionEntity;
import se.pelrabex.ejb.entities.DescriptionLanguageEntity;
import se.pelrabex.ejb.entities.EdgeEntity;
import se.pelrabex.ejb.entities.EdgeLanguageEntity;
import se.pelrabex.ejb.entities.ExtensionDocumentEntity;
import se.pelrabex.ejb.entities.ExternalDocLinkEntity;
import se.pelrabex.ejb.entities.LayerEntity;
import se.pelrabex.ejb.entities.ModelLanguageEntity;
import se.pelrabex.ejb.entities.ModelRemovalHistoryEntity;
import se.pelrabex.ejb.entities.PluginDataEntity;
import se.pelrabex.ejb.entities.PluginRelationEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.RevisionLogEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SwimlaneModelEntity;
import se.pelrabex.ejb.entities.SwimlaneRelationEntity;
import se.pelrabex.ejb.entities.SwimlaneSettingsEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.ejb.entities.SymbolLanguageEntity;
import se.pelrabex.ejb.entities.VertexEntity;
import se.pelrabex.ejb.store.event.WorkflowEvent;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Works through members inherited from AbstractDBService: em, eventProvider, clientCall,
 * createService, getUser, getUserId, getPrivileges and the lockModel and lockSymbol overloads that
 * take an id or entity plus a last-seen date.
 */
public class DBRevisionService extends AbstractDBService implements RevisionService {

    private static final Logger LOG = Logger.getLogger(DBRevisionService.class.getName());
    
    /**
     * Hands the EJB session context to the base service, which the inherited user and privilege
     * lookups work from.
     */
    public DBRevisionService(SessionContext ctx){
        super(ctx);
    }

    /**
     * Returns, for each requested model id, the seconds since its newest revision log entry of any
     * reason, or -1 when the model has no entry. The newest entry is the last in each list because
     * getLogEntries sorts ascending by timestamp. Example: an entry written 90,500 ms ago yields
     * 90.
     */
    @Override
    public Map<Long, Long> getTimeSinceWorkflowStatusChange(List<Long> modelIDs) {
        Map<Long, Long> result = new HashMap<>();

        // An empty id list returns an empty map without running any query.
        if (modelIDs.isEmpty()) {
            return result;
        }

        List<ValueMap> logEntries = getLogEntriesForModels(modelIDs);

        Map<Long, List<ValueMap>> logEntriesByModel = new HashMap<>();

        // Seeding every requested id with an empty list lets models without entries reach the -1
        // branch below and lets the next loop append without creating lists.
        for (Long l : modelIDs) {
            logEntriesByModel.put(l, new ArrayList<>());
        }

        for (ValueMap vm : logEntries) {
            long modelID = vm.getLong("modelID");
            logEntriesByModel.get(modelID).add(vm); // all objects should be in the map already
        }

        for (Map.Entry<Long, List<ValueMap>> entry :
                logEntriesByModel.entrySet()) {
            List<ValueMap> logItems = entry.getValue();

            if (logItems.isEmpty()) {
                result.put(entry.getKey(), -1L);
                continue;
            }

            // The ascending timestamp sort done in getLogEntries makes the last element the most
            // recent entry.
            ValueMap log = logItems.get(logItems.size() - 1);
            Date entryAdded = log.getDate("timestamp");
            Date now = new Date();
            // Milliseconds are turned into whole seconds by integer division, so fractions of a
            // second are dropped.
            long duration = (now.getTime() - entryAdded.getTime()) / 1000;
            result.put(entry.getKey(), duration);
        }

        return result;
    }

    /**
     * Splits the id list into pages of 500 and runs the model log query once per page, so no
     * single IN list exceeds 500 ids. Example: 1,200 ids give pages covering 0 to 499, 500 to 999
     * and 1,000 to 1,199. Each page is sorted on its own, but because pages hold distinct model
     * ids, every entry of one model lands in the same page and stays in ascending order.
     */
    @Override
    public List<ValueMap> getLogEntriesForModels(List<Long> modelIDList) {
        int pageSize = 500;

        List<ValueMap> result = new ArrayList<>();

        for ( int i = 0; i < modelIDList.size(); i += pageSize) {
            
            // subList is a view of the caller's list, and Math.min clips the last page to the
            // list's end.
            List<Long> sub = modelIDList.subList(i, Math.min(i + pageSize, modelIDList.size()));

            // Passing true makes findRevisionNumbers use the model revision query for these
            // entries.
            result.addAll(getLogEntries(em.createNamedQuery("RevisionService.logForModels").setParameter("idList", sub).getResultList(), true));
        }

        return result;
    }

    /**
     * Runs a single query with the whole id list, with no paging, and passes false so revision
     * numbers are read from the symbol revision query.
     */
    @Override
    public List<ValueMap> getLogEntriesForSymbols(List<Long> symbolIDList) {
        return getLogEntries(em.createNamedQuery("RevisionService.logForSymbols").setParameter("idList", symbolIDList).getResultList(), false);
    }

    /**
     * Resolves the ids from the named query, then builds symbol headers through DBSymbolService;
     * lockModel reads the id and lastModified keys of these maps.
     */
    @Override
    public List<ValueMap> getOpenSymbolsInModel(long modelID) {
        List<Long> idList = em.createNamedQuery("RevisionService.openSymbolsInModel").setParameter("modelID", modelID).getResultList();
        DBSymbolService symbolService = createService(DBSymbolService.class);
        return symbolService.getSymbolsInSnapshotImpl(idList, null, false);
    }

    /**
     * Turns the ids of locked models that use the symbol in this snapshot into full model headers
     * via the model service.
     */
    @Override
    public List<ValueMap> getLockedModelsUsingSymbol(long snapshotID, long symbolID) {
        List<Long> idList = getLockedModelsUsingSymbolIDList(snapshotID, symbolID);
        ModelService modelService = createService(DBModelService.class);
        return modelService.getModels(idList);
    }

    /**
     * Takes edit locks on every model, then every symbol, each checked against the date the client
     * last saw. The first LockException or OutOfDateException ends the loop and returns false;
     * locks taken before that point are not released here. Two empty maps return true.
     */
    @Override
    public boolean obtainLocks(Map<Long, Date> models, Map<Long, Date> symbols) {
        try {
            for (Map.Entry<Long, Date> idEntry : models.entrySet()) {
                lockModel(idEntry.getKey(), idEntry.getValue());
            }
            for (Map.Entry<Long, Date> idEntry : symbols.entrySet()) {
                lockSymbol(idEntry.getKey(), idEntry.getValue());
            }
        }
        catch (LockException ex) {
            return false;
        }
        catch (OutOfDateException ex) {
            return false;
        }
        return true;
    }

    /**
     * Freezes a model revision: rejects it with RevisionException if already revision-locked,
     * takes the edit lock, sets the revision lock, moves the workflow to APPROVED and fires a
     * WorkflowEvent. It then logs LOCKED_MODEL_BY_USER and locks every symbol listed by
     * getOpenSymbolsInModel, logging each with the model entry as its trigger. The result is the
     * model log entry with the locked symbol headers under lockedSymbols.
     */
    @Override
    public ValueMap lockModel(long modelID, Date modelLastModified, Map<Long, Date> symbols, String logMessage) throws LockException, OutOfDateException, RevisionException {
        // Fetched first so the returned entry carries the acting user's header without another
        // lookup later.
        ValueMap userMap = getCurrentUser();
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        // Checking the revision lock before the edit lock makes an already frozen model fail with
        // RevisionException rather than a lock or date error.
        if (model.isRevisionLocked()) {
            throw new RevisionException();
        }
        lockModel(model, modelLastModified);
        model.setRevisionLocked(true);
        
        // set workflow state to APPROVED
        String oldState = model.getWorkflowState();
        model.setWorkflowState("APPROVED");
        String newState = "APPROVED";
        DBModelService modelService = createService(DBModelService.class);
        List<ValueMap> approvers = modelService.getUsersByWorkflowRole(modelID, "APPROVER");
        List<ValueMap> reviewers = modelService.getUsersByWorkflowRole(modelID, "REVIEWER");
        List<ValueMap> maints = modelService.getUsersByWorkflowRole(modelID, "MAINTAINER");
        // Each map goes from userId to the global identifier; a user listed twice under one role
        // collapses to a single key.
        Map<String, String> as = new HashMap<>();
        Map<String, String> rs = new HashMap<>();
        Map<String, String> ms = new HashMap<>();
        for (ValueMap revVM : approvers) {
            as.put(revVM.getString("userId"), revVM.getString("globally_unique_user_identifier"));
        }
        for (ValueMap revVM : reviewers) {
            rs.put(revVM.getString("userId"), revVM.getString("globally_unique_user_identifier"));
        }
        for (ValueMap maintVM : maints) {
            ms.put(maintVM.getString("userId"), maintVM.getString("globally_unique_user_identifier"));
        }  
        RepositoryEntity repositoryEntity = model.getRepositoryEntity();
        
        // The creator pair uses the same userId to global identifier shape as the role maps.
        Map.Entry<String, String> creator = new AbstractMap.SimpleEntry<>(model.getCreatedBy().getUserId(), model.getCreatedBy().getGlobalID());
        eventProvider.getEvent(WorkflowEvent.class).fire(new WorkflowEvent(WorkflowEvent.RepositoryInfo.newRepositoryInfo(repositoryEntity.getName(), repositoryEntity.getId()), WorkflowEvent.ModelInfo.newModelInfo(model.getDefaultTitle(), model.getId(),
                model.getUuid()), oldState, newState, ms, as, rs, creator, getUserId(), clientCall));
        
        RevisionLogEntity modelLogEntry = new RevisionLogEntity(getUser(), model, RevisionLogType.LOCKED_MODEL_BY_USER, logMessage);
        model.getRevisionLog().add(modelLogEntry);
        em.persist(modelLogEntry);

        // Each symbol is edit-locked with the lastModified value read here, so a symbol changed
        // since this read aborts the whole call with OutOfDateException.
        List<ValueMap> symbolMap = getOpenSymbolsInModel(modelID);
        for (ValueMap mappedSymbol : symbolMap) {
            SymbolEntity symbol = em.find(SymbolEntity.class, mappedSymbol.getLong("id"));
            lockSymbol(symbol, mappedSymbol.getDate("lastModified"));
            symbol.setRevisionLocked(true);
            RevisionLogEntity symbolLogEntry = new RevisionLogEntity(getUser(), symbol, RevisionLogType.LOCKED_SYMBOL_IN_MODEL, null);
            symbol.getRevisionLog().add(symbolLogEntry);
            // The trigger link lets findTriggers later show this symbol entry together with the
            // model lock that caused it.
            symbolLogEntry.setTrigger(modelLogEntry);
            em.persist(symbolLogEntry);
        }

        ValueMap result = createLogEntry(modelLogEntry, userMap);
        result.putList("lockedSymbols", symbolMap);
        return result;
    }

    /**
     * Same flow as the model form without workflow changes or cascading: rejects a revision-locked
     * symbol, takes the edit lock against lastSeen, sets the revision lock and logs
     * LOCKED_SYMBOL_BY_USER.
     */
    @Override
    public ValueMap lockSymbol(long symbolID, Date lastSeen, String logMessage) throws LockException, OutOfDateException, RevisionException {
        ValueMap userMap = getCurrentUser();
        SymbolEntity symbol = em.find(SymbolEntity.class, symbolID);
        if (symbol.isRevisionLocked()) {
            throw new RevisionException();
        }
        lockSymbol(symbol, lastSeen);
        symbol.setRevisionLocked(true);

        RevisionLogEntity symbolLogEntry = new RevisionLogEntity(getUser(), symbol, RevisionLogType.LOCKED_SYMBOL_BY_USER, logMessage);
        symbol.getRevisionLog().add(symbolLogEntry);
        em.persist(symbolLogEntry);

        return createLogEntry(symbolLogEntry, userMap);
    }

    /**
     * Starts a new editable revision of a model in a snapshot. The result maps ChartModelEntity to
     * the new model id and SymbolEntity to ids of new symbol revisions made for symbols in the
     * model that no locked model uses any more. It ends with checkMissingSymbolInSnapshot, which
     * throws if a vertex in the snapshot points at a symbol outside it.
     */
    @Override
    public Map<String, Collection<Long>> newModel(long snapshotID, long oldModelID, Date lastSeen, String logMessage) throws LockException, OutOfDateException {
        // A model outside the snapshot is refused with a plain RuntimeException before any lock is
        // taken.
        if (!isModelInSnapshot(snapshotID, oldModelID)) {
            throw new RuntimeException("Model with id " + oldModelID + " is not in snapshot with id " + snapshotID);
        }
        
        // The edit lock is taken against lastSeen first, so a stale client fails before anything
        // is copied.
        lockModel(oldModelID, lastSeen);
        ChartModelEntity newModel = createModelRevision(snapshotID, oldModelID);

        RevisionLogEntity modelLogEntry = new RevisionLogEntity(getUser(), newModel, RevisionLogType.NEW_MODEL_BY_USER, logMessage);
        newModel.getRevisionLog().add(modelLogEntry);
        em.persist(modelLogEntry);

        Set<Long> ids = new HashSet<>();
        ids.add(newModel.getId());
        
        Map<String, Collection<Long>> resultMap = new HashMap<>();
        resultMap.put("ChartModelEntity", ids);
        
        // Symbol revisions are made after the model copy, which has already swapped the snapshot
        // row to the new model.
        resultMap.put("SymbolEntity", unlockSymbolsInModelIfPossible(snapshotID, newModel, logMessage));

        checkMissingSymbolInSnapshot(snapshotID);
        
        return resultMap;
    }

    /**
     * Starts a new revision of a symbol. If no locked model in the snapshot uses it, one new
     * symbol revision is made and vertices in the snapshot's models are repointed to it. Otherwise
     * every such locked model gets a new editable revision, and unlockSymbolsInModelIfPossible
     * creates new revisions for those models' symbols that no locked model still uses.
     */
    @Override
    public Map<String, Collection<Long>> newSymbol(long snapshotID, long oldSymbolID, Date lastSeen, String logMessage) throws LockException, OutOfDateException {
        if (!isSymbolInSnapshot(snapshotID, oldSymbolID)) {
            throw new RuntimeException("Symbol with id " + oldSymbolID + " is not in snapshot with id " + snapshotID);
        }

        lockSymbol(oldSymbolID, lastSeen);
        Collection<RevisionLogEntity> nonTriggers = new HashSet<>();
        Map<String, Collection<Long>> resultMap = new HashMap<>();
        Set<Long> modelIds = new HashSet<>();
        resultMap.put("ChartModelEntity", modelIds);
        Set<Long> symbolIds = new HashSet<>();
        resultMap.put("SymbolEntity", symbolIds);

        // An empty list means the symbol is not frozen by any locked model, so it can be revised
        // directly.
        List<Long> lockedModels = getLockedModelsUsingSymbolIDList(snapshotID, oldSymbolID);
        if (lockedModels.isEmpty()) {
            long newSymbolID = createSymbolRevision(snapshotID, oldSymbolID).getId();
            symbolIds.add(newSymbolID);
            // Map.of gives a single old to new pair, which updateVertices applies to vertices of
            // models in this snapshot.
            updateVertices(snapshotID, Map.of(oldSymbolID, newSymbolID));
        }
        else {
            for (long oldModelID : lockedModels) {
                // createModelRevision replaces the locked model's snapshot row with the new
                // revision, so later lookups of locked users see fewer locked models.
                ChartModelEntity newModel = createModelRevision(snapshotID, oldModelID);
                symbolIds.addAll(unlockSymbolsInModelIfPossible(snapshotID, newModel, logMessage));

                // The entry records that the model was revised because it contains the symbol, and
                // is attached to the new model's log collection.
                RevisionLogEntity modelLogEntry = new RevisionLogEntity(getUser(), newModel, RevisionLogType.NEW_MODEL_CONTAINS_SYMBOL, logMessage);
                newModel.getRevisionLog().add(modelLogEntry);
                nonTriggers.add(modelLogEntry);
                modelIds.add(newModel.getId());
            }
        }
        
        checkMissingSymbolInSnapshot(snapshotID);

        return resultMap;
    }

    /**
     * Appends a CHANGES_IN_REVISION entry with message and SVG to the model without any lock or
     * revision-lock check, and returns it with the current user's header.
     */
    @Override
    public ValueMap addLogEntryToModel(long modelID, String message, String modelSvg) {
        ValueMap userMap = getCurrentUser();
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        RevisionLogEntity entity = new RevisionLogEntity(getUser(), model, RevisionLogType.CHANGES_IN_REVISION, message, modelSvg);
        model.getRevisionLog().add(entity);
        em.persist(entity);
        return createLogEntry(entity, userMap);
    }

    /**
     * The id passed as modelID is loaded as a SymbolEntity, and a CHANGES_IN_REVISION entry
     * without SVG is appended to it.
     */
    @Override
    public ValueMap addLogEntryToSymbol(long modelID, String message) {
        ValueMap userMap = getCurrentUser();
        SymbolEntity symbol = em.find(SymbolEntity.class, modelID);
        RevisionLogEntity entity = new RevisionLogEntity(getUser(), symbol, RevisionLogType.CHANGES_IN_REVISION, message);
        symbol.getRevisionLog().add(entity);
        em.persist(entity);
        return createLogEntry(entity, userMap);
    }

    /**
     * Lists every revision of the model uuid in the repository via the named query;
     * createRevisionInfo reads id, revision, parent revision, lock flag and, when the row has one,
     * workflow state.
     */
    @Override
    public List<ValueMap> getModelRevisions(long repositoryID, String modelUUID) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("RevisionService.listModelRevisions").
                setParameter("uuid", modelUUID).
                setParameter("repositoryID", repositoryID).
                getResultList());
        return createRevisionInfo(rs);
    }

    @Override
    public List<ValueMap> getSymbolRevisions(long repositoryID, String symbolUUID) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("RevisionService.listSymbolRevisions").
                setParameter("uuid", symbolUUID).
                setParameter("repositoryID", repositoryID).
                getResultList());
        return createRevisionInfo(rs);
    }
    
    /**
     * Loads every log entry for all revisions sharing the model uuid in the repository, enriched
     * and sorted by getLogEntries.
     */
    @Override
    public List<ValueMap> getAllLogEntriesForModel(long repositoryID, String modelUUID) {
        List<Long> idList = em.createNamedQuery("RevisionService.allLogEntriesForModel").
                setParameter("repositoryID", repositoryID).
                setParameter("modelUUID", modelUUID).
                getResultList();
        return getLogEntries(idList, true);
    }

    @Override
    public List<ValueMap> getAllLogEntriesForSymbol(long repositoryID, String symbolUUID) {
        List<Long> idList = em.createNamedQuery("RevisionService.allLogEntriesForSymbol").
                setParameter("repositoryID", repositoryID).
                setParameter("symbolUUID", symbolUUID).
                getResultList();
        return getLogEntries(idList, false);
    }

    /**
     * Both positional parameters take the snapshot id. Each returned row is a vertex id, symbol id
     * and model id, and all rows are joined into one exception message. Example: two rows give
     * "[In model 5, vertex 9 refers to symbol 3 which is not in snapshot 1,In model 6, …]". No
     * rows means the method returns quietly.
     */
    void checkMissingSymbolInSnapshot(long snapshotId) {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("RevisionService.findSymbolsMissingFromSnapshot").setParameter(1, snapshotId).setParameter(2, snapshotId).getResultList());
        List<String> errors = new ArrayList<>();
        while (rs.nextRow()) {
            long vertexId = rs.nextLong();
            long symbolId = rs.nextLong();
            long modelId = rs.nextLong();
            errors.add(String.format("In model %s, vertex %s refers to symbol %s which is not in snapshot %s",
                    modelId, vertexId, symbolId, snapshotId));
        }
        if (!errors.isEmpty()) {
            String errorMessage = errors.stream().collect(Collectors.joining(",", "[", "]"));
            throw new RuntimeException(errorMessage);
        }
    }
    
    /**
     * Unlocks all symbols in a newly created model if possible. 
     * @param newModel model which will be scanned for symbols to unlock. 
     * @return a collection of ids of the new symbol revisions
     */
    private Set<Long> unlockSymbolsInModelIfPossible(long snapshotID,
        ChartModelEntity newModel, String logMessage) throws OutOfDateException, LockException{
        
        // The set removes a symbol used by several vertices, based on SymbolEntity equality.
        Set<SymbolEntity> symbolsInModel = new HashSet<>();
        for (VertexEntity vertex : newModel.getVertexEntities()){
            symbolsInModel.add(vertex.getSymbolEntity());
        }
        
        // A model without vertices skips the lookup and returns an empty set.
        if (!symbolsInModel.isEmpty()){
            return unlockSymbolsIfPossible(snapshotID, symbolsInModel, logMessage);
        }
        return new HashSet<>();
    }
    
    /**
     * Unlocks the symbols that can be unlocked from the given symbols.
     * @return ids of the new revisions of the unlocked symbols
     */
    private Set<Long> unlockSymbolsIfPossible(long snapshotID, Set<SymbolEntity> symbols, String logMessage) throws LockException, OutOfDateException{
        
        Set<Long> symbolIds = symbols.stream().map(SymbolEntity::getId).collect(Collectors.toSet());
        
        // getLockedModelsUsingSymbolIDs seeds every id with an empty list, so a symbol used by no
        // locked model keeps an empty list and counts as unlockable. Example: ids 7 and 9 with one
        // row (9, 42) give 7 to [] and 9 to [42], so only 7 is unlockable.
        Set<Long> unlockable = getLockedModelsUsingSymbolIDs(snapshotID, symbolIds).entrySet().stream().filter(entry -> entry.getValue().isEmpty()).map(entry -> entry.getKey()).collect(Collectors.toSet());
        
        Set<SymbolEntity> symbolsToUnlock = symbols.stream().filter(symbol -> unlockable.contains(symbol.getId())).collect(Collectors.toSet());
        
        if (!symbolsToUnlock.isEmpty()){
            return newSymbolsNonCascading(snapshotID, symbolsToUnlock, logMessage);
        }
        return new HashSet<>();
    }    
    
    /**
     * Batch form of symbol revisioning: checks that every symbol is in the snapshot, edit-locks
     * all of them against their own lastModified, creates the revisions together, logs
     * NEW_SYMBOL_BY_USER on each and repoints the snapshot's vertices. Returns the new revision
     * ids; empty input returns an empty set at once.
     */
    private Set<Long> newSymbolsNonCascading(long snapshotID, Collection<SymbolEntity> oldSymbols,
            String logMessage) throws LockException, OutOfDateException{

        if (oldSymbols.isEmpty()) return new HashSet<>();

        List<Long> symbolIDs = oldSymbols.stream().map(SymbolEntity::getId).collect(Collectors.toList());
        // The check is all-or-nothing; one symbol outside the snapshot aborts before any lock is
        // taken.
        if (!isSymbolsInSnapshot(snapshotID, symbolIDs)) {
            throw new RuntimeException("One or more symbols in " + symbolIDs + " are not in snapshot with id "
                    + snapshotID);
        }
        
        // Locks are taken before copying so a lock or date failure leaves no new revisions behind
        // in this call.
        lockSymbols(oldSymbols);
        Map<Long, Long> newSymbolRevisions = new HashMap<>();

        Set<Long> ids = new HashSet<>();

        Map<Long, SymbolEntity> newSymbols = createSymbolRevisions(snapshotID, oldSymbols);

        for (Map.Entry<Long, SymbolEntity> entry : newSymbols.entrySet()) {
            Long oldSymbolID = entry.getKey();
            SymbolEntity newSymbol = entry.getValue();
            
            RevisionLogEntity symbolLogEntry =
                new RevisionLogEntity(getUser(), newSymbol, RevisionLogType.NEW_SYMBOL_BY_USER, logMessage);
            newSymbol.getRevisionLog().add(symbolLogEntry);

            ids.add(newSymbol.getId());
            // newSymbolRevisions holds old id to new id for updateVertices after the loop.
            newSymbolRevisions.put(oldSymbolID, newSymbol.getId());

            em.persist(symbolLogEntry);
        }
        
        updateVertices(snapshotID, newSymbolRevisions);    

        return ids;
    }
    
    /**
     * Batched revision copy for many symbols. It refuses a locked snapshot, finds each uuid's next
     * revision number, clones every old symbol's fields and languages, persists it and copies its
     * plugin data, then batch-copies descriptions, documents, extension documents, breakdowns and
     * properties, and finally rebinds snapshot membership. Returns old symbol id to new entity;
     * empty input returns an empty map.
     */
    private Map<Long, SymbolEntity> createSymbolRevisions(long snapshotId, Collection<SymbolEntity> oldSymbols) {
        if (oldSymbols.isEmpty()) return new HashMap<>();
        
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotId);
        // createSnapshot marks snapshots locked, so revisions can never be created inside one.
        if (snapshot.isLocked()) {
            throw new IllegalStateException("Cannot create revisions in locked workspace.");
        }

        Map<String, Integer> nextRevs = new HashMap<>();
        List<String> uuidList = oldSymbols.stream().map(SymbolEntity::getUuid).collect(Collectors.toList());
        // The highest revision per uuid is read in chunks of 500 uuids, limited to the snapshot's
        // repository.
        chunks(uuidList, 500)
                .forEach((uuids) -> {
                    List<Object[]> nextRevResult = em.createQuery("Select s.uuid, Max(s.revision) From SymbolEntity s " +
                                "Where s.uuid in :uuidList " +
                                "And s.repositoryEntity =:repo Group By s.uuid")
                            .setParameter("uuidList", uuids)
                            .setParameter("repo", snapshot.getRepository()).getResultList();
                    for (Object[] rowObj : nextRevResult) {
                        String uuid = (String)rowObj[0];
                        Integer rev = (Integer)rowObj[1];
                        // The next number is the current maximum plus one. Example: revisions 1, 2
                        // and 4 exist for a uuid, so the new one becomes 5.
                        nextRevs.put(uuid, rev + 1);
                    }
                });

        Map<Long, SymbolEntity> newSymbols = new HashMap<>();

        Set<Long> oldSymbolIDs = oldSymbols.stream().map(SymbolEntity::getId).collect(Collectors.toSet());
        chunks(oldSymbolIDs, 500)
                .forEach((oldSymbolIDsChunk) -> {

                    List<SymbolEntity> oss = em.createNamedQuery("RevisionService.symbolsByIds").
                            setParameter("idList", oldSymbolIDsChunk).
                            getResultList();
                    
                    // Old symbols are reloaded by id so their fields are read from the entities
                    // the query returns.
                    for (SymbolEntity oldSymbol: oss) {
                        SymbolEntity newSymbol = new SymbolEntity(oldSymbol.getObjectType());
                        newSymbol.setId(0L);

                        newSymbol.setUuid(oldSymbol.getUuid());
                        newSymbol.setRepositoryEntity(oldSymbol.getRepositoryEntity());

                        newSymbol.setLastModified(oldSymbol.getLastModified());
                        newSymbol.setCreated(oldSymbol.getCreated());
                        // The edit lock and locking user are cleared and the revision lock is
                        // false, so the new revision starts editable.
                        newSymbol.setLocked(null);
                        newSymbol.setLockedBy(null);

                        newSymbol.setPermissions(oldSymbol.getPermissions());
                        newSymbol.setOwner(oldSymbol.getOwner());
                        newSymbol.setGroup(oldSymbol.getGroup());
                        newSymbol.setLastModifiedBy(oldSymbol.getLastModifiedBy());
                        newSymbol.setCreatedBy(oldSymbol.getCreatedBy());

                        newSymbol.setRevision(nextRevs.get(oldSymbol.getUuid()));
                        // The parent revision records which revision this copy came from.
                        newSymbol.setParentRevision(oldSymbol.getRevision());
                        newSymbol.setRevisionLocked(false);

                        newSymbol.setReferenceID(oldSymbol.getReferenceID());
                        newSymbol.setPrefix(oldSymbol.getPrefix());
                        newSymbol.setPrefixLocked(oldSymbol.isPrefixLocked());
                        newSymbol.setHistoryPath(oldSymbol.getHistoryPath());
                        newSymbol.setHistoryEdited(oldSymbol.isHistoryEdited());

                        newSymbol.setAlternativeSymbol(oldSymbol.getAlternativeSymbol());
                        copyLanguages(oldSymbol, newSymbol);

                        // Persisted before copyPluginData, which stores newSymbol.getId() in the
                        // new plugin data rows.
                        em.persist(newSymbol);
                        copyPluginData(oldSymbol, newSymbol);
                        newSymbols.put(oldSymbol.getId(), newSymbol);
                    }
                });
        // These batch copies run only after every clone exists, because each one looks up the new
        // symbol by the old id in newSymbols.
        copyDescriptionsBatch(oldSymbols, newSymbols);
        copyDocumentsBatch(oldSymbols, newSymbols);
        copyExtensionDocumentsBatch(oldSymbols, newSymbols);
        copyBreakDownsBatch(oldSymbols, newSymbols);
        copyPropertiesBatch(oldSymbols, newSymbols);
        // Membership is rebound last, once every new symbol has an id to insert.
        addSymbolsToSnapshotBatch(snapshotId, newSymbols);
        return newSymbols;
    }
    
    /**
     * Splits a collection into lists of at most chunkSize by grouping on a running index divided
     * by the size. Example: 1,200 items with size 500 give groups 0, 1 and 2 of 500, 500 and 200
     * items. groupingBy returns a HashMap, so the order of chunks is unspecified, while items
     * inside a chunk keep the source order. An empty source gives an empty stream.
     */
    private static <T> Stream<List<T>> chunks(Collection<T> source, int chunkSize) {
        AtomicInteger counter = new AtomicInteger(0);
        return source.stream()
                .collect(Collectors.groupingBy(id -> counter.getAndIncrement() / chunkSize))
                .values().stream();
    }

    /**
     * For each chunk, deletes the snapshot's rows for those uuids and inserts one row per new
     * symbol, so the snapshot ends with exactly the new revision for each uuid.
     */
    private void addSymbolsToSnapshotBatch(long snapshotId, Map<Long, SymbolEntity> idUUID) {
        int chunkSize = 500;
        chunks(idUUID.entrySet(), chunkSize)
                .forEach((ids) -> {
                    // Placeholders start at 2 because ?1 is the snapshot id. Example: three
                    // entries give "(?2,?3,?4)".
                    String uuidsToPrepare = IntStream.iterate(2, i -> i+1)
                            .mapToObj(i -> "?"+i)
                            .limit(ids.size())
                            .collect(Collectors.joining(",", "(", ")"));

                    String deleteString = "DELETE FROM snapshot_symbol WHERE fk_snapshot = ?1 AND symbol_uuid IN " + uuidsToPrepare;
                    Query deleteQuery = em.createNativeQuery(deleteString)
                            .setParameter(1, snapshotId);
                    for (int i = 0; i < ids.size(); i++) {
                        // The offset of 2 matches the numbering built above.
                        deleteQuery.setParameter(i +2, ids.get(i).getValue().getUuid());
                    }
                    deleteQuery.executeUpdate();

                    // Each row takes three numbered parameters: snapshot id, symbol id, uuid.
                    // Example: two entries give "(?1,?2,?3),(?4,?5,?6)".
                    String valuesToPrepare = IntStream.iterate(1, i -> i+3)
                            .mapToObj(i -> "("+"?"+i+","+"?"+(i+1)+","+"?"+(i+2)+")")
                            .limit(ids.size())
                            .collect(Collectors.joining(","));

                    String insert = "INSERT INTO snapshot_symbol VALUES " + valuesToPrepare;
                    Query insertQuery = em.createNativeQuery(insert);
                    // The iterator walks the same chunk list in the same order the row
                    // placeholders were built for.
                    Iterator<Map.Entry<Long, SymbolEntity>> iterator = ids.iterator();
                    for (int i = 0; i < ids.size() * 3; i += 3) {
                        Map.Entry<Long, SymbolEntity> entry = iterator.next();
                        insertQuery = insertQuery
                                .setParameter(i+1, snapshotId)
                                .setParameter(i+2, entry.getValue().getId())
                                .setParameter(i+3, entry.getValue().getUuid());
                    }
                    insertQuery.executeUpdate();
                });
    }

    /**
     * Copies symbol_property rows from each old symbol to its new revision. The flush writes the
     * new symbols first so the native inserts can reference their ids. Rows are read in chunks of
     * 500 ids, with the old id kept as a string and parsed back to find the new symbol.
     */
    private void copyPropertiesBatch(Collection<SymbolEntity> oldSymbols, Map<Long, SymbolEntity> newSymbols) {
        em.flush();
        List<String[]> rows = new ArrayList<>();
        chunks(oldSymbols.stream().map(SymbolEntity::getId).collect(Collectors.toList()), 500)
                .forEach(ids -> {
                    String sql = "SELECT fk_symbol, plugin_uuid, property_name, property_value FROM symbol_property WHERE fk_symbol IN "
                            + ids.stream()
                                    .map(id -> id.toString())
                                    .collect(Collectors.joining(",", "(", ")"));
                    JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
                    while (rs.nextRow()) {
                        rows.add(new String[]{rs.nextLong().toString(), rs.nextString(), rs.nextString(), rs.nextString()});
                    }
                });
        if (!rows.isEmpty()) {
            // One prepared insert is reused for every row; the four values follow the column order
            // of the select: symbol id, plugin uuid, name, value.
            Query query = em.createNativeQuery("INSERT INTO symbol_property VALUES (?, ?, ?, ?)");
            for (String[] row : rows) {
                String oldIDString = row[0];
                long oldID = Long.parseLong(oldIDString);
                SymbolEntity newEntry = newSymbols.get(oldID);
                // An old id with no matching new symbol aborts the whole copy with a
                // RuntimeException.
                if (newEntry == null) {
                    throw new RuntimeException("Failed to copy symbol_property. No new symbol found for symbol id='" + oldIDString + "'");
                }
                long newID = newEntry.getId();
                query.setParameter(1, newID);
                query.setParameter(2, row[1]);
                query.setParameter(3, row[2]);
                query.setParameter(4, row[3]);
                query.executeUpdate();
            }
        }
    }

    /**
     * Clones each breakdown row of the old symbols with the same model and owning flag but
     * pointing at the new symbol revision.
     */
    private void copyBreakDownsBatch(Collection<SymbolEntity> oldSymbols, Map<Long, SymbolEntity> newSymbols) {
        List<BreakDownEntity> breakDowns = new ArrayList<>();
        chunks(oldSymbols.stream().map(SymbolEntity::getId).collect(Collectors.toList()), 500)
                .forEach(ids -> {
                    breakDowns.addAll(em.createQuery("SELECT bd FROM BreakDownEntity bd WHERE bd.symbolID IN :symbolIDs")
                            .setParameter("symbolIDs", ids).getResultList());
                });
        for (BreakDownEntity bd : breakDowns) {
            BreakDownEntity clone = new BreakDownEntity(bd.getModelEntity(), newSymbols.get(bd.getSymbolEntity().getId()), bd.isOwning());
            em.persist(clone);
        }
    }

    /**
     * Clones extension documents of the old symbols onto their new revisions; the model link is
     * null because these documents belong to a symbol.
     */
    private void copyExtensionDocumentsBatch(Collection<SymbolEntity> oldSymbols, Map<Long, SymbolEntity> newSymbols) {
        List<ExtensionDocumentEntity> oldDocs = new ArrayList<>();
        chunks(oldSymbols.stream().map(SymbolEntity::getId).collect(Collectors.toList()), 500)
                .forEach(ids -> {
                    oldDocs.addAll(em.createQuery("SELECT doc FROM ExtensionDocumentEntity doc WHERE doc.symbolID IN :symbolIDs")
                            .setParameter("symbolIDs", ids).getResultList());
                });
        for (ExtensionDocumentEntity doc : oldDocs) {
            ExtensionDocumentEntity clonedDoc = new ExtensionDocumentEntity();
            clonedDoc.setModel(null);
            clonedDoc.setSymbol(newSymbols.get(doc.getSymbol().getId()));
            clonedDoc.setUuid(doc.getUuid());
            clonedDoc.setCreated(doc.getCreated());
            clonedDoc.setHref(doc.getHref());
            clonedDoc.setIcon(doc.getIcon());
            clonedDoc.setIsLeaf(doc.isIsLeaf());
            clonedDoc.setIsNew(doc.getIsNew());
            clonedDoc.setName(doc.getName());
            clonedDoc.setPosition(doc.getPosition());
            clonedDoc.setProvider(doc.getProvider());
            clonedDoc.setRepository(doc.getRepository());
            em.persist(clonedDoc);
        }
    }

    /**
     * Clones external document links, keeping uuid, source, document id and position, with the new
     * symbol as owner and no model.
     */
    private void copyDocumentsBatch(Collection<SymbolEntity> oldSymbols, Map<Long, SymbolEntity> newSymbols) {
        List<ExternalDocLinkEntity> oldDocs = new ArrayList<>();
        chunks(oldSymbols.stream().map(SymbolEntity::getId).collect(Collectors.toList()), 500)
            .forEach(ids -> {
                oldDocs.addAll(em.createQuery("SELECT doc FROM ExternalDocLinkEntity doc WHERE doc.symbolID IN :symbolIDs")
                        .setParameter("symbolIDs", ids)
                        .getResultList());
            });
        for (ExternalDocLinkEntity doc : oldDocs) {
            ExternalDocLinkEntity clonedDoc = new ExternalDocLinkEntity();
            clonedDoc.setUuid(doc.getUuid());
            clonedDoc.setSourceId(doc.getSourceId());
            clonedDoc.setDocId(doc.getDocId());
            clonedDoc.setModelEntity(null);
            clonedDoc.setSymbolEntity(newSymbols.get(doc.getSymbolEntity().getId()));
            
            clonedDoc.setPosition(doc.getPosition());
            
            em.persist(clonedDoc);
        }
    }

    /**
     * Clones descriptions onto the new symbols, rebuilding every language text for the clone while
     * keeping each language row's uuid.
     */
    private void copyDescriptionsBatch(Collection<SymbolEntity> oldSymbols, Map<Long, SymbolEntity> newSymbols) {
        
        List<DescriptionEntity> oldDescs = new ArrayList<>();
        chunks(oldSymbols.stream().map(SymbolEntity::getId).collect(Collectors.toList()), 500)
                .forEach(list -> {
                    oldDescs.addAll(em.createQuery("SELECT d FROM DescriptionEntity d WHERE d.symbolID in :idList")
                            .setParameter("idList", list)
                            .getResultList());
                });
        for (DescriptionEntity desc : oldDescs) {
            DescriptionEntity clonedDesc = new DescriptionEntity();
            clonedDesc.setRepositoryEntity(desc.getRepositoryEntity());
            clonedDesc.setDescriptionTypeEntity(desc.getDescriptionTypeEntity());
            clonedDesc.setModelEntity(null);
            clonedDesc.setSymbolEntity(newSymbols.get(desc.getSymbolEntity().getId()));
            clonedDesc.setUuid(desc.getUuid());

            List<DescriptionLanguageEntity> newLanguages = new ArrayList<>();
            for (DescriptionLanguageEntity oldLang : desc.getLanguages()) {
                DescriptionLanguageEntity newLang = new DescriptionLanguageEntity(oldLang.getText(), clonedDesc, oldLang.getLanguageEntity());
                newLang.setUuid(oldLang.getUuid());
                
                newLanguages.add(newLang);
            }
            clonedDesc.setLanguages(newLanguages);

            em.persist(clonedDesc);
        }

    }

    /**
     * Builds symbol id to last-modified date from the entities themselves and hands it to
     * DBSymbolService.lockSymbols; a symbol given twice appears once.
     */
    private void lockSymbols(Collection<SymbolEntity> clientSymbols) throws LockException, OutOfDateException {
        Map<Long, Date> lockMap = new HashMap<>();
        for (SymbolEntity symbol : clientSymbols) {
            lockMap.put(symbol.getId(), symbol.getLastModified());
        }
        createService(DBSymbolService.class).lockSymbols(lockMap);
    }

    /**
     * Counts snapshot_symbol rows for the ids, 500 per query, and compares with the list size.
     * Example: ids 5 and 8 with only 5 in the snapshot give 1 against 2, so false. A repeated id
     * also makes the counts differ, and an empty list gives true.
     */
    private boolean isSymbolsInSnapshot(long snapshotID, List<Long> symbolIDs) {
        List<String> sqls = chunks(symbolIDs, 500)
                .map(ids -> ids.stream().map(id -> id.toString()).collect(Collectors.joining(",", "(", ")")))
                .map(idList -> "SELECT * FROM snapshot_symbol WHERE fk_snapshot = " + snapshotID + " AND fk_symbol in " + idList)
        .collect(Collectors.toList());
        int resultCount = 0;
        for (String sql : sqls) {
            resultCount += em.createNativeQuery(sql).getResultList().size();    
        }
        return resultCount == symbolIDs.size();
    }
    
    /**
     * Deleting by uuid before inserting leaves at most one revision per symbol uuid in the
     * snapshot; the same pattern in addModelToSnapshot does this for models.
     */
    private void addSymbolToSnapshot(long snapshotId, long symbolId, String uuid) {
        String sql = "DELETE FROM snapshot_symbol WHERE fk_snapshot = " + snapshotId + " AND symbol_uuid = ?";
        em.createNativeQuery(sql).setParameter(1, uuid).executeUpdate();
        sql = "INSERT INTO snapshot_symbol VALUES (" + snapshotId + ", " + symbolId + ", ?)";
        em.createNativeQuery(sql).setParameter(1, uuid).executeUpdate();
    }

    private void addModelToSnapshot(long snapshotId, long modelId, String uuid) {
        String sql = "DELETE FROM snapshot_model WHERE fk_snapshot = " + snapshotId + " AND model_uuid = ?";
        em.createNativeQuery(sql).setParameter(1, uuid).executeUpdate();
        sql = "INSERT INTO snapshot_model VALUES (" + snapshotId + ", " + modelId + ", ?)";
        em.createNativeQuery(sql).setParameter(1, uuid).executeUpdate();
    }

    /**
     * Reads id, revision number, parent revision and lock flag from each row, and a workflow state
     * only when the row has a fifth column.
     */
    private List<ValueMap> createRevisionInfo(JPQLResultSet rs) {
        List<ValueMap> result = new ArrayList<>();
        while (rs.nextRow()) {
            ValueMap vm = new ValueMap(ValueMap.Type.FULL, "RevisionInfo");
            vm.putLong("id", rs.nextLong());
            vm.putInteger("revisionNumber", rs.nextInteger());
            vm.putInteger("parentRevision", rs.nextInteger());
            vm.putBoolean("locked", rs.nextBoolean());
            if (rs.hasMoreColumns()) {
                vm.putString("workflowState", rs.nextString());
            }
            result.add(vm);
        }
        return result;
    }

    /**
     * Maps each requested symbol id to the locked models in the snapshot that use it. Every id
     * starts with an empty list, so unused symbols are still present; each row is a symbol id and
     * a model id.
     */
    private Map<Long, List<Long>> getLockedModelsUsingSymbolIDs(long snapshotID, Collection<Long> ids) {
        List rows = em.createNamedQuery("RevisionService.lockedModelsContainingSymbols").setParameter("snapshotID", snapshotID).setParameter("idList", ids).getResultList();
        Map<Long, List<Long>> result = new HashMap<>();
        ids.forEach(id -> result.computeIfAbsent(id, sid -> new ArrayList<>()));
        for (Object object : rows) {
            Object[] row = (Object[])object;
            Long symbolID = (Long)row[0];
            Long modelID = (Long)row[1];
            result.computeIfAbsent(symbolID, id -> new ArrayList<>()).add(modelID);
        }
        return result;
    }

    /**
     * The ids of locked models in the snapshot that use the given symbol; an empty result lets
     * newSymbol revise the symbol on its own.
     */
    private List<Long> getLockedModelsUsingSymbolIDList(long snapshotID, long symbolID) {
        return em.createNamedQuery("RevisionService.lockedModelsContainingSymbol").
            setParameter("snapshotID", snapshotID).
            setParameter("symbolID", symbolID).
            getResultList();
    }

    private List<Long> getUnlockableSymbols(long snapshotID, long modelID) {
        return em.createNamedQuery("RevisionService.lockedModelsContainingSymbol").
            setParameter("snapshotID", snapshotID).
            setParameter("symbolID", modelID).
            getResultList();
    }

    /**
     * Takes the first header returned for the current user id; the returned list must not be
     * empty.
     */
    private ValueMap getCurrentUser() {
        UserService svc = createService(DBUserService.class);
        return svc.getUserHeaders(Arrays.asList(getUserId())).get(0);
    }

    /**
     * Builds log entries for the given log ids: one query, then revision numbers, triggering
     * entries and user headers are filled in that order, because findUsers also resolves users of
     * the triggers found just before. The result is sorted ascending by timestamp. An empty id
     * list returns an empty list without querying.
     */
    private List<ValueMap> getLogEntries(List<Long> idList, boolean models) {
        if (idList.isEmpty()) {
            return new ArrayList<>();
        }
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("RevisionService.logEntries").setParameter("idList", idList).getResultList());
        Map<Long, ValueMap> map = createLogEntries(rs);
        findRevisionNumbers(map, models);
        findTriggers(map);
        findUsers(map);
        List<ValueMap> result = new ArrayList<>(map.values());
        Collections.sort(result, new Comparator<ValueMap>() {
            @Override
            public int compare(ValueMap t, ValueMap t1) {
                Date d1 = t.getDate("timestamp");
                Date d2 = t1.getDate("timestamp");
                return d1.compareTo(d2);
            }
        });
        return result;
    }

    /**
     * Each row holds a log id, revision and parent revision from the model or symbol the entry
     * belongs to; rows for ids outside the map are ignored.
     */
    private void findRevisionNumbers(Map<Long, ValueMap> map, boolean models) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : map.values()) {
            idList.add(vm.getLong("id"));
        }
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(models ? "RevisionService.logRevisionsForModels" : "RevisionService.logRevisionsForSymbols").
                    setParameter("idList", idList).getResultList());
            while (rs.nextRow()) {
                Long logID = rs.nextLong();
                Integer revision = rs.nextInteger();
                Integer parentRevision = rs.nextInteger();
                if (map.containsKey(logID)) {
                    ValueMap vm = map.get(logID);
                    vm.putInteger("revisionNumber", revision);
                    vm.putInteger("parentRevision", parentRevision);
                }
            }
        }
    }

    /**
     * Replaces each entry's trigger id with the triggering entry, loaded in one extra query. The
     * nested entries get neither revision numbers nor their own triggers resolved. Entries that
     * share a trigger share the same nested map instance.
     */
    private void findTriggers(Map<Long, ValueMap> map) {
        Set<Long> idList = new HashSet<>();
        for (ValueMap vm : map.values()) {
            Long triggerID = vm.getLong("trigger");
            if (triggerID != null) {
                idList.add(triggerID);
            }
        }
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("RevisionService.logEntries").setParameter("idList", idList).getResultList());
            Map<Long, ValueMap> triggerMap = createLogEntries(rs);
            for (ValueMap vm : map.values()) {
                Long triggerID = vm.getLong("trigger");
                if (triggerID != null) {
                    vm.putValueMap("trigger", triggerMap.get(triggerID));
                }
            }
        }
    }

    /**
     * Collects user ids from all entries and their triggers, fetches their headers in one call and
     * replaces each id string with the header map. An id with no header becomes null.
     */
    private void findUsers(Map<Long, ValueMap> map) {
        Set<String> users = new HashSet<>();
        for (ValueMap vm : map.values()) {
            String userID = vm.getString("user");
            if (userID != null) {
                users.add(userID);
            }
            ValueMap trigger = vm.getValueMap("trigger");
            if (trigger != null) {
                userID = trigger.getString("user");
                if (userID != null) {
                    users.add(userID);
                }
            }
        }
        if (!users.isEmpty()) {
            Map<String, ValueMap> userMap = new HashMap<>();
            for (ValueMap vm : createService(DBUserService.class).getUserHeaders(new ArrayList<>(users))) {
                userMap.put(vm.getString("userId"), vm);
            }
            for (ValueMap vm : map.values()) {
                String userID = vm.getString("user");
                if (userID != null) {
                    vm.putValueMap("user", userMap.get(userID));
                }
                ValueMap trigger = vm.getValueMap("trigger");
                // Because several entries can share one trigger map, the type check skips a
                // trigger whose user was already replaced by a header on an earlier pass.
                if (trigger != null && trigger.getValueType("user") == String.class) {
                    userID = trigger.getString("user");
                    if (userID != null) {
                        trigger.putValueMap("user", userMap.get(userID));
                    }
                }
            }
        }
    }

    /**
     * Column order is id, message, reason, new-revision flag, timestamp, user, trigger, model,
     * symbol and workflow state. The LinkedHashMap keeps query order, and when one id appears in
     * several rows only the first row is used. Trigger, model and symbol ids may be null.
     */
    private Map<Long, ValueMap> createLogEntries(JPQLResultSet rs) {
        Map<Long, ValueMap> map = new LinkedHashMap<>();
        while (rs.nextRow()) {
            long id = rs.nextLong();
            String message = rs.nextString();
            RevisionLogType reason = rs.nextEnum(RevisionLogType.class);
            boolean newRevision = rs.nextBoolean();
            Date timestamp = rs.nextDate();
            String userID = rs.nextString();
            Long triggerID = rs.nextLong();
            Long modelID = rs.nextLong();
            Long symbolID = rs.nextLong();
            String workflowState = rs.nextString();

            ValueMap vm = map.get(id);
            if (vm == null) {
                vm = new ValueMap(ValueMap.Type.FULL, "RevisionLogEntity");
                map.put(id, vm);
                vm.putLong("id", id);
                vm.putString("message", message);
                vm.putEnum("reason", reason);
                vm.putBoolean("isNewRevision", newRevision);
                vm.putDate("timestamp", timestamp);
                vm.putString("user", userID);
                vm.putLong("trigger", triggerID);
                vm.putLong("modelID", modelID);
                vm.putLong("symbolID", symbolID);
                vm.putString("workflowState", workflowState);
            }
        }
        return map;
    }

    /**
     * Builds a log entry straight from an entity that has just been persisted, including the SVG,
     * which the query-based path does not read. When both model and symbol are set, the symbol's
     * revision numbers overwrite the model's.
     */
    private ValueMap createLogEntry(RevisionLogEntity entity, ValueMap userMap) {
        Map<Long, ValueMap> map = new HashMap<>();

        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "RevisionLogEntity");
        map.put(entity.getId(), vm);
        vm.putLong("id", entity.getId());
        vm.putString("message", entity.getMessage());
        vm.putString("modelSvg", entity.getModelSvg());
        vm.putString("workflowState", entity.getWorkflowState());
        vm.putEnum("reason", entity.getReason());
        vm.putBoolean("isNewRevision", entity.isNewRevision());
        vm.putDate("timestamp", entity.getTimestamp());
        if (entity.getTrigger() != null) {
            vm.putLong("trigger", entity.getTrigger().getId());
        }
        if (entity.getModel() != null) {
            vm.putLong("modelID", entity.getModel().getId());
            vm.putInteger("revisionNumber", entity.getModel().getRevision());
            vm.putInteger("parentRevision", entity.getModel().getParentRevision());
        }
        if (entity.getSymbol() != null) {
            vm.putLong("symbolID", entity.getSymbol().getId());
            vm.putInteger("revisionNumber", entity.getSymbol().getRevision());
            vm.putInteger("parentRevision", entity.getSymbol().getParentRevision());
        }
        vm.putValueMap("user", userMap);

        return vm;
    }

    /**
     * Creates the next revision of a model in an unlocked snapshot. It copies scalar fields,
     * resets the workflow to EDITABLE and fires a WorkflowEvent, then copies languages, vertices,
     * layers, edges and swimlane settings in memory before persisting the model. After that it
     * copies dependent rows that need the new id, swaps the snapshot row for the uuid and touches
     * the repository's modification date.
     */
    ChartModelEntity createModelRevision(long snapshotId, long oldRevisionId) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotId);
        if (snapshot.isLocked()) {
            throw new IllegalStateException("Cannot create revisions in locked workspace.");
        }
        RepositoryEntity repository = snapshot.getRepository();
        ChartModelEntity oldModel = em.find(ChartModelEntity.class, oldRevisionId);
        ChartModelEntity newModel = null;
        // A swimlane model is cloned as a swimlane model so its settings can be copied below.
        if (oldModel instanceof SwimlaneModelEntity){
            newModel = new SwimlaneModelEntity();
        } else{
            newModel = new ChartModelEntity();
        }
        
        newModel.setUuid(oldModel.getUuid());
        newModel.setModelType(oldModel.getModelType());
        newModel.setRepositoryEntity(oldModel.getRepositoryEntity());

        newModel.setLastModified(oldModel.getLastModified());
        newModel.setCreated(oldModel.getCreated());
        newModel.setLocked(null);

        newModel.setPermissions(oldModel.getPermissions());
        newModel.setOwner(oldModel.getOwner());
        newModel.setGroup(oldModel.getGroup());
        newModel.setLastModifiedBy(oldModel.getLastModifiedBy());
        newModel.setCreatedBy(oldModel.getCreatedBy());

        // The new number is the highest existing revision for this uuid in the snapshot's
        // repository plus one; the parent is the old revision.
        newModel.setRevision(nextModelRevisionNumber(newModel.getUuid(), repository.getId()));
        newModel.setParentRevision(oldModel.getRevision());

        newModel.setReferenceID(oldModel.getReferenceID());
        newModel.setPrefix(oldModel.getPrefix());
        newModel.setPrefixLocked(oldModel.isPrefixLocked());
        newModel.setHistoryPath(oldModel.getHistoryPath());
        newModel.setHistoryEdited(oldModel.isHistoryEdited());

        // set workflow state back to EDITABLE
        String oldState = oldModel.getWorkflowState();
        newModel.setWorkflowState("EDITABLE");
        String newState = "EDITABLE";
        DBModelService modelService = createService(DBModelService.class);
        Map.Entry<String, String> creator = new AbstractMap.SimpleEntry<>(oldModel.getCreatedBy().getUserId(), oldModel.getCreatedBy().getGlobalID());
        // Role holders are read from the old model because the new model's roles are copied only
        // after it is persisted.
        List<ValueMap> approvers = modelService.getUsersByWorkflowRole(oldModel.getId(), "APPROVER");
        List<ValueMap> reviewers = modelService.getUsersByWorkflowRole(oldModel.getId(), "REVIEWER");
        List<ValueMap> maints = modelService.getUsersByWorkflowRole(oldModel.getId(), "MAINTAINER");
        Map<String, String> as = new HashMap<>();
        Map<String, String> rs = new HashMap<>();
        Map<String, String> ms = new HashMap<>();
        for (ValueMap revVM : approvers) {	
            as.put(revVM.getString("userId"), revVM.getString("globally_unique_user_identifier"));	
        }	
        for (ValueMap revVM : reviewers) {	
            rs.put(revVM.getString("userId"), revVM.getString("globally_unique_user_identifier"));	
        }	
        for (ValueMap maintVM : maints) {	
            ms.put(maintVM.getString("userId"), maintVM.getString("globally_unique_user_identifier"));	
        }  	
        RepositoryEntity repositoryEntity = oldModel.getRepositoryEntity();	
        // The event names the old model, carrying its title, id and uuid with the transition to
        // EDITABLE.
        eventProvider.getEvent(WorkflowEvent.class).fire(new WorkflowEvent(WorkflowEvent.RepositoryInfo.newRepositoryInfo(repositoryEntity.getName(), repositoryEntity.getId()), WorkflowEvent.ModelInfo.newModelInfo(oldModel.getDefaultTitle(), oldModel.getId(),
                oldModel.getUuid()), oldState, newState, ms, as, rs, creator, getUserId(), clientCall));

        // copy languages
        copyLanguages(oldModel, newModel);

        // The old to new vertex map lets copyEdges attach edge endpoints to the copied vertices.
        Map<VertexEntity, VertexEntity> vertexMap = copyVertices(oldModel, newModel);

        // Edge breakdowns are held here and persisted only after the model, so they are written
        // after the edges they refer to.
        List<BreakDownEntity> edgeBreakdowns = new ArrayList<>();
        copyEdges(oldModel, newModel, vertexMap, edgeBreakdowns);
        
        if (oldModel instanceof SwimlaneModelEntity){
            copySwimlaneSettings((SwimlaneModelEntity) oldModel, (SwimlaneModelEntity) newModel);
        }

        em.persist(newModel);

        // Layers created by copyVertices still have id 0, and each is persisted explicitly.
        for (LayerEntity layer : newModel.getLayers()) {
            if (layer.getId() == 0) {
                em.persist(layer);
            }
        }

        for (BreakDownEntity bd : edgeBreakdowns) {
            em.persist(bd);
        }

        copyDescriptions(oldModel, newModel);
        copyDocuments(oldModel, newModel);
        copyExtensionDocuments(oldModel, newModel);
        copyRemovalHistory(oldModel, newModel);
        copyWorkflowRoles(oldModel, newModel);
        copySubscribers(oldModel, newModel);

        // Each copyProperties flushes first, so the new model and its vertices have rows and ids
        // before the native inserts refer to them.
        copyProperties(oldModel, newModel);
        copyPluginData(oldModel, newModel);
        // Vertices are matched by uuid because copyVertices gave each copy its source vertex's
        // uuid.
        for (VertexEntity oldVertex : oldModel.getVertexEntities()) {
            for (VertexEntity newVertex : newModel.getVertexEntities()) {
                if (newVertex.getUuid().equals(oldVertex.getUuid())) {
                    copyProperties(oldVertex, newVertex);
                }
            }
        }
        // Old and new model share the uuid, so this replaces the old revision's snapshot row with
        // the new one.
        addModelToSnapshot(snapshotId, newModel.getId(), oldModel.getUuid());
        
        repository.setLastModifiedDate(new Date());
        
        return newModel;
    }
    
    /**
     * Creates an unlocked workspace under a parent snapshot. It needs SNAPSHOT_CREATE on the
     * parent's repository and throws AccessDeniedException before anything is persisted. After
     * persisting, two insert-select statements copy every model and symbol membership row of the
     * parent, so the workspace starts with the same revisions. Returns the workspace header from
     * DBRepositoryService.
     */
    @Override
    public ValueMap createWorkspace(Long parentID, String title) {
        SnapshotEntity snapshot = new SnapshotEntity(title);
        Date date = new Date();
        SnapshotEntity parent = em.find(SnapshotEntity.class, parentID);        
        snapshot.setCreationDate(date);
        snapshot.setActive(true);
        if (!getPrivileges(parent.getRepository().getId()).hasPrivilege(Privileges.Privilege.SNAPSHOT_CREATE)) {
            throw new AccessDeniedException("User '" + getUser().getUserId() + "' is not allowed to create new workspaces.");
        }
        snapshot.setParent(parent);
        snapshot.setRepository(parent.getRepository());
        parent.getRepository().getSnapshots().add(snapshot);
        snapshot.setConfig(parent.getConfig());

        em.persist(snapshot);
        // The new snapshot id is only available after persist, so the membership copy must follow
        // it.
        String sql = "INSERT INTO snapshot_model SELECT " + snapshot.getId() + ", fk_model, model_uuid FROM snapshot_model WHERE fk_snapshot = " + parentID;
        em.createNativeQuery(sql).executeUpdate();
        sql = "INSERT INTO snapshot_symbol SELECT " + snapshot.getId() + ", fk_symbol, symbol_uuid FROM snapshot_symbol WHERE fk_snapshot = " + parentID;
        em.createNativeQuery(sql).executeUpdate();

        return createService(DBRepositoryService.class).getSnapshots(parent.getRepository().getId(), Arrays.asList(snapshot.getId())).get(0);
    }
    
    /**
     * Creates a locked snapshot under a parent, which requires SNAPSHOT_LOCK. Membership is taken
     * from the parent's model and symbol ids after filtering through DBQueryService, and each
     * non-empty list is inserted with its uuids from the model or symbol table. Being locked, the
     * snapshot refuses createModelRevision and both symbol revision paths.
     */
    public ValueMap createSnapshot(long parentID, String title) {
    	SnapshotEntity snapshot = new SnapshotEntity(title);
    	Date date = new Date();
    	SnapshotEntity parent = em.find(SnapshotEntity.class, parentID);
    	snapshot.setCreationDate(date);
    	snapshot.setActive(true);
    	if (!getPrivileges(parent.getRepository().getId()).hasPrivilege(Privileges.Privilege.SNAPSHOT_LOCK)) {
    		throw new AccessDeniedException("User '" + getUser().getUserId() + "' is not allowed to create new snapshots.");
    	}
    	snapshot.setParent(parent);
    	snapshot.setRepository(parent.getRepository());
    	snapshot.setLocked(true);
    	
        parent.getRepository().getSnapshots().add(snapshot);
        snapshot.setConfig(parent.getConfig());
        em.persist(snapshot);
    	
        List<Long> modelIDs = createService(DBModelService.class).getSnapshotModelIDs(parentID);
        if (!modelIDs.isEmpty()) {
        	modelIDs = createService(DBQueryService.class).filterModels(parentID, modelIDs, null, true, false, null, null, null, null, false, null, false, null, false, null, false, null, null, null, null, null, null, null, null);
        
	        // The flush writes the snapshot row before the native insert uses its id.
	        em.flush();
	        String sql  = "INSERT INTO snapshot_model SELECT ?, model_id, uuid FROM model WHERE model_id IN ?";
	        new NativeQuery.Longs(em, sql).setParam(1, snapshot.getId()).setListParam(2, modelIDs).setBatchSize(100).executeUpdate();
        }
        
        List<Long> symbolIDs = createService(DBSymbolService.class).getSnapshotSymbolIDs(parentID);
        if (!symbolIDs.isEmpty()) {
        	symbolIDs = createService(DBQueryService.class).filterSymbols(parentID, symbolIDs, null, true, false, null, null, null, null, null, null, null, null, null, null, null, null, null);
        	em.flush();
	        String sql  = "INSERT INTO snapshot_symbol SELECT ?, id, uuid FROM symbol WHERE id IN ?";
	        new NativeQuery.Longs(em, sql).setParam(1, snapshot.getId()).setListParam(2, symbolIDs).setBatchSize(100).executeUpdate();
        }
        
        return createService(DBRepositoryService.class).getSnapshots(parent.getRepository().getId(), Arrays.asList(snapshot.getId())).get(0);
    }

    /**
     * Appends copies of the model's language rows, keeping title, uuid and translated flag, to the
     * new model's existing list.
     */
    private void copyLanguages(ChartModelEntity oldModel, ChartModelEntity newModel) {
        for (ModelLanguageEntity oldLang : oldModel.getLanguages()) {
            ModelLanguageEntity newLang = new ModelLanguageEntity(oldLang.getTitle(), newModel, oldLang.getLanguageEntity());
            
            newLang.setUuid(oldLang.getUuid());
            newLang.setTranslated(oldLang.isTranslated());
            newModel.getLanguages().add(newLang);
        }
    }

    /**
     * Clones every vertex onto the new model, still pointing at the same symbol revision, and
     * returns old to new vertex pairs. Layers are copied once per distinct old layer id. Example:
     * three vertices on layer 11 and one on layer 12 produce two new layers. Per-language bounds
     * are copied onto each clone.
     */
    private Map<VertexEntity, VertexEntity> copyVertices(ChartModelEntity oldModel, ChartModelEntity newModel) {
        Map<VertexEntity, VertexEntity> vertexMap = new HashMap<>();
        Map<Long, LayerEntity> layerMap = new HashMap<>();
        for (VertexEntity oldVertex : oldModel.getVertexEntities()) {
            VertexEntity newVertex = new VertexEntity(newModel, oldVertex.getSymbolEntity());
            newVertex.setUuid(oldVertex.getUuid());
            newVertex.setBoundsWithoutAffectingLabel(oldVertex.getBounds());
            newVertex.setFont(oldVertex.getFont());
            newVertex.setLabelTextColor(oldVertex.getLabelTextColor());
            newVertex.setOwningDataObject(oldVertex.isOwningDataObject());
            newVertex.setzOrder(oldVertex.getzOrder());
            newVertex.setBreakDownSymbol(oldVertex.isBreakDownSymbol());
            newVertex.setImageName(oldVertex.getImageName());
            newVertex.setShowLabel(oldVertex.isShowLabel());
            newVertex.setCenterLabel(oldVertex.isCenterLabel());
            newVertex.setManualLabelColor(oldVertex.isManualLabelColor());
            newVertex.setLockProportions(oldVertex.isLockProportions());
            newVertex.setSizeRatio(oldVertex.getSizeRatio());
            newVertex.setTransformRGB(oldVertex.getTransformRGB());
            newVertex.setTransformHue(oldVertex.getTransformHue());
            newVertex.setTransformBr(oldVertex.getTransformBr());
            newVertex.setTransformSat(oldVertex.getTransformSat());
            newVertex.setElidable(oldVertex.isElidable());
            newVertex.setLocked(oldVertex.isLocked());
            newVertex.setHistoryPath(oldVertex.getHistoryPath());
            newVertex.setHistoryEdited(oldVertex.isHistoryEdited());
            newVertex.setBorder(oldVertex.getBorder());

            // copy layers, creating one new layer per old layer
            LayerEntity oldLayer = oldVertex.getLayer();
            if (oldLayer != null) {
                LayerEntity newLayer = layerMap.get(oldLayer.getId());
                if (newLayer == null) {
                    newLayer = new LayerEntity(newModel, oldLayer.getLayerType());
                    newModel.getLayers().add(newLayer);
                    layerMap.put(oldLayer.getId(), newLayer);
                }
                newVertex.setLayer(newLayer);
            }

            // copy bounds
            for (BoundsEntity oldBounds : oldVertex.getBoundsEntitites()) {
                BoundsEntity newBounds = new BoundsEntity(newVertex, oldBounds.getLanguageEntity());
                newBounds.setUuid(oldBounds.getUuid());
                newBounds.setBounds(oldBounds.getBounds());
                newVertex.getBoundsEntitites().add(newBounds);
            }
            
            newModel.getVertexEntities().add(newVertex);
            vertexMap.put(oldVertex, newVertex);
        }
        return vertexMap;
    }

    /**
     * Clones every edge, resolving its endpoints through vertexMap. A missing endpoint, or one
     * absent from the map, raises a RuntimeException with a diagnostic message. Bounds and
     * language titles are copied, and breakdowns are collected into edgeBreakdowns for later
     * persistence.
     */
    private void copyEdges(ChartModelEntity oldModel, ChartModelEntity newModel, Map<VertexEntity, VertexEntity> vertexMap,
            List<BreakDownEntity> edgeBreakdowns) {
        for (EdgeEntity oldEdge: oldModel.getEdgeEntities()) {
            VertexEntity oldFrom = oldEdge.getFromVertexEntity();
            VertexEntity oldTo = oldEdge.getToVertexEntity();
            if (oldFrom == null) {
                throw new RuntimeException(
                    "EdgeID [" + oldEdge.getId() + "] in model {name: \"" +
                    oldModel.getDefaultTitle() + "\", id: " +
                    oldModel.getId() + "} has no from vertex. This is probably"+
                    " a transactional problem or a flush problem with the " +
                    "entity manager."
                    );
            }

            if (oldTo == null) {
                throw new RuntimeException(
                    "EdgeID [" + oldEdge.getId() + "] in model {name: \"" +
                    oldModel.getDefaultTitle() + "\", id: " +
                    oldModel.getId() + "} has no to vertex. This is probably"+
                    " a transactional problem or a flush problem with the " +
                    "entity manager."
                    );
            }

            VertexEntity newFrom = vertexMap.get(oldFrom);
            VertexEntity newTo = vertexMap.get(oldTo);

            // The lookup depends on VertexEntity equality matching the instances copyVertices
            // stored. The stream first checks whether the model reports the vertex at all, so the
            // two failures give different messages.
            if (newFrom == null) {
                // find out the reason for the failure
                oldModel.getVertexEntities().stream().filter(v -> v.equals(oldFrom)).findAny()
                    .orElseThrow(() -> {
                            throw new RuntimeException(
                                "The EdgeID [" + oldEdge.getId() + "] in model"+
                                " {name: \"" + oldModel.getDefaultTitle() + 
                                "\", id: " + oldModel.getId() + "} says that "+
                                 "it has a from vertex with id [" + 
                                 oldFrom.getId() + "], but the model does not " +
                                 "return that vertex as a part #getVertexEntities."                            
                                );
                        });

                throw new RuntimeException(
                    "EdgeID [" + oldEdge.getId() + "] in model {name: \"" +
                    oldModel.getDefaultTitle() + "\", id: " +
                    oldModel.getId() + "} has a from vertex with id [" +
                    oldFrom.getId() +"] and the model correctly reports that " +
                    "such a vertex is a part of #getVertexEntities. However, when " +
                    "code previously queried the model for all vertices (via " +
                    "#getVertexEntities) the model did not return such a vertex. " +
                    "This is therefore probably a transactional problem or a flush " +
                    "problem with the entity manager."                        
                    );
            }

            if (newTo == null) {
                // find out the reason for the failure
                oldModel.getVertexEntities().stream().filter(v -> v.equals(oldTo)).findAny()
                    .orElseThrow(() -> {
                            throw new RuntimeException(
                                "The EdgeID [" + oldEdge.getId() + "] in model"+
                                " {name: \"" + oldModel.getDefaultTitle() + 
                                "\", id: " + oldModel.getId() + "} says that "+
                                 "it has a to vertex with id [" + 
                                 oldTo.getId() + "], but the model does not " +
                                 "return that vertex as a part #getVertexEntities."                              
                            );
                        });

                throw new RuntimeException(
                    "EdgeID [" + oldEdge.getId() + "] in model {name: \"" +
                    oldModel.getDefaultTitle() + "\", id: " +
                    oldModel.getId() + "} has a to vertex with id [" +
                    oldTo.getId() +"] and the model correctly reports that " +
                    "such a vertex is a part of #getVertexEntities. However, when " +
                    "code previously queried the model for all vertices (via " +
                    "#getVertexEntities) the model did not return such a vertex. " +
                    "This is therefore probably a transactional problem or a flush " +
                    "problem with the entity manager."                    
                    );
            }

            EdgeEntity newEdge = new EdgeEntity();
            newEdge.setUuid(oldEdge.getUuid());
            
            newEdge.setModelEntity(newModel);
            newEdge.setFromVertexEntity(newFrom);
            newEdge.setToVertexEntity(newTo);
            newEdge.setEdgeType(oldEdge.getEdgeType());
            newEdge.setLabelTextColor(oldEdge.getLabelTextColor());
            newEdge.setLabelTextFont(oldEdge.getLabelTextFont());
            newEdge.setLabelTextSize(oldEdge.getLabelTextSize());
            newEdge.setLabelTextStyle(oldEdge.getLabelTextStyle());
            newEdge.setStroke(oldEdge.getStroke());
            newEdge.setManualLabelColor(oldEdge.isManualLabelColor());
            newEdge.setzOrder(oldEdge.getzOrder());
            newEdge.setHideArrows(oldEdge.isHideArrows());
            newEdge.setHistoryPath(oldEdge.getHistoryPath());
            newEdge.setHistoryEdited(oldEdge.isHistoryEdited());
            newEdge.setRotateLabel(oldEdge.getRotateLabel());

            newEdge.setControlPoints(oldEdge.getControlPoints());

            for (BoundsEntity oldBounds : oldEdge.getBoundsEntitites()) {
                BoundsEntity newBounds = new BoundsEntity(newEdge, oldBounds.getLanguageEntity());
                newBounds.setUuid(oldBounds.getUuid());
                newBounds.setBounds(oldBounds.getBounds());
                newEdge.getBoundsEntitites().add(newBounds);
            }

            for (EdgeLanguageEntity oldLang : oldEdge.getLanguages()) {
                EdgeLanguageEntity newLang = new EdgeLanguageEntity(oldLang.getTitle(), newEdge, oldLang.getLanguageEntity());
                newLang.setTranslated(oldLang.isTranslated());
                newLang.setUuid(oldLang.getUuid());
                newLang.setRawTitle(oldLang.getRawTitle());

                newEdge.getLanguages().add(newLang);
            }

            copyBreakDowns(oldEdge, newEdge, edgeBreakdowns); // collected here, persisted after the model

            newModel.getEdgeEntities().add(newEdge);
        }
    }

    /**
     * Rebuilds each swimlane setting and its relations with the same object type, edge type and
     * direction, linked to the new model, then replaces the new model's settings list.
     */
    private void copySwimlaneSettings(SwimlaneModelEntity oldModel, SwimlaneModelEntity newModel) {   
        List<SwimlaneSettingsEntity> newSettings = new ArrayList<>();
        for (SwimlaneSettingsEntity setting : oldModel.getSwimlaneSettings()){
            SwimlaneSettingsEntity clonedSetting = new SwimlaneSettingsEntity(setting.getObjectType());

            clonedSetting.setModelEntity(newModel);
            newSettings.add(clonedSetting);

            List<SwimlaneRelationEntity> newRelations = new ArrayList<>();
            for (SwimlaneRelationEntity relation : setting.getSwimlaneRelations()){   
                SwimlaneRelationEntity clonedRelation = new SwimlaneRelationEntity(relation.getObjectType(), relation.getEdgeType(), relation.getDirection());

                clonedRelation.setSettingsEntity(clonedSetting);
                newRelations.add(clonedRelation);
            }
            clonedSetting.setSwimlaneRelations(newRelations);
        }
        newModel.setSwimlaneSettings(newSettings);

    }
    
    /**
     * The model-only overloads pass null for the symbol pair to the shared four-argument copies;
     * the symbol overloads further down pass null for the model pair.
     */
    private void copyDescriptions(ChartModelEntity oldModel, ChartModelEntity newModel) {
        this.copyDescriptions(oldModel, newModel, null, null);
    }

    private void copyDocuments(ChartModelEntity oldModel, ChartModelEntity newModel) {
        this.copyDocuments(oldModel, newModel, null, null);
    }

    private void copyExtensionDocuments(ChartModelEntity oldModel, ChartModelEntity newModel) {
        this.copyExtensionDocuments(oldModel, newModel, null, null);
    }

    /**
     * Highest revision for the uuid in the repository plus one. Example: a maximum of 4 yields 5.
     */
    private int nextModelRevisionNumber(String modelUUID, long repositoryID) {
        Integer highest =
            (Integer) em.createQuery(
                "Select Max(m.revision) From ChartModelEntity m Where m.uuid = :uuid And m.repositoryID = :repositoryID"
            )
            .setParameter("repositoryID", repositoryID)
            .setParameter("uuid", modelUUID)
            .getSingleResult();
        return highest + 1;
    }

    /**
     * Single-symbol version of createSymbolRevisions: same field copy and revision rules, but
     * dependents are copied one query per kind, and the snapshot row is swapped with
     * addSymbolToSnapshot.
     */
    private SymbolEntity createSymbolRevision(long snapshotId, long oldSymbolID) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotId);
        if (snapshot.isLocked()) {
            throw new IllegalStateException("Cannot create revisions in locked workspace.");
        }
        SymbolEntity oldSymbol = em.find(SymbolEntity.class, oldSymbolID);
        SymbolEntity newSymbol = new SymbolEntity(oldSymbol.getObjectType());
        newSymbol.setId(0L);
        newSymbol.setUuid(oldSymbol.getUuid());
        newSymbol.setRepositoryEntity(oldSymbol.getRepositoryEntity());
        newSymbol.setLastModified(oldSymbol.getLastModified());
        newSymbol.setCreated(oldSymbol.getCreated());
        newSymbol.setLocked(null);
        newSymbol.setLockedBy(null);
        newSymbol.setPermissions(oldSymbol.getPermissions());
        newSymbol.setOwner(oldSymbol.getOwner());
        newSymbol.setGroup(oldSymbol.getGroup());
        newSymbol.setLastModifiedBy(oldSymbol.getLastModifiedBy());
        newSymbol.setCreatedBy(oldSymbol.getCreatedBy());
        newSymbol.setRevision(nextSymbolRevisionNumber(newSymbol.getUuid(), oldSymbol.getRepositoryEntity()));
        newSymbol.setParentRevision(oldSymbol.getRevision());
        newSymbol.setRevisionLocked(false);
        newSymbol.setReferenceID(oldSymbol.getReferenceID());
        newSymbol.setPrefix(oldSymbol.getPrefix());
        newSymbol.setPrefixLocked(oldSymbol.isPrefixLocked());
        newSymbol.setHistoryPath(oldSymbol.getHistoryPath());
        newSymbol.setHistoryEdited(oldSymbol.isHistoryEdited());
        newSymbol.setAlternativeSymbol(oldSymbol.getAlternativeSymbol());

        copyLanguages(oldSymbol, newSymbol);
        // Persisted before the copies below, which need the new symbol's id.
        em.persist(newSymbol);
        copyDescriptions(oldSymbol, newSymbol);
        copyDocuments(oldSymbol, newSymbol);
        copyExtensionDocuments(oldSymbol, newSymbol);
        copyBreakDowns(oldSymbol, newSymbol);

        copyProperties(oldSymbol, newSymbol);
        copyPluginData(oldSymbol, newSymbol);
        addSymbolToSnapshot(snapshotId, newSymbol.getId(), oldSymbol.getUuid());
        return newSymbol;
    }

    private void copyLanguages(SymbolEntity oldSymbol, SymbolEntity newSymbol) {
        // The language list is replaced first so the new symbol holds only copies of the old
        // languages.
        newSymbol.setLanguages(new ArrayList<SymbolLanguageEntity>());
        for (SymbolLanguageEntity oldLang : oldSymbol.getLanguages()) {
            SymbolLanguageEntity newLang = new SymbolLanguageEntity(oldLang.getTitle(), newSymbol, oldLang.getLanguageEntity());
            newLang.setUuid(oldLang.getUuid());
            newLang.setTranslated(oldLang.isTranslated());
            newLang.setRawTitle(oldLang.getRawTitle());
            newSymbol.getLanguages().add(newLang);
        }
    }

    private void copyDescriptions(SymbolEntity oldSymbol, SymbolEntity newSymbol) {
        this.copyDescriptions(null, null, oldSymbol, newSymbol);
    }

    private void copyDocuments(SymbolEntity oldSymbol, SymbolEntity newSymbol) {
        this.copyDocuments(null, null, oldSymbol, newSymbol);
    }

    private void copyExtensionDocuments(SymbolEntity oldSymbol, SymbolEntity newSymbol) {
        this.copyExtensionDocuments(null, null, oldSymbol, newSymbol);
    }

    /**
     * Symbol breakdowns are persisted at once, while the edge variant only collects them for
     * createModelRevision to persist after the model.
     */
    private void copyBreakDowns(SymbolEntity oldSymbol, SymbolEntity newSymbol) {
        List<BreakDownEntity> breakDowns = findBreakdowns(oldSymbol);
        for (BreakDownEntity bd : breakDowns) {
            BreakDownEntity clone = new BreakDownEntity(bd.getModelEntity(), newSymbol, bd.isOwning());
            em.persist(clone);
        }
    }

    private void copyBreakDowns(EdgeEntity oldEdge, EdgeEntity newEdge, List<BreakDownEntity> edgeBreakdowns) {
        List<BreakDownEntity> breakDowns = findBreakdowns(oldEdge);
        for (BreakDownEntity bd : breakDowns) {
            BreakDownEntity clone = new BreakDownEntity(bd.getModelEntity(), newEdge, bd.isOwning());
            edgeBreakdowns.add(clone);
        }
    }

    private int nextSymbolRevisionNumber(String symbolUUID, RepositoryEntity repository) {
        Integer highest =
            (Integer) em.createQuery("Select Max(s.revision) From SymbolEntity s Where s.uuid = :uuid And s.repositoryEntity =:repo")
            .setParameter("uuid", symbolUUID).
            setParameter("repo", repository).
            getSingleResult();

        return highest + 1;
    }

    /**
     * Exactly one of the old model and old symbol is expected to be non-null; it picks the source,
     * and the clones link to whichever new owner is given, leaving the other link null.
     */
    private void copyDescriptions(
        ChartModelEntity oldModel,
        ChartModelEntity newModel,
        SymbolEntity oldSymbol,
        SymbolEntity newSymbol
    ) {
        Object dao = oldModel == null ? oldSymbol : oldModel;
        List<DescriptionEntity> oldDescriptions = findDescriptions(dao);

        for (DescriptionEntity desc : oldDescriptions) {
            DescriptionEntity clonedDesc = new DescriptionEntity();
            clonedDesc.setRepositoryEntity(desc.getRepositoryEntity());
            clonedDesc.setDescriptionTypeEntity(desc.getDescriptionTypeEntity());
            clonedDesc.setModelEntity(newModel);
            clonedDesc.setSymbolEntity(newSymbol);
            clonedDesc.setUuid(desc.getUuid());

            List<DescriptionLanguageEntity> newLanguages = new ArrayList<>();
            for (DescriptionLanguageEntity oldLang : desc.getLanguages()) {
                DescriptionLanguageEntity newLang = new DescriptionLanguageEntity(oldLang.getText(), clonedDesc, oldLang.getLanguageEntity());
                newLang.setUuid(oldLang.getUuid());
                newLanguages.add(newLang);
            }
            clonedDesc.setLanguages(newLanguages);

            em.persist(clonedDesc);
        }
    }

    /**
     * Same owner selection as copyDescriptions, applied to external document links.
     */
    private void copyDocuments(
        ChartModelEntity oldModel,
        ChartModelEntity newModel,
        SymbolEntity oldSymbol,
        SymbolEntity newSymbol
    ) {
        Object dao = oldModel == null ? oldSymbol : oldModel;
        for (ExternalDocLinkEntity doc : findDocuments(dao)) {
            ExternalDocLinkEntity clonedDoc = new ExternalDocLinkEntity();
            clonedDoc.setUuid(doc.getUuid());
            clonedDoc.setSourceId(doc.getSourceId());
            clonedDoc.setDocId(doc.getDocId());
            
            clonedDoc.setModelEntity(newModel);
            clonedDoc.setSymbolEntity(newSymbol);
            
            clonedDoc.setPosition(doc.getPosition());
            
            em.persist(clonedDoc);
        }
    }

    /**
     * Same owner selection, applied to extension documents with all their display fields.
     */
    private void copyExtensionDocuments(
        ChartModelEntity oldModel,
        ChartModelEntity newModel,
        SymbolEntity oldSymbol,
        SymbolEntity newSymbol
    ) {
        Object dao = oldModel == null ? oldSymbol : oldModel;
        for (ExtensionDocumentEntity doc : findExtensionDocuments(dao)) {
            ExtensionDocumentEntity clonedDoc = new ExtensionDocumentEntity();
            clonedDoc.setModel(newModel);
            clonedDoc.setSymbol(newSymbol);
            
            clonedDoc.setUuid(doc.getUuid());
            clonedDoc.setCreated(doc.getCreated());
            clonedDoc.setHref(doc.getHref());
            clonedDoc.setIcon(doc.getIcon());
            clonedDoc.setIsLeaf(doc.isIsLeaf());
            clonedDoc.setIsNew(doc.getIsNew());
            clonedDoc.setName(doc.getName());
            clonedDoc.setPosition(doc.getPosition());
            clonedDoc.setProvider(doc.getProvider());
            clonedDoc.setRepository(doc.getRepository());
            
            em.persist(clonedDoc);
        }
    }

    /**
     * Copies the user and workflow role pairs of the old model to the new one. The flush precedes
     * the native read, and the new model id must already exist; duplicate pairs collapse in the
     * set.
     */
    private void copyWorkflowRoles(ChartModelEntity oldModel, ChartModelEntity newModel) {
        String sql = "SELECT fk_user, workflow_role FROM maintainers WHERE fk_model = " + oldModel.getId();
        em.flush();
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
        Set<Map.Entry<String, String>> userRoles = new HashSet<>();
        while (rs.nextRow()) {
            userRoles.add(new AbstractMap.SimpleEntry<String, String>(rs.nextString(), rs.nextString()));
        }

        Query query = em.createNativeQuery("INSERT INTO maintainers VALUES (?, ?, ?)");
        for (Map.Entry<String, String> userRole : userRoles) {
            query.setParameter(1, newModel.getId());
            query.setParameter(2, userRole.getKey());
            query.setParameter(3, userRole.getValue());
            query.executeUpdate();
        }
    }

    /**
     * Copies the three subscriber kinds separately. Each insert fills only the model column and
     * one subscriber column, mirroring the non-null filter of its select.
     */
    private void copySubscribers(ChartModelEntity oldModel, ChartModelEntity newModel) {
        String sql = "SELECT fk_email_subscriber FROM model_subscriber WHERE fk_model = " + oldModel.getId() + " AND fk_email_subscriber IS NOT NULL";
        em.flush();
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
        Set<Long> emailSubscribers = new HashSet<>();
        while (rs.nextRow()) {
            emailSubscribers.add(rs.nextLong());
        }

        sql = "SELECT fk_user_subscriber FROM model_subscriber WHERE fk_model = " + oldModel.getId() + " AND fk_user_subscriber IS NOT NULL";
        em.flush();
        rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
        Set<Long> userSubscribers = new HashSet<>();
        while (rs.nextRow()) {
            userSubscribers.add(rs.nextLong());
        }

        sql = "SELECT fk_group_subscriber FROM model_subscriber WHERE fk_model = " + oldModel.getId() + " AND fk_group_subscriber IS NOT NULL";
        em.flush();
        rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
        Set<Long> groupSubscribers = new HashSet<>();
        while (rs.nextRow()) {
            groupSubscribers.add(rs.nextLong());
        }

        Query query = em.createNativeQuery("INSERT INTO model_subscriber (fk_model, fk_email_subscriber) VALUES (?, ?)");
        for (Long subscriberId : emailSubscribers) {
            query.setParameter(1, newModel.getId());
            query.setParameter(2, subscriberId);
            query.executeUpdate();
        }

        query = em.createNativeQuery("INSERT INTO model_subscriber (fk_model, fk_user_subscriber) VALUES (?, ?)");
        for (Long subscriberId : userSubscribers) {
            query.setParameter(1, newModel.getId());
            query.setParameter(2, subscriberId);
            query.executeUpdate();
        }

        query = em.createNativeQuery("INSERT INTO model_subscriber (fk_model, fk_group_subscriber) VALUES (?, ?)");
        for (Long subscriberId : groupSubscribers) {
            query.setParameter(1, newModel.getId());
            query.setParameter(2, subscriberId);
            query.executeUpdate();
        }
    }

    /**
     * Copies plugin, name and value of each property row to the new id; the model, symbol and
     * vertex versions differ only in table and key column.
     */
    private void copyProperties(ChartModelEntity oldModel, ChartModelEntity newModel) {
        String sql = "SELECT plugin_uuid, property_name, property_value FROM model_property WHERE fk_model = " + oldModel.getId();
        em.flush();
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
        List<String[]> rows = new ArrayList<>();
        while (rs.nextRow()) {
            rows.add(new String[]{rs.nextString(), rs.nextString(), rs.nextString()});
        }

        if (!rows.isEmpty()) {
            Query query = em.createNativeQuery("INSERT INTO model_property VALUES (?, ?, ?, ?)");
            for (String[] row : rows) {
                query.setParameter(1, newModel.getId());
                query.setParameter(2, row[0]);
                query.setParameter(3, row[1]);
                query.setParameter(4, row[2]);

                query.executeUpdate();
            }
        }
    }

    private void copyProperties(SymbolEntity oldSymbol, SymbolEntity newSymbol) {
        String sql = "SELECT plugin_uuid, property_name, property_value FROM symbol_property WHERE fk_symbol = " + oldSymbol.getId();
        em.flush();
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
        List<String[]> rows = new ArrayList<>();
        while (rs.nextRow()) {
            rows.add(new String[]{rs.nextString(), rs.nextString(), rs.nextString()});
        }

        if (!rows.isEmpty()) {
            Query query = em.createNativeQuery("INSERT INTO symbol_property VALUES (?, ?, ?, ?)");
            for (String[] row : rows) {
                query.setParameter(1, newSymbol.getId());
                query.setParameter(2, row[0]);
                query.setParameter(3, row[1]);
                query.setParameter(4, row[2]);

                query.executeUpdate();
            }
        }
    }

    private void copyProperties(VertexEntity oldVertex, VertexEntity newVertex) {
        String sql = "SELECT plugin_uuid, property_name, property_value FROM vertex_property WHERE fk_vertex = " + oldVertex.getId();
        em.flush();
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
        List<String[]> rows = new ArrayList<>();
        while (rs.nextRow()) {
            rows.add(new String[]{rs.nextString(), rs.nextString(), rs.nextString()});
        }

        if (!rows.isEmpty()) {
            Query query = em.createNativeQuery("INSERT INTO vertex_property VALUES (?, ?, ?, ?)");
            for (String[] row : rows) {
                query.setParameter(1, newVertex.getId());
                query.setParameter(2, row[0]);
                query.setParameter(3, row[1]);
                query.setParameter(4, row[2]);

                query.executeUpdate();
            }
        }
    }

    /**
     * Clones the symbol's plugin data onto the new symbol id, then recreates relations whose
     * parent and child were both cloned, with type, position and strong flag. Any exception is
     * logged at WARNING and not passed on, so the revision continues without the remaining plugin
     * data.
     */
    private void copyPluginData(SymbolEntity oldSymbol, SymbolEntity newSymbol) {
        try {
            List<PluginDataEntity> dataList =
                em.createQuery("SELECT data FROM PluginDataEntity data WHERE data.symbolID = :symbolID")
                .setParameter("symbolID", oldSymbol.getId()).getResultList();
            Map<Long, Long> dataMap = new HashMap<Long, Long>();
            for (PluginDataEntity oldData : dataList) {
                PluginDataEntity newData = new PluginDataEntity(
                    oldData.getPluginUUID(),
                    oldData.getKey(),
                    oldData.getContent(),
                    oldData.getTextContent(),
                    null,
                    newSymbol.getId(),
                    null,
                    null,
                    null,
                    oldData.isRoot()
                );
                em.persist(newData);
                // The new id is read straight after persist so relations can be remapped from old
                // ids to new ones.
                dataMap.put(oldData.getId(), newData.getId());
            }

            if (!dataMap.isEmpty()) {
                List<Object[]> oldRelations =
                    this.createService(DBPluginDataService.class)
                        .getAllRelations(new ArrayList<Long>(dataMap.keySet()));
                for (Object[] oldRelation : oldRelations) {
                    Long parent = dataMap.get((Long) oldRelation[0]);
                    Long child = dataMap.get((Long) oldRelation[1]);
                    // Relations reaching data outside this set are skipped because one end has no
                    // copy.
                    if (parent != null && child != null) {
                        String type = (String) oldRelation[2];
                        Integer position = (Integer) oldRelation[3];
                        boolean strong = (Boolean) oldRelation[4];
                        PluginRelationEntity newRelation = new PluginRelationEntity(parent, child, type, strong);
                        newRelation.setPosition(position);
                        em.persist(newRelation);
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Model form of the plugin data copy; the new model id goes where the symbol form puts the new
     * symbol id.
     */
    private void copyPluginData(ChartModelEntity oldModel, ChartModelEntity newModel) {
        try {
            List<PluginDataEntity> dataList =
                em.createQuery("SELECT data FROM PluginDataEntity data WHERE data.modelID = :modelID")
                .setParameter("modelID", oldModel.getId()).getResultList();
            Map<Long, Long> dataMap = new HashMap<Long, Long>();
            for (PluginDataEntity oldData : dataList) {
                PluginDataEntity newData = new PluginDataEntity(
                    oldData.getPluginUUID(),
                    oldData.getKey(),
                    oldData.getContent(),
                    oldData.getTextContent(),
                    newModel.getId(),
                    null,
                    null,
                    null,
                    null,
                    oldData.isRoot()
                );
                em.persist(newData);
                dataMap.put(oldData.getId(), newData.getId());
            }

            if (!dataMap.isEmpty()) {
                List<Object[]> oldRelations =
                    this.createService(DBPluginDataService.class)
                        .getAllRelations(new ArrayList<Long>(dataMap.keySet()));
                for (Object[] oldRelation : oldRelations) {
                    Long parent = dataMap.get((Long) oldRelation[0]);
                    Long child = dataMap.get((Long) oldRelation[1]);
                    if (parent != null && child != null) {
                        String type = (String) oldRelation[2];
                        Integer position = (Integer) oldRelation[3];
                        boolean strong = (Boolean) oldRelation[4];
                        PluginRelationEntity newRelation = new PluginRelationEntity(parent, child, type, strong);
                        newRelation.setPosition(position);
                        em.persist(newRelation);
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Copies each removal history record, with its uuid and history path, to the new model id.
     */
    private void copyRemovalHistory(ChartModelEntity oldModel, ChartModelEntity newModel) {
        for (ModelRemovalHistoryEntity removal : findRemovalHistory(oldModel)) {
            ModelRemovalHistoryEntity copy = new ModelRemovalHistoryEntity();
            copy.setModelID(newModel.getId());
            copy.setUuid(removal.getUuid());
            copy.setHistoryPath(removal.getHistoryPath());
            em.persist(copy);
        }
    }

    private List<ModelRemovalHistoryEntity> findRemovalHistory(ChartModelEntity model) {
        return
            em.createNamedQuery("RevisionService.removalHistoryByModel")
            .setParameter("modelID", model.getId()).getResultList();
    }

    /**
     * Any object other than a ChartModelEntity is cast to SymbolEntity; the document and extension
     * document finders follow the same rule.
     */
    private List<DescriptionEntity> findDescriptions(Object dao) {
        if (dao instanceof ChartModelEntity) {
            return
                em.createNamedQuery("RevisionService.descriptionsByModel")
                .setParameter("modelID", ((ChartModelEntity) dao).getId()).getResultList();
        } else {
            return
                em.createNamedQuery("RevisionService.descriptionsBySymbol")
                .setParameter("symbolID", ((SymbolEntity) dao).getId()).getResultList();
        }
    }

    private List<ExternalDocLinkEntity> findDocuments(Object dao) {
        if (dao instanceof ChartModelEntity) {
            return
                em.createNamedQuery("RevisionService.documentsByModel")
                .setParameter("modelID", ((ChartModelEntity) dao).getId()).getResultList();
        } else {
            return
                em.createNamedQuery("RevisionService.documentsBySymbol")
                .setParameter("symbolID", ((SymbolEntity) dao).getId()).getResultList();
        }
    }

    private List<ExtensionDocumentEntity> findExtensionDocuments(Object dao) {
        if (dao instanceof ChartModelEntity) {
            return
                em.createNamedQuery("RevisionService.extensionDocumentsByModel")
                .setParameter("modelID", ((ChartModelEntity) dao).getId()).getResultList();
        } else {
            return
                em.createNamedQuery("RevisionService.extensionDocumentsBySymbol")
                .setParameter("symbolID", ((SymbolEntity) dao).getId()).getResultList();
        }
    }

    private List<BreakDownEntity> findBreakdowns(SymbolEntity symbol) {
        return
            em.createNamedQuery("RevisionService.breakdownsBySymbol")
            .setParameter("symbolID", symbol.getId()).getResultList();
    }

    private List<BreakDownEntity> findBreakdowns(EdgeEntity edge) {
        return
            em.createNamedQuery("RevisionService.breakdownsByEdge")
            .setParameter("edgeID", edge.getId()).getResultList();
    }

    /**
     * For each old to new symbol pair, finds vertices using the old symbol in models that belong
     * to the snapshot and points them at the new symbol. Vertices in models outside the snapshot
     * are left alone. Example: symbol 3 becoming 8 moves every matching vertex of the snapshot's
     * models to 8.
     */
    private void updateVertices(long snapshotId, Map<Long, Long> symbolRevisions) {
        for (Map.Entry<Long, Long> entry : symbolRevisions.entrySet()) {
            long oldID = entry.getKey();
            long newID = entry.getValue();
            
            String sql =
                "SELECT vertex.id FROM vertex, model, snapshot_model " +
                "WHERE vertex.fk_symbol = " + oldID + " " +
                "AND vertex.fk_model = model.model_id " +
                "AND snapshot_model.fk_model = model.model_id " +
                "AND snapshot_model.fk_snapshot = " + snapshotId;

            List<VertexEntity> vertices = new ArrayList<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
            while (rs.nextRow()) {
                VertexEntity vertex = em.find(VertexEntity.class, rs.nextLong());
                if (vertex != null) {
                    vertices.add(vertex);
                }
            }

            // The new symbol is loaded only when at least one vertex needs it.
            if (!vertices.isEmpty()) {
                SymbolEntity symbol = em.find(SymbolEntity.class, newID);
                for (VertexEntity v : vertices) {
                    v.setSymbolEntity(symbol);
                }
            }
        }
    }

    /**
     * Checks whether the given model is in the given snapshot
     * @param snapshotId the id of the snapshot
     * @param modelId the id of the model
     * @return true if the model is a member of the snapshot, false otherwise
     */
    boolean isModelInSnapshot(long snapshotId, long modelId) {
        String sql = "SELECT * FROM snapshot_model WHERE fk_snapshot = " + snapshotId + " AND fk_model = " + modelId;
        return !em.createNativeQuery(sql).getResultList().isEmpty();
    }

    /**
     * True when the snapshot holds this exact symbol id, not merely another revision with the same
     * uuid.
     */
    boolean isSymbolInSnapshot(long snapshotId, long symbolId) {
        String sql = "SELECT * FROM snapshot_symbol WHERE fk_snapshot = " + snapshotId + " AND fk_symbol = " + symbolId;
        return !em.createNativeQuery(sql).getResultList().isEmpty();
    }

    /**
     * Returns the id of the symbol with the same UUID as the given symbol
     * which is in the given snapshot. Null if none.
     */
    Long getSymbolInSnapshot(long snapshotId, long symbolId) {
        // Resolves the symbol's uuid first, returning null for an unknown id, so the snapshot can
        // be searched for any revision of that symbol.
        String sql = "SELECT uuid FROM symbol WHERE id = " + symbolId;
        List<String> uuidResult = em.createNativeQuery(sql).getResultList();
        if (uuidResult.isEmpty()) {
            return null;
        }
        // Example: symbol 12 with a uuid whose revision 15 is in the snapshot returns 15.
        sql = "SELECT fk_symbol FROM snapshot_symbol WHERE fk_snapshot = " + snapshotId + " AND symbol_uuid = ?";
        List<Long> result = em.createNativeQuery(sql).setParameter(1, uuidResult.get(0)).getResultList();
        return result.isEmpty() ? null : result.get(0);
    }
}
