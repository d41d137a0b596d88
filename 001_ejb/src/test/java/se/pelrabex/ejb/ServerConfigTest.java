/*
 * Exercises the configuration bean through the embedded container, with each test picking its role
 * via login before it looks up or calls beans. The first test seeds users and an old-portal
 * repository group by plain SQL, then reads the server info and its registration. It then
 * activates with a portal answer that carries the server's own identity-provider key and checks
 * how users and the group were merged. The other tests cover activation refusals, the config-role
 * guard, and an upgrade history that grows by one forced database step. All JSON travels as Base64
 * of UTF-8 text through encode and decode.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.ejb.EJBAccessException;
import javax.json.Json;
import javax.json.JsonObject;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.pojos.MTServerException;
import se.pelrabex.ejb.pojos.PaginationResponse;
import se.pelrabex.ejb.pojos.ServerInfo;
import se.pelrabex.ejb.pojos.ServerUpgrade;
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.ejb.store.MTConfigLocal;
import se.pelrabex.ejb.store.MTServerLocal;
import se.pelrabex.ejb.store.MTUserLocal;
import se.pelrabex.mt.server.DatabaseUpdater;
import se.pelrabex.mt.server.StoreService;

/**
 * Server configuration (MTConfigLocal): server id, server info with registration data, activation, upgrade history.
 * This class owns the activation that merges the existing users and groups: the merge runs once per database.
 */
class ServerConfigTest extends ContainerTest {

    @Test
    void serverInfoRegistrationAndActivationMergingExistingUsersAndGroups() throws Exception {
        // Random uuids keep these users and the group apart from rows other tests leave in the
        // same database, which is also why counts are checked against baselines instead of
        // absolute values.
        String kept = uuid(), moved = uuid(), movedTo = uuid(), dropped = uuid(), added = uuid(), group = uuid();
        MTConfigLocal config = bean("MTConfigBean", MTConfigLocal.class);
        MTUserLocal users = bean("MTUserBean", MTUserLocal.class);
        login("config");
        // Baselines are read before anything is inserted; the checks after the next config login
        // expect exactly three more active users and one more repository.
        long activeUsers = config.getServerInfo().getActiveUsers();
        long repositories = config.getServerInfo().getRepositories();
        login("admin");
        users.createUser(user(kept, kept + "@example.com"));
        users.createUser(user(moved, moved + "@example.com"));
        users.createUser(user(dropped, dropped + "@example.com"));
        // a group of the old portal: a repository's group with a member
        long repository = 1_000_000_000L + new Random().nextInt(1_000_000_000);
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/mt-server");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // The rows go straight into the tables, past the beans, so that they look like
            // old-portal data. The repository id is 1_000_000_000 plus a draw below 1_000_000_000,
            // so it lies between 1,000,000,000 and 1,999,999,999. The same value doubles as
            // group_id and fk_group, which ties the repository, its group and kept's membership
            // together.
            s.executeUpdate("insert into repository (id, name, uuid, draft, enable_permissions, is_template, lock_id) values (" + repository + ", 'Old', '" + uuid() + "', 0, 0, 0, 0)");
            s.executeUpdate("insert into users_group (group_id, uuid, group_name, repo_default, fk_repository) values (" + repository + ", '" + group + "', 'Group " + group + "', 0, " + repository + ")");
            s.executeUpdate("insert into users_group_user (fk_group, fk_user) values (" + repository + ", '" + kept + "')");
        }

        login("config");
        String serverId = config.getServerId();
        ServerInfo info = config.getServerInfo();
        assertEquals(serverId, info.getServerId());
        // Three users were created as admin and one repository came in through SQL, so both
        // counters move by exactly that much from the baselines.
        assertEquals(activeUsers + 3, info.getActiveUsers());
        assertEquals(repositories + 1, info.getRepositories());
        assertEquals(StoreService.SERVER_VERSION.toString(), info.getVersion());
        assertEquals(DatabaseUpdater.DATABASE_VERSION, info.getDbVersion());
        // The expected identity-provider host is built from the port of the signIn fixture.
        assertEquals("http://localhost:" + signIn.port(), info.getIdpHost());
        // The registration decodes to JSON naming this server, listing kept with its e-mail and
        // listing the old group with kept as its first member.
        JsonObject registration = decode(info.getRegistration());
        assertEquals(serverId, registration.getString("serverId"));
        assertTrue(registration.getJsonArray("users").getValuesAs(JsonObject.class).stream()
                .anyMatch(u -> u.getString("userId").equals(kept) && u.getString("email").equals(kept + "@example.com")));
        assertTrue(registration.getJsonArray("groups").getValuesAs(JsonObject.class).stream()
                .anyMatch(g -> g.getString("uuid").equals(group) && g.getJsonArray("users").getString(0).equals(kept)));
        // the key pair is generated once and kept
        assertEquals(registration.getString("publicKey"), decode(config.getServerInfo().getRegistration()).getString("publicKey"));

        // the portal answers with the users as the account service knows them: kept by uuid (renamed),
        // moved by e-mail (new uuid), one added; dropped is not listed; the old group as a group of the account service
        MTServerLocal server = bean("MTServerBean", MTServerLocal.class);
        // The server's own identity-provider key is sent as the portal's key, so afterwards
        // getServerPublicKey(false) can be compared against it.
        PublicKey idpKey = server.getIdpPublicKey();
        // The payload is encoded the same way as the registration and must carry this server's id;
        // a foreign id is refused, as the next test shows.
        config.activate(encode(Json.createObjectBuilder()
                .add("serverId", serverId)
                .add("publicKey", Base64.getEncoder().encodeToString(idpKey.getEncoded()))
                .add("users", Json.createArrayBuilder()
                        .add(activationUser(kept, kept + "@example.com", "Renamed"))
                        .add(activationUser(movedTo, moved + "@example.com", "Moved"))
                        .add(activationUser(added, added + "@example.com", "Added")))
                .add("groups", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder().add("uuid", group).add("name", "Group " + group)))
                .build()));
        assertTrue(config.getServerInfo().isActivated());
        assertEquals(idpKey, server.getServerPublicKey(false));

        login("admin");
        // A uuid match keeps kept's row and takes the new first name. An e-mail match moves
        // moved's data to the uuid movedTo, so the old uuid no longer resolves.
        assertEquals("Renamed", users.getUser(kept).getFirstName());
        assertEquals(moved + "@example.com", users.getUser(movedTo).getGlobalId());
        assertNull(users.getUser(moved));
        assertEquals(added + "@example.com", users.getUser(added).getGlobalId());
        // A user left out of the answer stays in the store, but it is disabled and its global id
        // is cleared.
        User droppedUser = users.getUser(dropped);
        assertTrue(droppedUser.isDisabled().get());
        assertNull(droppedUser.getGlobalId());
        assertTrue(users.getGroups().stream().anyMatch(g -> g.getUuid().equals(group) && g.getName().equals("Group " + group)));
        // The old users_group must now appear as a customer_group with the same uuid, holding
        // permissions on the old repository through permission_group.
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("select g.uuid, pg.permissions from permission_group pg join customer_group g on g.id = pg.fk_group where pg.fk_repository = " + repository)) {
            assertTrue(rs.next());
            assertEquals(group, rs.getString(1));
            assertEquals(0x1f, rs.getInt(2));
        }
    }

    @Test
    void activationIsRefusedForAnotherServerOrUndecodableDataOrWithoutConfigRole() throws Exception {
        login("config");
        MTConfigLocal config = bean("MTConfigBean", MTConfigLocal.class);
        // A fresh uuid as serverId cannot match this server; the message shows that the id check
        // is what fails, even though publicKey holds no real key.
        MTServerException other = assertThrows(MTServerException.class, () -> config.activate(encode(Json.createObjectBuilder()
                .add("serverId", uuid()).add("publicKey", "key").build())));
        assertEquals("Activation data is not meant for this server", other.getMessage());
        // Input that is not Base64 fails at decoding and gets its own message.
        MTServerException undecodable = assertThrows(MTServerException.class, () -> config.activate("not base64!"));
        assertEquals("Error occurred while decoding activation data", undecodable.getMessage());

        login("admin");
        // Server info needs the config role, so as admin the container refuses the call.
        assertThrows(EJBAccessException.class, config::getServerInfo);
    }

    @Test
    void upgradeHistoryPagesTheStepsOfTheDatabaseUpdater() throws Exception {
        login("config");
        MTConfigLocal config = bean("MTConfigBean", MTConfigLocal.class);
        // The existing total is only a baseline, because the number of recorded upgrades depends
        // on what has already run on this database.
        long before = config.getUpgradeHistory(0, 10).getTotal();

        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/mt-server");
        try (Connection c = ds.getConnection()) {
            // Setting the stored version one below DATABASE_VERSION forces exactly one step; for
            // example, with DATABASE_VERSION 12 the step goes from 11 to 12.
            c.createStatement().executeUpdate("update version set database_version = " + (DatabaseUpdater.DATABASE_VERSION - 1));
            new DatabaseUpdater(c).update();
            new DatabaseUpdater(c).update(); // at the current version: no step
        }

        // A page at offset 0 with size 1 holds the newest entry, which must be the forced step;
        // the second update added none, so the total grows by exactly one.
        PaginationResponse page = config.getUpgradeHistory(0, 1);
        assertEquals(before + 1, page.getTotal());
        List<?> data = page.getData();
        assertEquals(1, data.size());
        ServerUpgrade last = (ServerUpgrade) data.get(0);
        assertEquals(DatabaseUpdater.DATABASE_VERSION - 1, last.getFromVersion());
        assertEquals(DatabaseUpdater.DATABASE_VERSION, last.getToVersion());
        assertTrue(last.isSuccess());
        assertEquals(DatabaseUpdater.DATABASE_VERSION, config.getServerInfo().getDbVersion());
        // An offset past the total yields an empty page, not an error.
        assertTrue(config.getUpgradeHistory((int) before + 1, 10).getData().isEmpty());
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The e-mail is stored as the global id, which is what activation matches on when a user's
     * uuid changes.
     */
    private static User user(String id, String email) {
        UserEntity entity = new UserEntity(id, "First", "Last", false, false);
        entity.setGlobalID(email);
        return new User(entity);
    }

    /**
     * Mirrors one user entry of the portal's answer, with fixed last name and permission flags.
     */
    private static JsonObject activationUser(String uuid, String email, String firstName) {
        return Json.createObjectBuilder().add("uuid", uuid).add("email", email).add("firstName", firstName)
                .add("lastName", "Last").add("admin", false).add("manageRepositories", true).add("acceptDrafts", false).build();
    }

    /**
     * Inverse of decode: Base64 of the JSON text's UTF-8 bytes.
     */
    private static String encode(JsonObject json) {
        return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject decode(String data) {
        return Json.createReader(new StringReader(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8))).readObject();
    }
}
