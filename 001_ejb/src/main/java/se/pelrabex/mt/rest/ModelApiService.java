/*
 * Service contract for reading a repository's models, singly or paged, with expand and context
 * options, and for changing their workflow roles and workflow state.
 */
package se.pelrabex.mt.rest;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;

public interface ModelApiService {

    JsonData getModel(long repositoryId, long id, String expand, Long context);

    JsonData getModels(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults);

    void setWorkflowRoles(long modelId, Map<String, Collection<String>> userToRoles);

    /**
     * Takes last-modified dates for the model and, keyed by id, for its objects, and declares
     * LockException and OutOfDateException.
     */
    void updateWorkflowState(long repositoryID, long modelID, String newState, String message, Date modelLastModified, Map<Long, Date> objectIDsToLastModified, boolean notify) throws LockException, OutOfDateException;

}
