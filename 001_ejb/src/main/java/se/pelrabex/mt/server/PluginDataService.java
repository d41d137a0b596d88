/*
 * Declares the store operations on plugin data and the typed relations between plugin data items.
 * Data is read by id, or by plugin UUID and key, for a document, repository, snapshot, model or
 * symbol. Relations are read by type and parent id, and their order is set as a list of ids. Bulk
 * creation takes raw Object arrays.
 */
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The store service for plugin data and plugin relations.
 */
public interface PluginDataService {

    ValueMap getPluginData(long id);

    List<ValueMap> getPluginDataForDocument(String pluginUUID, String key, long documentID);

    List<ValueMap> getPluginDataForRepository(String pluginUUID, String key, long repositoryID);

    List<ValueMap> getPluginDataForSnapshot(String pluginUUID, String key, long snapshotID);

    List<ValueMap> getPluginDataForModel(String pluginUUID, String key, long modelID);

    List<ValueMap> getPluginDataForSymbol(String pluginUUID, String key, long symbolID);

    List<ValueMap> getRelations(String relationType, long parentID);

    List<Long> getRelationIDs(String relationType, long parentID);

    /**
     * Saving and the collection removal declare lock and out-of-date failures. The single-id
     * removePluginDataAsync declares none.
     */
    long savePluginData(ValueMap vm) throws LockException, OutOfDateException;

    void removePluginDataAsync(long toRemove);

    void removePluginData(Collection<Long> toRemove) throws LockException, OutOfDateException;

    void setRelationOrder(long parentID, String relationType, List<Long> newOrder);

    List<Long> getAllPluginData(String entityType, long id);

    void removeAllPluginData(String entityType, long id);

    /**
     * The parameter name asks for a sorted id list.
     */
    List<ValueMap> getPluginDataByIDs(List<Long> sortedIdList);

    List<ValueMap> getEntityProperties(long workspaceID, List<Long> idList);

    List<Object[]> getAllRelations(Collection<Long> dataIDs);

    /**
     * Returns a map from String to Long, built from a list of Object array rows.
     */
    Map<String, Long> createPluginData(List<Object[]> dataList);

    void createPluginRelations(List<Object[]> relationList);
}
