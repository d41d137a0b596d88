/*
 * Service contract returning a repository's documents as JsonData, by uuid or paged, plus document
 * usages, with an optional context id.
 */
package se.pelrabex.mt.rest;

public interface DocumentApiService {

    JsonData getDocument(long repositoryId, String uuid, String expand, Long context);

    JsonData getDocuments(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults);

    JsonData getDocumentUsages(long repositoryId, Long context);

}
