package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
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

/** Repositories (MTRepositoryLocal, RepositoryService): create, update, repository users, removal and deletion. */
class RepositoryTest extends ContainerTest {

    @Test
    void createUpdateShareRemoveAndDeleteARepository() throws Exception {
        login("admin");
        MTRepositoryLocal repositories = bean("MTRepositoryBean", MTRepositoryLocal.class);
        MTUserLocal users = bean("MTUserBean", MTUserLocal.class);
        Repository created = createRepository("repositories");
        long id = created.getId();
        long snapshotId = created.getSnapshotIds().get(0);
        long modelId = saveModel(snapshotId, id, created.getLanguages().get(0).getId(), "Model");

        Repository renamed = new Repository();
        renamed.setName("Renamed " + UUID.randomUUID());
        repositories.updateRepository(id, renamed);
        assertEquals(renamed.getName(), repositories.getRepositoryForAdmin(id).getName());

        // a member gets the default privileges; an update changes only the privileges it names
        String member = users.createUser(new User(new UserEntity("member-" + UUID.randomUUID(), "Mem", "Ber", false, false)));
        RepositoryUser added = new RepositoryUser();
        added.setUserId(member);
        repositories.addUser(id, added);
        assertEquals(Set.of(created.getOwner(), member),
            repositories.getUsers(id).stream().map(RepositoryUser::getUserId).collect(Collectors.toSet()));
        RepositoryUser.Privileges manageUsers = new RepositoryUser.Privileges();
        Field field = RepositoryUser.Privileges.class.getDeclaredField("manageUsers");
        field.setAccessible(true);
        field.set(manageUsers, true);
        RepositoryUser updated = new RepositoryUser();
        updated.setPrivileges(manageUsers);
        repositories.updateUser(id, member, updated);
        RepositoryUser.Privileges privileges = repositories.getUser(id, member).getPrivileges();
        assertTrue(privileges.isManageUsers().get());
        assertTrue(privileges.isManageLayers().get());
        assertFalse(privileges.isThrowOut().get());
        repositories.deleteUser(id, member);
        assertFalse(repositories.userExists(id, member));
        assertTrue(repositories.userExists(id, created.getOwner()));

        // the modelling client marks a repository as removed, then deletes it with all it holds
        assertEquals(1, ((List<?>) call("RepositoryService", "getRepositoryHeadersById", List.of(id))).size());
        call("RepositoryService", "markRepositoryAsRemoved", id);
        assertEquals(List.of(), call("RepositoryService", "getRepositoryHeadersById", List.of(id)));
        assertEquals(List.of(modelId), call("ModelService", "getSnapshotModelIDs", snapshotId));
        call("RepositoryService", "removeRepository", id);
        for (int i = 0; i < 100 && repositories.exists(id); i++) {
            Thread.sleep(100);
        }
        assertFalse(repositories.exists(id));
        assertEquals(List.of(), call("ModelService", "getSnapshotModelIDs", snapshotId));
    }

    @Test
    void onlyTheOwnerOrAnAdminRemovesARepositoryAndOnlyAnAdminMakesItATemplate() throws Exception {
        login("admin");
        realmUser("user");
        long id = createRepository("refused").getId();

        login("user");
        EJBException remove = assertThrows(EJBException.class, () -> call("RepositoryService", "markRepositoryAsRemoved", id));
        assertEquals(AccessDeniedException.class, remove.getCause().getClass());
        EJBException template = assertThrows(EJBException.class, () -> call("RepositoryService", "setTemplate", id, true));
        assertEquals(AccessDeniedException.class, template.getCause().getClass());

        login("admin");
        Repository repository = bean("MTRepositoryBean", MTRepositoryLocal.class).getRepositoryForAdmin(id);
        assertNotEquals("removed", repository.getUuid());
        assertFalse(repository.isTemplate());
    }
}
