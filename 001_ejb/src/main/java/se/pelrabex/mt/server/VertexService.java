package se.pelrabex.mt.server;

import java.util.List;
import java.util.Map;

/**
 * The store service for vertices (the placements of symbols in models).
 */
public interface VertexService {

    List<ValueMap> getVertexHeaders(List<Long> idList);

    List<ValueMap> getVertices(List<Long> idList);

    /**
     * @return per saved vertex map, in order: the vertex id and true if the vertex was created
     */
    List<Map.Entry<Long, Boolean>> saveVertices(List<ValueMap> vertexMaps, long snapshotID) throws LockException, OutOfDateException, RevisionException;
}
