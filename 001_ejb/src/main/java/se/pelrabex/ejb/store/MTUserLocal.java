/*
 * Declares the local view for user management: creating and updating users, existence checks,
 * listing users and groups, fetching one user, and grouping a user's workflow models by repository
 * and snapshot.
 */
package se.pelrabex.ejb.store;

import java.util.List;
import java.util.Map;

import javax.ejb.Local;

import se.pelrabex.ejb.entities.GroupEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.ejb.pojos.UserRepositoryWorkflowModels;

@Local
public interface MTUserLocal {

    String createUser(User user);

    void updateUser(User user);
    
    boolean exists(String userId);

    List<UserEntity> getUsers();

    List<GroupEntity> getGroups();
    
    User getUser(String userId);
    
    Map<Long,Map<Long,UserRepositoryWorkflowModels>> getWorkflow(String userId, boolean excludeLocked);
}
