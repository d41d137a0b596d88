/*
 * Declares the store operations on histories: updating them, reading and saving removal histories
 * for models or for snapshots, listing removed models and symbols in a snapshot, and restoring one
 * of them.
 */
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.List;

/**
 * The store service for histories and removal histories.
 */
public interface HistoryService {

    void updateHistories(Collection<ValueMap> histories);

    List<ValueMap> getRemovalHistoryForModels(List<Long> modelIDList);

    void saveRemovalHistoryForModels(List<ValueMap> removed);

    List<ValueMap> getRemovalHistoryForSnapshots(List<Long> snapshotIDList);

    void saveRemovalHistoryForSnapshots(List<ValueMap> removed);

    List<Long> getRemovedModels(long snapshotId);

    List<Long> getRemovedSymbols(long snapshotId);

    /**
     * The boxed Long return type leaves room for a null result.
     */
    Long restoreModel(long snapshotId, long modelId);

    Long restoreSymbol(long snapshotId, long symbolId);
}
