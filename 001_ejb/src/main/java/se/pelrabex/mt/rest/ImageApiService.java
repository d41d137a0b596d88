/*
 * Service contract returning one image of a repository, found by uuid, as JsonData.
 */
package se.pelrabex.mt.rest;

public interface ImageApiService {

    JsonData getImage(long repositoryId, String uuid);

}
