package se.pelrabex.mt.server;

import java.util.List;

/**
 * The store service for layers and layer types.
 */
public interface LayerService {

    List<ValueMap> getLayerHeaders(List<Long> idList);
}
