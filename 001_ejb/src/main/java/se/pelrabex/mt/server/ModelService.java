/*
 * Declares the store operations on models: subsets from root models, model ids in a snapshot,
 * model data by id, and read filtering.
 */
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Set;

/**
 * The store service for models.
 */
public interface ModelService {

    Set<Long> getSubset(long repositoryID, long snapshotID, Set<Long> rootModels, boolean owningSubset);

    List<Long> getSnapshotModelIDs(long snapshotID);

    List<ValueMap> getModels(List<Long> idList);

    /**
     * Returns nothing, so any filtering can only show in the list passed in.
     */
    void filterReadableModels(long repositoryID, List<Long> modelIDs);
}
