/*
 * Declares variable reads by repository and type, by ids or as one value by key, plus removal and
 * saving.
 */
package se.pelrabex.mt.server;

import java.util.List;

/**
 * The store service for variables.
 */
public interface VariableService {

    List<ValueMap> getVariables(long repositoryID, String type);

    List<ValueMap> getVariablesByIDs(List<Long> idList);

    String getVariableValue(long repositoryID, String key);

    void removeVariables(List<Long> idList);

    long saveVariable(ValueMap vm);
}
