/*
 * Declares the store operations on edges: reading headers, full data, or data within one snapshot
 * for a list of ids, saving edges into a snapshot, removing them from a repository, and looking up
 * breakdown model ids for an edge.
 */
package se.pelrabex.mt.server;

import java.util.List;

/**
 * The store service for edges.
 */
public interface EdgeService {

    List<ValueMap> getEdgeHeaders(List<Long> idList);

    List<ValueMap> getEdges(List<Long> idList);

    List<ValueMap> getEdgesInSnapshot(List<Long> idList, Long snapshotID);

    /**
     * The returned list holds ids. LockException and OutOfDateException are checked.
     * RevisionException is unchecked, so listing it here only documents it.
     */
    List<Long> saveEdges(long snapshotID, List<ValueMap> edgeMaps) throws LockException, OutOfDateException, RevisionException;

    void removeEdges(long repositoryID, List<Long> idList) throws LockException, OutOfDateException, RevisionException;

    List<Long> getBreakdownModelIDs(long repositoryID, long snapshotID, long edgeID);
}
