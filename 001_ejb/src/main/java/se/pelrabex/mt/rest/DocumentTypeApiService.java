/*
 * Service contract returning all document types of a repository as JsonData.
 */
package se.pelrabex.mt.rest;

public interface DocumentTypeApiService {

    JsonData getDocumentTypes(long repositoryId);

}
