/*
 * Store contract for descriptions and description types. It offers reads by id list, uuid, type or
 * repository, saves from ValueMaps, removals by id list, and id lookups for symbols and models
 * returned as maps of id lists.
 */
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The store service for descriptions and description types.
 */
public interface DescriptionService {

    void createDefaultDescriptionType(long repositoryID, String name, String summary, Set<String> connectedTo);

    /**
     * Header reads and full reads come as separate methods over the same kind of id list.
     */
    List<ValueMap> getDescriptionHeaders(List<Long> idList);

    List<ValueMap> getDescriptions(List<Long> idList);

    List<Long> getDescriptionIDs(long repositoryID);

    List<Long> getDescriptionIDsByDescriptionType(long repositoryID, long descriptionTypeID);

    List<ValueMap> getDescriptionTypeHeaders(List<Long> idList);

    List<ValueMap> getDescriptionTypes(List<Long> idList);

    List<ValueMap> getDescriptionTypeHeadersInRepository(long repositoryID);

    List<ValueMap> getDescriptionTypesInRepository(long repositoryID);

    ValueMap getDescriptionTypeByUUID(long repositoryID, String uuid);

    long saveDescription(ValueMap vm);

    void removeDescriptions(long repositoryID, List<Long> idList);

    void removeDescriptionTypes(long repositoryID, List<Long> idList);

    long saveDescriptionType(ValueMap vm);

    /**
     * These batch lookups return maps from Long to lists of description ids; the ByType variant
     * also takes a list of type ids.
     */
    Map<Long, List<Long>> getDescriptionIDsForSymbols(List<Long> symbolIDList);

    Map<Long, List<Long>> getDescriptionIDsForSymbolsByType(List<Long> symbolIDList, List<Long> typeIdList);

    Map<Long, List<Long>> getDescriptionIDsForModels(List<Long> modelIdList);

    List<ValueMap> getDescriptionTypesForSymbolType(long repositoryID, String typeId);
}
