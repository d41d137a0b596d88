/*
 * Exercises MTUserLocal and UserService together in the container. The first test creates and
 * updates a user, adds them to a repository with one extra privilege bit, then checks the stored
 * privileges, the current user's settings, and the workflow models in which the user is a
 * reviewer, before and after a revision lock. The second test shows that a plain repository user
 * is refused adding and removing users until an admin grants privilege bit 16. Users get random
 * ids, so runs against the same database do not collide.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ejb.EJBException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.ejb.pojos.UserRepositoryWorkflowModels;
import se.pelrabex.ejb.store.MTUserLocal;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Users and groups (MTUserLocal, UserService): users, their settings, their privileges in repositories and their
 * workflow models.
 */
class UserTest extends ContainerTest {

    @Test
    @SuppressWarnings("unchecked")
    void usersSettingsPrivilegesAndWorkflow() throws Exception {
        login("admin");
        MTUserLocal users = bean("MTUserBean", MTUserLocal.class);
        String id = UUID.randomUUID().toString();
        // Creating and then updating with the same id must leave one user whose first name is the
        // updated one.
        users.createUser(user(id, "Before"));
        users.updateUser(user(id, "After"));
        assertTrue(users.exists(id));
        assertEquals("After", users.getUser(id).getFirstName());
        assertTrue(users.getUsers().stream().anyMatch(u -> u.getUserId().equals(id)));

        // privileges: a new repository user may edit lists; translating adds releasing
        Repository repository = createRepository("users");
        long repositoryId = repository.getId();
        // The user is added to the repository first; saveUser then adds privilege bit 4 for that
        // repository.
        call("UserService", "addUserToRepository", repositoryId, id);
        call("UserService", "saveUser", changes(id, Map.of(repositoryId, Set.of(4L)), null));
        ValueMap read = ((List<ValueMap>) call("UserService", "getUsers", List.of(id))).get(0);
        assertEquals("After", read.getString("firstName"));
        // Worked value: 96 | 4 | 1 = 101, so the stored privileges are the added 4 OR-ed with bits
        // 1 and 96, which the user holds without being given them here.
        assertEquals(Map.of(repositoryId, 96L | 4L | 1L), read.getMap("privileges"));

        // settings are the current user's own
        realmUser("admin");
        // A random settings key keeps values saved by earlier runs from matching.
        String key = UUID.randomUUID().toString();
        call("UserService", "saveUser", changes("admin", null, Map.of(key, "on")));
        assertEquals("on", ((Map<String, String>) call("UserService", "getUserSettings")).get(key));

        // workflow: the models in which the user has a role, but for those whose revision is locked
        long snapshotId = repository.getSnapshotIds().get(0);
        long languageId = repository.getLanguages().get(0).getId();
        long reviewed = saveModel(snapshotId, repositoryId, languageId, "Reviewed");
        long locked = saveModel(snapshotId, repositoryId, languageId, "Locked");
        // One call gives the user the REVIEWER role on both models; the role name is the last
        // argument.
        call("ModelService", "setWorkflowRoles", Map.of(reviewed, Set.of(id), locked, Set.of(id)), "REVIEWER");
        // getWorkflow is keyed by repository id, then snapshot id. Before any lock, with false,
        // both models are listed as reviewer models.
        UserRepositoryWorkflowModels workflow = users.getWorkflow(id, false).get(repositoryId).get(snapshotId);
        // Set.copyOf makes the check ignore the order of the reviewer list.
        assertEquals(Set.of(reviewed, locked), Set.copyOf(workflow.getReviewer()));
        call("RepositoryService", "lockModelRevisions", List.of(locked));
        // After locking one model's revision, the call with true lists only the unlocked model.
        assertEquals(List.of(reviewed), users.getWorkflow(id, true).get(repositoryId).get(snapshotId).getReviewer());
    }

    @Test
    @SuppressWarnings("unchecked")
    void addingOrRemovingRepositoryUsersNeedsTheManageUsersPrivilege() throws Exception {
        login("admin");
        // As admin, "user" is made a realm user and added to the repository, but with no privilege
        // to manage its users yet.
        realmUser("user");
        MTUserLocal users = bean("MTUserBean", MTUserLocal.class);
        String other = UUID.randomUUID().toString();
        users.createUser(user(other, "Other"));
        long repositoryId = createRepository("manage users").getId();
        call("UserService", "addUserToRepository", repositoryId, "user");

        login("user");
        // Without bit 16, the user may neither add another user nor remove themself.
        refused(() -> call("UserService", "addUserToRepository", repositoryId, other));
        refused(() -> call("UserService", "removeUserFromRepository", repositoryId, "user"));

        login("admin");
        // The admin grants bit 16 for this repository only; the same two calls by "user" then
        // pass.
        call("UserService", "saveUser", changes("user", Map.of(repositoryId, Set.of(16L)), null));
        login("user");
        call("UserService", "addUserToRepository", repositoryId, other);
        call("UserService", "removeUserFromRepository", repositoryId, "user");
        login("admin");
        // As admin again, the repository's user ids must now include the added user and exclude
        // the one who removed themself.
        List<String> repositoryUsers = ((List<ValueMap>) call("UserService", "getUsersInRepository", repositoryId, false))
            .stream().map(u -> u.getString("userId")).toList();
        assertTrue(repositoryUsers.contains(other));
        assertFalse(repositoryUsers.contains("user"));
    }

    /** The service refuses: a system exception, so the container wraps it. */
    private static void refused(Executable call) {
        // The EJBException's direct cause must be the AccessDeniedException; a deeper or different
        // cause fails.
        assertInstanceOf(AccessDeniedException.class, assertThrows(EJBException.class, call).getCause());
    }

    private static User user(String id, String firstName) {
        // The address is the id followed by @example.com, and the groups are an empty string, so
        // the user belongs to no group.
        UserEntity entity = new UserEntity(id, firstName, "Last", false, false);
        entity.setGlobalID(id + "@example.com");
        entity.setGroups("");
        return new User(entity);
    }

    /** A saveUser value map for an existing user: added privilege bits per repository and settings. */
    private static ValueMap changes(String id, Map<Long, Set<Long>> addedPrivileges, Map<String, String> settings) {
        // A FULL map with just userId. Null arguments leave their keys out, so saveUser gets only
        // the changes given.
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "UserEntity");
        vm.putString("userId", id);
        if (addedPrivileges != null) {
            vm.putMap("addedPrivileges", addedPrivileges);
        }
        if (settings != null) {
            vm.putMap("settings", settings);
        }
        return vm;
    }
}
