package se.pelrabex.mt.server;

import java.util.List;

/**
 * The store service for users and groups.
 */
public interface UserService {

    void addUserToRepository(long repositoryID, String userId);

    void removeUserFromRepository(long repositoryID, String userId);

    List<ValueMap> getUserHeaders(List<String> userIds);

    List<ValueMap> getGroups(List<Long> idList);
}
