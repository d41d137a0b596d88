/*
 * Runs once at deployment, before the application is served: it first compares the version stored
 * in server_settings with StoreService.SERVER_VERSION, then hands a fresh JDBC connection to
 * DatabaseUpdater. A failure in either step is logged and rethrown as RuntimeException so the
 * deployment stops.
 */
package se.pelrabex.ejb.store;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.sql.DataSource;

import se.pelrabex.mt.server.DatabaseUpdater;
import se.pelrabex.mt.server.StoreService;

@Singleton
@Startup
public class MTUpdateBean {

    @Resource(mappedName="jdbc/mt-server")
    private DataSource dataSource;
    
    @PostConstruct
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void init() {
        // The version check runs before the schema update, and each step opens its own connection
        // from the data source.
        checkServerVersion();
        Logger.getLogger(MTUpdateBean.class.getName()).log(Level.INFO,"Running database updater...");
        try (Connection conn = dataSource.getConnection()) {
            DatabaseUpdater updater = new DatabaseUpdater(conn);
            updater.update();
        } catch (Exception ex) {
            Logger.getLogger(MTUpdateBean.class.getName()).log(Level.SEVERE,"FAILED TO UPDATE DATABASE",ex);
            Logger.getLogger(MTUpdateBean.class.getName()).log(Level.SEVERE,"Rethrowing exception to make the deployment fail.",ex);
            throw new RuntimeException(ex);
        }
        Logger.getLogger(MTUpdateBean.class.getName()).log(Level.INFO,"Database updater completed");
    }
    
    /**
     * When no version is stored or it differs from the deployed one, the auth.public-key setting
     * is deleted and the version row is then inserted or updated to the deployed value.
     */
    private void checkServerVersion() {
        Logger.getLogger(MTUpdateBean.class.getName()).log(Level.INFO,"Running version check...");
        String versionSettingId = "server.version";
        String publicKeySettingId = "auth.public-key";
        try {
            try (Connection conn = dataSource.getConnection()) {
                Statement stat = conn.createStatement();
                String sql = String.format("select setting_value from server_settings where setting_id = '%s'", versionSettingId);
                ResultSet rs = stat.executeQuery(sql);
                String currentVersion = null;
                String deployedVersion = StoreService.SERVER_VERSION.toString();
                if (rs.next()) {
                    currentVersion = rs.getString(1);
                }
                rs.close();
                // A missing row and a different value both count as a new version; only an exact
                // string match skips the changes.
                if (currentVersion != null && currentVersion.equals(deployedVersion)) {
                    Logger.getLogger(MTUpdateBean.class.getName()).log(Level.INFO,"No new version detected.");
                } else {
                    Logger.getLogger(MTUpdateBean.class.getName()).log(Level.INFO,"Detected new version {0}, deactivating server...",deployedVersion);
                    sql = String.format("delete from server_settings where setting_id = '%s'", publicKeySettingId);
                    stat.executeUpdate(sql);
                    if (currentVersion == null) {
                        // With no version row, the id for the new row is taken from id_gen and
                        // id_gen is advanced by one, e.g. a stored 7 gives the new row id 7 and
                        // leaves 8 in id_gen.
                        rs = stat.executeQuery("select id from id_gen where table_id = 'SERVER_SETTING'");
                        rs.next();
                        long settingId = rs.getLong(1);
                        sql = String.format("update id_gen set id = %s where table_id = 'SERVER_SETTING'", settingId + 1);
                        stat.executeUpdate(sql);
                        sql = String.format("insert into server_settings values (%s, '%s', '%s')", settingId, versionSettingId, deployedVersion);
                    } else {
                        sql = String.format("update server_settings set setting_value = '%s' where setting_id = '%s'", deployedVersion, versionSettingId);
                    }
                    // Runs either the insert or the update prepared in the branch above.
                    stat.executeUpdate(sql);    
                }
                stat.close();
            }
        } catch (Exception ex) {
            Logger.getLogger(MTUpdateBean.class.getName()).log(Level.SEVERE,"FAILED TO CHECK FOR NEW SERVER VERSION",ex);
            Logger.getLogger(MTUpdateBean.class.getName()).log(Level.SEVERE,"Rethrowing exception to make the deployment fail.",ex);
            throw new RuntimeException(ex);
        }
    }

}
