/*
 * Drives the identity sync with sign-in data written as JSON to the signInData path. Each test
 * first registers the server's registration data with signIn as the config user. It then writes
 * groups and users, calls syncUsersAndGroups as admin and reads the result through MTUserLocal.
 * The first test runs two syncs to check creation, update and disabling. The second checks that a
 * new uuid with an address already in use takes over from the older user, down to its subscriber
 * row, which is read by SQL.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.entities.GroupEntity;
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.ejb.store.MTConfigLocal;
import se.pelrabex.ejb.store.MTServerLocal;
import se.pelrabex.ejb.store.MTUserLocal;

/**
 * Identity sync (MTServerLocal): the server signs in to the IDP with a JWT signed by the key pair of its
 * registration data and takes the users and groups that the account service lists.
 */
class IdentitySyncTest extends ContainerTest {

    @Test
    void syncCreatesUpdatesAndDisablesUsersAndGroupsAsTheAccountServiceListsThem() throws Exception {
        // Random uuids keep these users and groups from matching any already stored.
        String changed = uuid(), dropped = uuid(), added = uuid(), renamedGroup = uuid(), droppedGroup = uuid(), addedGroup = uuid();

        // as an admin would: the registration data of the server info is given to the IDP
        login("config");
        // Registration comes before any sync, since the sync signs in with the key pair of this
        // registration data.
        signIn.register(bean("MTConfigBean", MTConfigLocal.class).getServerInfo().getRegistration());

        writeSignInData(Json.createArrayBuilder().add(group(renamedGroup, "Before")).add(group(droppedGroup, "Dropped")),
                Json.createArrayBuilder().add(user(changed, "Before", false, renamedGroup)).add(user(dropped, "Dropped", false, droppedGroup)));
        login("admin");
        MTServerLocal server = bean("MTServerBean", MTServerLocal.class);
        MTUserLocal users = bean("MTUserBean", MTUserLocal.class);
        // The first sync creates both users, enabled, and both groups.
        server.syncUsersAndGroups();
        User before = users.getUser(changed);
        assertEquals("Before", before.getFirstName());
        // The global id is the listed email: the address, here the uuid, followed by @example.com.
        assertEquals(changed + "@example.com", before.getGlobalId());
        // getGroups holds group uuids joined by commas in listed order; with two groups it reads
        // renamedGroup,addedGroup.
        assertEquals(renamedGroup, before.getGroups());
        assertFalse(users.getUser(dropped).isDisabled().get());
        assertEquals("Dropped", groups(users).get(droppedGroup));

        // The second listing renames one group, drops one and adds one. It makes the changed user
        // an admin in two groups, leaves the dropped user out and adds a new user.
        writeSignInData(Json.createArrayBuilder().add(group(renamedGroup, "After")).add(group(addedGroup, "Added")),
                Json.createArrayBuilder().add(user(changed, "After", true, renamedGroup, addedGroup)).add(user(added, "Added", false, addedGroup)));
        server.syncUsersAndGroups();
        User after = users.getUser(changed);
        assertEquals("After", after.getFirstName());
        assertTrue(after.isAdministrator().get());
        // An admin listed with manage-repositories and accept-drafts also true gets privilege 3.
        assertEquals(3, after.getPrivilege());
        assertEquals(renamedGroup + "," + addedGroup, after.getGroups());
        assertEquals(added + "@example.com", users.getUser(added).getGlobalId());
        User droppedUser = users.getUser(dropped);
        // A user no longer listed is still found, but disabled and without a global id.
        assertTrue(droppedUser.isDisabled().get());
        assertNull(droppedUser.getGlobalId());
        Map<String, String> groups = groups(users);
        assertEquals("After", groups.get(renamedGroup));
        assertEquals("Added", groups.get(addedGroup));
        // A group no longer listed is gone from getGroups entirely, unlike a user.
        assertFalse(groups.containsKey(droppedGroup));
    }

    @Test
    void aNewAccountWithTheAddressOfALocalUserTakesOverTheAddressAndSubscriber() throws Exception {
        String local = uuid(), account = uuid();
        login("config");
        signIn.register(bean("MTConfigBean", MTConfigLocal.class).getServerInfo().getRegistration());
        login("admin");
        MTServerLocal server = bean("MTServerBean", MTServerLocal.class);
        MTUserLocal users = bean("MTUserBean", MTUserLocal.class);
        writeSignInData(Json.createArrayBuilder(), Json.createArrayBuilder().add(user(local, local, "Local", false)));
        server.syncUsersAndGroups();

        // the account is re-created in the account service: a new uuid with the same address
        writeSignInData(Json.createArrayBuilder(), Json.createArrayBuilder().add(user(account, local, "Account", false)));
        server.syncUsersAndGroups();
        // The new uuid now holds the address; the older user is disabled and cleared below.
        assertEquals(local + "@example.com", users.getUser(account).getGlobalId());
        User old = users.getUser(local);
        assertTrue(old.isDisabled().get());
        assertNull(old.getGlobalId());
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/mt-server");
        // Exactly one subscriber row may remain for the two users, and it must belong to the new
        // account.
        try (Connection c = ds.getConnection();
             ResultSet rs = c.createStatement().executeQuery("select fk_user from user_subscriber where fk_user in ('" + local + "', '" + account + "')")) {
            assertTrue(rs.next());
            assertEquals(account, rs.getString(1));
            assertFalse(rs.next());
        }
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    private static Map<String, String> groups(MTUserLocal users) {
        // Maps group uuid to name; Collectors.toMap throws on a duplicate uuid.
        return users.getGroups().stream().collect(Collectors.toMap(GroupEntity::getUuid, GroupEntity::getName));
    }

    private static JsonObject group(String uuid, String name) {
        return Json.createObjectBuilder().add("uuid", uuid).add("name", name).build();
    }

    /** A user of the account service; an admin there may also manage repositories and accept drafts. */
    private static JsonObject user(String uuid, String firstName, boolean admin, String... groups) {
        return user(uuid, uuid, firstName, admin, groups);
    }

    /**
     * One admin flag sets admin, manage-repositories and accept-drafts alike; groups become a JSON
     * array of group uuids.
     */
    private static JsonObject user(String uuid, String address, String firstName, boolean admin, String... groups) {
        return Json.createObjectBuilder().add("uuid", uuid).add("email", address + "@example.com")
                .add("first-name", firstName).add("last-name", "Last").add("admin", admin)
                .add("manage-repositories", admin).add("accept-drafts", admin)
                .add("groups", Json.createArrayBuilder(List.of(groups))).build();
    }

    private static void writeSignInData(JsonArrayBuilder groups, JsonArrayBuilder users) throws Exception {
        // Replaces the whole file with one object of groups and users, so the next sync sees only
        // what was written last.
        Files.writeString(signInData, Json.createObjectBuilder().add("groups", groups).add("users", users).build().toString());
    }
}
