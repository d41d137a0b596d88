/*
 * Checks that deployment wrote the server version into server_settings. It then checks that, as a
 * logged-in user, the storage bean's call by service and method name returns the same server id as
 * the config bean. Finally it checks that after logout the typed form of the same call is refused.
 */
package se.pelrabex.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;

import javax.ejb.EJBAccessException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import se.pelrabex.ejb.store.DBStoreService;
import se.pelrabex.ejb.store.MTConfigLocal;
import se.pelrabex.ejb.store.MTStorageLocal;
import se.pelrabex.mt.server.StoreService;

class StartupTest extends ContainerTest {

    @Test
    void deploysWithSchemaVersionAndServesLoggedInUsers() throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/mt-server");
        try (Connection c = ds.getConnection();
             ResultSet rs = c.createStatement().executeQuery("select setting_value from server_settings where setting_id = 'server.version'")) {
            // rs.next() is not asserted; if the row were missing, getString would throw and still
            // fail the test.
            rs.next();
            assertEquals(StoreService.SERVER_VERSION.toString(), rs.getString(1));
        }

        login("user");
        MTStorageLocal storage = bean("MTStorageBean", MTStorageLocal.class);
        String serverId = bean("MTConfigBean", MTConfigLocal.class).getServerId();
        assertNotNull(serverId);
        assertEquals(serverId, storage.call(Set.of(), null, "StoreService", "getServerID", null));

        logout();
        // With no login, the container refuses even the typed call with EJBAccessException.
        assertThrows(EJBAccessException.class, () -> storage.call(DBStoreService.class, DBStoreService::getServerID));
    }
}
