/*
 * Service contract returning a repository's objects as JsonData, singly by id or paged.
 */
package se.pelrabex.mt.rest;

public interface ObjectApiService {

    JsonData getObject(long repositoryId, long id, String expand, Long context);

    JsonData getObjects(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults);

}
