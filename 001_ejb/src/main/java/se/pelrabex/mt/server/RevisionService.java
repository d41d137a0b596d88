/*
 * Declares the store operations on revisions and the revision log. Locking takes last-seen dates
 * keyed by id, so the store can compare them with its own. New model or symbol revisions are
 * derived from an old id within a snapshot. Log entries are read per id list or per repository and
 * UUID.
 */
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The store service for revisions and the revision log.
 */
public interface RevisionService {

    /**
     * Maps each model id to a Long duration.
     */
    Map<Long, Long> getTimeSinceWorkflowStatusChange(List<Long> modelIDs);

    List<ValueMap> getLogEntriesForModels(List<Long> modelIDList);

    List<ValueMap> getLogEntriesForSymbols(List<Long> symbolIDList);

    List<ValueMap> getOpenSymbolsInModel(long modelID);

    List<ValueMap> getLockedModelsUsingSymbol(long snapshotID, long symbolID);

    /**
     * Takes last-seen dates for models and symbols keyed by id, and reports success as a boolean.
     */
    boolean obtainLocks(Map<Long, Date> models, Map<Long, Date> symbols);

    /**
     * Locks a model together with the symbols in the map, each carrying its last-seen date.
     */
    ValueMap lockModel(long modelID, Date modelLastModified, Map<Long, Date> symbols, String logMessage) throws LockException, OutOfDateException, RevisionException;

    ValueMap lockSymbol(long symbolID, Date lastSeen, String logMessage) throws LockException, OutOfDateException, RevisionException;

    /**
     * Returns collections of ids grouped under String keys.
     */
    Map<String, Collection<Long>> newModel(long snapshotID, long oldModelID, Date lastSeen, String logMessage) throws LockException, OutOfDateException;

    Map<String, Collection<Long>> newSymbol(long snapshotID, long oldSymbolID, Date lastSeen, String logMessage) throws LockException, OutOfDateException;

    ValueMap addLogEntryToModel(long modelID, String message, String modelSvg);

    ValueMap addLogEntryToSymbol(long modelID, String message);

    List<ValueMap> getModelRevisions(long repositoryID, String modelUUID);

    List<ValueMap> getSymbolRevisions(long repositoryID, String symbolUUID);

    List<ValueMap> getAllLogEntriesForModel(long repositoryID, String modelUUID);

    List<ValueMap> getAllLogEntriesForSymbol(long repositoryID, String symbolUUID);

    /**
     * The parent id is a boxed Long, so it may be null.
     */
    ValueMap createWorkspace(Long parentID, String title);
}
