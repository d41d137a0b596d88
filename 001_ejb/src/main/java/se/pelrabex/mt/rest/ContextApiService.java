/*
 * Creates, deletes, fetches and lists model contexts; creation takes a repository id and model
 * ids.
 */
package se.pelrabex.mt.rest;

import java.util.Set;

public interface ContextApiService {

    JsonData createModelContext(long repositoryId, Set<Long> models);

    boolean deleteModelContext(long contextId);

    JsonData getModelContext(long contextId);

    JsonData getModelContexts();

}
