/*
 * Drives the repository store bean and RepositoryService through a repository's life: rename, a
 * group and members with privileges, the removal mark, then a deletion the test waits for before
 * checking with SQL that the repository's rows are gone. A second test logs in as a plain user and
 * checks that removing the repository and making it a template are refused with
 * AccessDeniedException and leave the repository as it was.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ejb.EJBException;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.RepositoryUser;
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.ejb.store.MTRepositoryLocal;
import se.pelrabex.ejb.store.MTUserLocal;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ValueMap;

/** Repositories (MTRepositoryLocal, RepositoryService): create, update, repository users, removal and deletion. */
class RepositoryTest extends ContainerTest {

    @Test
    @SuppressWarnings("unchecked")
    void createUpdateShareRemoveAndDeleteARepository() throws Exception {
        login("admin");
        MTRepositoryLocal repositories = bean("MTRepositoryBean", MTRepositoryLocal.class);
        MTUserLocal users = bean("MTUserBean", MTUserLocal.class);
        Repository created = createRepository("repositories");
        long id = created.getId();
        long snapshotId = created.getSnapshotIds().get(0);
        long languageId = created.getLanguages().get(0).getId();
        long modelId = saveModel(snapshotId, id, languageId, "Model");

        // Only the name is set on the update object, and the admin view must read the new name
        // back.
        Repository renamed = new Repository();
        renamed.setName("Renamed " + UUID.randomUUID());
        repositories.updateRepository(id, renamed);
        assertEquals(renamed.getName(), repositories.getRepositoryForAdmin(id).getName());

        // a group of the account service (only the sync makes groups; a negative id, which the store never hands out)
        execute("insert into customer_group (id, title, uuid) values (" + -id + ", 'Readers', '" + UUID.randomUUID() + "')");
        // The group is bound to the repository, one more entry the deletion below must remove.
        ValueMap group = new ValueMap(ValueMap.Type.FULL, "GroupEntity");
        group.putLong("id", -id);
        group.putLong("repositoryID", id);
        group.putLong("privileges", 1L);
        group.putInteger("permissions", 1);
        call("UserService", "saveGroup", group);

        // a member gets the default privileges; an update changes only the privileges it names
        String member = users.createUser(new User(new UserEntity("member-" + UUID.randomUUID(), "Mem", "Ber", false, false)));
        String former = users.createUser(new User(new UserEntity("former-" + UUID.randomUUID(), "For", "Mer", false, false)));
        // Both users are added with no privileges named, so they get the defaults; former stays a
        // member until the repository is deleted.
        for (String user : List.of(member, former)) {
            RepositoryUser added = new RepositoryUser();
            added.setUserId(user);
            repositories.addUser(id, added);
        }
        // The owner is a member from creation, so the set holds three users.
        assertEquals(Set.of(created.getOwner(), member, former),
            repositories.getUsers(id).stream().map(RepositoryUser::getUserId).collect(Collectors.toSet()));
        RepositoryUser.Privileges manageUsers = new RepositoryUser.Privileges();
        // manageUsers is set through reflection, leaving every other privilege unset so the update
        // names only this one.
        Field field = RepositoryUser.Privileges.class.getDeclaredField("manageUsers");
        field.setAccessible(true);
        field.set(manageUsers, true);
        RepositoryUser updated = new RepositoryUser();
        updated.setPrivileges(manageUsers);
        repositories.updateUser(id, member, updated);
        RepositoryUser.Privileges privileges = repositories.getUser(id, member).getPrivileges();
        // manageUsers comes from the update; manageLayers true and throwOut false are defaults the
        // update left alone.
        assertTrue(privileges.isManageUsers().get());
        assertTrue(privileges.isManageLayers().get());
        assertFalse(privileges.isThrowOut().get());
        repositories.deleteUser(id, member);
        // Deleting the member must leave the owner in place.
        assertFalse(repositories.userExists(id, member));
        assertTrue(repositories.userExists(id, created.getOwner()));

        // the modelling client marks a repository as removed, then deletes it with all it holds
        for (String[] kind : new String[][] {{"CategoryService", "saveCategory", "DataObjectCategoryEntity"}, {"StatusService", "saveStatus", "DataObjectStatusEntity"}}) {
            ValueMap vm = object(kind[2], id);
            vm.putInteger("position", 0);
            vm.putMap("languageMap", Map.of(languageId, Map.of("languageMapTitle", "Draft", "languageMapTranslated", true)));
            call(kind[0], kind[1], vm);
        }
        ValueMap subscriber = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
        subscriber.putLong("ID", 0L);
        subscriber.putString("email", UUID.randomUUID() + "@example.com");
        // The saved subscriber's id is passed straight to addSubscriberToModel; the
        // model_subscriber check below must find it gone.
        call("NotificationService", "addSubscriberToModel", modelId, call("NotificationService", "saveSubscriber", subscriber));
        assertEquals(1, ((List<?>) call("RepositoryService", "getRepositoryHeadersById", List.of(id))).size());
        // Marking hides the repository from the headers but keeps its content: the snapshot still
        // lists modelId.
        call("RepositoryService", "markRepositoryAsRemoved", id);
        assertEquals(List.of(), call("RepositoryService", "getRepositoryHeadersById", List.of(id)));
        assertEquals(List.of(modelId), call("ModelService", "getSnapshotModelIDs", snapshotId));
        // Deletion may finish after the call returns, so exists is polled up to 100 times at 100
        // ms, about ten seconds, before the assertion.
        call("RepositoryService", "removeRepository", id);
        for (int i = 0; i < 100 && repositories.exists(id); i++) {
            Thread.sleep(100);
        }
        assertFalse(repositories.exists(id));
        assertEquals(List.of(), call("ModelService", "getSnapshotModelIDs", snapshotId));
        // Every table holding fk_repository must be empty for the deleted id; the table name is
        // the assertion message.
        for (String table : List.of("repository_access", "permission_group", "data_object_category", "data_object_status")) {
            assertEquals(0, rows("select count(*) from " + table + " where fk_repository = " + id), table);
        }
        assertEquals(0, rows("select count(*) from model_subscriber where fk_model = " + modelId));
        // a former member no longer has the repository
        ValueMap read = ((List<ValueMap>) call("UserService", "getUsers", List.of(former))).get(0);
        // With the repository gone, the former member's privileges map is null.
        assertNull(read.getMap("privileges"));
        // Saving added privileges for the deleted repository id must still go through without an
        // exception.
        ValueMap changes = new ValueMap(ValueMap.Type.FULL, "UserEntity");
        changes.putString("userId", former);
        changes.putMap("addedPrivileges", Map.of(id, Set.of(4L)));
        call("UserService", "saveUser", changes);
    }

    @Test
    void onlyTheOwnerOrAnAdminRemovesARepositoryAndOnlyAnAdminMakesItATemplate() throws Exception {
        login("admin");
        realmUser("user");
        long id = createRepository("refused").getId();

        login("user");
        // The refusal reaches the caller as an EJBException whose cause is AccessDeniedException,
        // for the removal mark and for the template flag alike.
        EJBException remove = assertThrows(EJBException.class, () -> call("RepositoryService", "markRepositoryAsRemoved", id));
        assertEquals(AccessDeniedException.class, remove.getCause().getClass());
        EJBException template = assertThrows(EJBException.class, () -> call("RepositoryService", "setTemplate", id, true));
        assertEquals(AccessDeniedException.class, template.getCause().getClass());

        login("admin");
        Repository repository = bean("MTRepositoryBean", MTRepositoryLocal.class).getRepositoryForAdmin(id);
        // A uuid other than "removed" and a false template flag show the refused calls changed
        // nothing.
        assertNotEquals("removed", repository.getUuid());
        assertFalse(repository.isTemplate());
    }
}
