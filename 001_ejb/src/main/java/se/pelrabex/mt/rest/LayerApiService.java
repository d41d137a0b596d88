/*
 * Service contract returning a repository's layers as JsonData, singly by id or all.
 */
package se.pelrabex.mt.rest;

public interface LayerApiService {

    JsonData getLayer(long repositoryId, long id);

    JsonData getLayers(long repositoryId);

}
