/*
 * Service contract returning a repository's attributes as JsonData, singly by id or all.
 */
package se.pelrabex.mt.rest;

public interface AttributeApiService {

    JsonData getAttribute(long repositoryId, long id);

    JsonData getAttributes(long repositoryId);

}
